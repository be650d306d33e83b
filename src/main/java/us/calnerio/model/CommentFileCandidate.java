/*
 * Comment candidate whose message wraps a file URL as "[file] URL [/file]", the form
 * Comment.isAttachment recognises.
 */
package us.calnerio.model;

import java.net.URL;

public class CommentFileCandidate extends CommentCandidate {

    public CommentFileCandidate(final int roomId, final int topicId, final URL url, final String uniqueId) {
        super(roomId, topicId, "[file] " + url.toString() + " [/file]", uniqueId);
    }

}
