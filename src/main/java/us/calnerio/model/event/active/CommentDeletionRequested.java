/*
 * Event carrying the id of a comment whose deletion is asked for.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class CommentDeletionRequested implements Event {
	public final int commentId;

	public CommentDeletionRequested(int commentId) {
		this.commentId = commentId;
	}

}
