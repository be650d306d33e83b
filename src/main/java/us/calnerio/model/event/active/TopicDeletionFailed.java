/*
 * Event carrying the id of a topic that could not be deleted.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicDeletionFailed implements Event {
	public final int topicId;

	public TopicDeletionFailed(int topicId) {
		this.topicId = topicId;
	}

}
