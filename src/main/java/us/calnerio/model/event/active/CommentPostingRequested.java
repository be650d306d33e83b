/*
 * Event carrying the candidate for a comment to be posted, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.CommentCandidate;
import us.calnerio.model.Event;

public class CommentPostingRequested implements Event {
	public final CommentCandidate commentCandidate;

	public CommentPostingRequested(CommentCandidate commentCandidate) {
		this.commentCandidate = commentCandidate;
	}

}
