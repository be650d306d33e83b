/*
 * Event carrying the id of a topic that was deleted successfully.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicDeletionSucceeded implements Event {
	public final int topicId;

	public TopicDeletionSucceeded(int topicId) {
		this.topicId = topicId;
	}

}
