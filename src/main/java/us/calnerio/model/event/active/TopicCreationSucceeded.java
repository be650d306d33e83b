/*
 * Event carrying the topic candidate that was created, not a loaded topic.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicCandidate;

public class TopicCreationSucceeded implements Event {
	public final TopicCandidate topicCandidate;

	public TopicCreationSucceeded(TopicCandidate topicCandidate) {
		this.topicCandidate = topicCandidate;
	}

}
