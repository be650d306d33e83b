/*
 * Passive event naming a deleted comment by its id, with a long timestamp; both fields are final
 * and set once.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;

public class CommentDeleted implements Event {

    public final int commentId;
    public final long timestamp;

    public CommentDeleted(int commentId, long timestamp) {
        this.commentId = commentId;
        this.timestamp = timestamp;
    }
}
