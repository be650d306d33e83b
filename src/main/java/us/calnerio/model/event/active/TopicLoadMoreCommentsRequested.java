/*
 * Event asking for more comments of a topic, relative to the comment with markerCommentId,
 * matching the marker argument of loadComments.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicLoadMoreCommentsRequested implements Event {
	public final int topicId;
	public final int markerCommentId;

	public TopicLoadMoreCommentsRequested(int topicId, int markerCommentId) {
		this.topicId = topicId;
		this.markerCommentId = markerCommentId;
	}

}
