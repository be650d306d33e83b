/*
 * Event carrying the id of a comment that was deleted successfully.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class CommentDeletionSuceeded implements Event {
	public final int commentId;

	public CommentDeletionSuceeded(int commentId) {
		this.commentId = commentId;
	}

}
