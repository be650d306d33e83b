/*
 * Event carrying the id of a comment whose deletion failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class CommentDeletionFailed implements Event {
	public final int commentId;

	public CommentDeletionFailed(int commentId) {
		this.commentId = commentId;
	}

}
