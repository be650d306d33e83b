/*
 * Event carrying the id of a topic whose deletion is asked for.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicDeletionRequested implements Event {
	public final int topicId;

	public TopicDeletionRequested(int topicId) {
		this.topicId = topicId;
	}

}
