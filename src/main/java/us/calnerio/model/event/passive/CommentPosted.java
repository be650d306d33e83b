/*
 * Passive event with the new Comment, the id of its topic kept as a separate value, and a long
 * timestamp, all final fields set in the constructor.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;

public class CommentPosted implements Event {
    public final int commentTopicId;
    public final Comment comment;
    public final long timestamp;

    public CommentPosted(int commentTopicId, Comment comment, long timestamp) {
        this.commentTopicId = commentTopicId;
        this.comment = comment;
        this.timestamp = timestamp;
    }
}
