/*
 * Event carrying the topic candidate to be created, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicCandidate;

public class TopicCreationRequested implements Event {
	public final TopicCandidate topicCandidate;

	public TopicCreationRequested(TopicCandidate topicCandidate) {
		this.topicCandidate = topicCandidate;
	}

}
