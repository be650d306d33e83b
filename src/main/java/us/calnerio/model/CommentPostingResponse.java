/*
 * Server reply to a posted comment; its id, message and time match the arguments
 * Comment.markAsPosted takes.
 */
package us.calnerio.model;

import java.util.Date;

public class CommentPostingResponse {

    public final int id;
    public final String message;
    public final Date postedTime;

    public CommentPostingResponse(int id, String message, Date postedTime) {
        this.id = id;
        this.message = message;
        this.postedTime = postedTime;
    }

}
