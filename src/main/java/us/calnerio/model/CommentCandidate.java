/*
 * Immutable values for a comment to be posted: target room and topic, message text and a
 * caller-supplied uniqueId.
 */
package us.calnerio.model;

public class CommentCandidate {

    public final int roomId;
    public final int topicId;
    public final String message;
    public final String uniqueId;

    public CommentCandidate(int roomId, int topicId, String message, String uniqueId) {
        this.roomId = roomId;
        this.topicId = topicId;
        this.message = message;
        this.uniqueId = uniqueId;
    }

}
