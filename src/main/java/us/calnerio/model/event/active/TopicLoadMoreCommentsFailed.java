/*
 * Event carrying the id of a topic whose extra comments could not be loaded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicLoadMoreCommentsFailed implements Event {
	public final int topicId;

	public TopicLoadMoreCommentsFailed(int topicId) {
		this.topicId = topicId;
	}

}
