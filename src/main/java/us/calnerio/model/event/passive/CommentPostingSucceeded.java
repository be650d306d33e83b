/*
 * Event wrapping a posted Comment; unlike the other event fields, this one is public and not
 * final, so holders can reassign it.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;

public class CommentPostingSucceeded implements Event {

    public Comment postedComment;

    public CommentPostingSucceeded(Comment postedComment) {
        this.postedComment = postedComment;
    }
}
