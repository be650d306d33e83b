/*
 * Event carrying a received comment; the field is public and not final, so a handler can replace
 * it.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;

public class CommentPostingReceived implements Event {
	public Comment receivedComment;

	public CommentPostingReceived(Comment receivedComment) {
		this.receivedComment = receivedComment;
	}

}
