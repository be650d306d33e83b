/*
 * Holds one chat comment and tracks its delivery through a private status. A comment starts as
 * DEFAULT, and markAsSent, markAsReceived and markAsPosted move it on; markAsPosted also takes the
 * server's id, message and time. The message text decides whether the comment is a file attachment
 * or a link, and the package-private converters turn it into TopicFile or TopicLink values.
 * Equality and hashing rest on the id alone.
 */
package us.calnerio.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Comment implements Comparable<Comment> {

    /**
     * Not final: markAsPosted replaces it with the server-assigned id.
     */
    private int id;
    public final String commenter;
    public final String senderEmail;
    private String message;
    private Date postedTime;
    public final boolean isSentByCurrentUser;
    public final String uniqueId;

    private Status status;
    /**
     * attributes holds strings and is exposed read-only through attributes_(); tags hold arbitrary
     * objects and can be changed freely from outside.
     */
    private final Map<String, String> attributes;
    private final Map<String, Object> tags;

    public Comment(int id, String commenter, String senderEmail, String message, Date postedTime, boolean isSentByCurrentUser, String uniqueId) {
        this.id = id;
        this.commenter = commenter;
        this.senderEmail = senderEmail;
        this.message = message;
        this.postedTime = postedTime;
        this.isSentByCurrentUser = isSentByCurrentUser;
        this.uniqueId = uniqueId;

        this.status = Status.DEFAULT;
        this.attributes = new HashMap<>();
        this.tags = new HashMap<>();
    }

    public int getId() {return id;}

    public String getMessage() {return message;}

    public Date getPostedTime() {return postedTime;}

    public boolean isPosted() {return status == Status.POSTED;}

    public boolean isSent() {return status == Status.SENT;}

    public boolean isReceived() {return status == Status.RECEIVED;}

    /**
     * The four states split in two: DEFAULT and POSTED count as valid, while SENT and RECEIVED
     * count as not yet valid.
     */
    public boolean isValid() {
        return status == Status.DEFAULT || status == Status.POSTED;
    }

    public boolean isNotYetValid() {
        return isSent() || isReceived();
    }

    /**
     * Matches the "[file] ... [/file]" wrapper that CommentFileCandidate builds around a file URL.
     */
    public boolean isAttachment() {
        return message.startsWith("[file]");
    }

    /**
     * Prefix check only: a message starting with "www" counts even without a scheme.
     */
    public boolean isLink() {
        return message.startsWith("http:") || message.startsWith("www") || message.startsWith("https:");
    }

    public boolean hasAttribute(final String key) {
        return attributes.containsKey(key);
    }

    public String getAttribute(final String key) {
        return attributes.get(key);
    }

    public void putAttribute(final String key, final String value) {
        attributes.put(key, value);
    }

    public boolean hasTag(final String key) {
        return tags.containsKey(key);
    }

    public Object getTag(final String key) {
        return tags.get(key);
    }

    public void putTag(final String key, final Object value) {
        tags.put(key, value);
    }

    void markAsSent() {
        status = Status.SENT;
    }

    /** A comment already posted, when its echo came before the reply, stays posted. */
    void markAsReceived() {
        if (status != Status.POSTED) {
            status = Status.RECEIVED;
        }
    }

    void markAsPosted(final int id, final String message, final Date postedTime) {
        this.id = id;
        this.message = message;
        this.postedTime = postedTime;

        status = Status.POSTED;
    }

    /* Parse the decoded attachment file name from the message string */
    String getAttachmentName() {
        // For "[file] .../docs/a%20b.pdf [/file]", the name runs from just after the last '/'
        // before the closing marker up to that marker. That gives "a%20b.pdf", which decodes to "a
        // b.pdf".
        final int fileNameEndIndex = message.lastIndexOf(" [/file]");
        final int fileNameBeginIndex = message.lastIndexOf('/', fileNameEndIndex) + 1;

        final String fileName = message.substring(fileNameBeginIndex, fileNameEndIndex);

        try {
            final String decodedFileName = URLDecoder.decode(fileName, "UTF-8");
            return decodedFileName;
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("The filename '" + fileName + "' is not valid UTF-8");
        }
    }

    String getAttachmentUrl() {
        // Removes both markers wherever they appear and trims the surrounding spaces, leaving the
        // bare URL.
        return message.replaceAll("\\[file\\]", "").replaceAll("\\[/file\\]", "").trim();
    }

    /**
     * Callers must check isAttachment first, or this throws; toTopicLink below has the same rule
     * with isLink.
     */
    TopicFile toTopicFile() {
        if (!isAttachment()) {
            throw new RuntimeException("Comment instance is not a valid attachment-type");
        }

        return new TopicFile(getAttachmentName(), commenter, getAttachmentUrl(), postedTime);
    }

    TopicLink toTopicLink() {
        if (!isLink()) {
            throw new RuntimeException("Comment instance is not a valid link-type");
        }

        return new TopicLink(message, commenter, postedTime);
    }

    public Map<String, String> attributes_() {return Collections.unmodifiableMap(attributes);}

    /**
     * A SENT comment compared with a posted one is still ordered by time. Otherwise ids are
     * compared by subtraction, so 7 against 9 gives -2.
     */
    @Override public int compareTo(Comment another) {
        if (isSent() || another.isSent()) {
            // Unposted comments are sorted by posted time instead of ID
            return postedTime.compareTo(another.postedTime);
        } else {
            return this.id - another.id;
        }
    }

    /**
     * Hash and equals use only id. markAsPosted changes id, so a comment in a hash-based
     * collection must be removed before posting and re-added after.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Comment other = (Comment) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override public String toString() {
        return "email:" + senderEmail + "message:" + message;
    }

    private enum Status {
        DEFAULT, SENT, RECEIVED, POSTED
    }

}
