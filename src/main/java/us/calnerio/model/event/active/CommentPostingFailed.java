package us.calnerio.model.event.active;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;

/**
 * Carries the comment that could not be posted, so it can be shown again or resent; null when its
 * room could not be loaded, before any comment was made.
 */
public class CommentPostingFailed implements Event {
	public final Comment unpostedComment;

	public CommentPostingFailed(Comment unpostedComment) {
		this.unpostedComment = unpostedComment;
	}

}
