/*
 * Event carrying the topic candidate whose creation failed, so the request can be shown again.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicCandidate;

public class TopicCreationFailed implements Event {
	public final TopicCandidate topicCandidate;

	public TopicCreationFailed(TopicCandidate topicCandidate) {
		this.topicCandidate = topicCandidate;
	}

}
