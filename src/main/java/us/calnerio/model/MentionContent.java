/*
 * Data for a mention notification, assembled through Builder. The room, topic and comment ids are
 * fixed at construction; every other field is optional and left null when its with-method is not
 * called. The built object copies field values from the builder, but attributes is the same map
 * instance, so changes made through either side are visible to both. The string fields stay public
 * and writable after build.
 */
package us.calnerio.model;

import java.util.HashMap;
import java.util.Map;

public class MentionContent {
    public final int roomId;
    public final int topicId;
    public final int commentId;
    public String roomName;
    public String topicName;
    public String avatar;
    public String comment;
    public String commentTime;
    public String sender;
    public Map<String, String> attributes;

    private MentionContent(final Builder builder) {
        roomId = builder.roomId;
        topicId = builder.topicId;
        commentId = builder.commentId;
        roomName = builder.roomName;
        topicName = builder.topicName;
        avatar = builder.avatar;
        comment = builder.comment;
        commentTime = builder.commentTime;
        sender = builder.sender;
        attributes = builder.attributes;
    }

    /**
     * Two mentions are equal when their comment ids match, whatever their room, topic or text;
     * hashCode returns that id to stay consistent with this.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MentionContent that = (MentionContent) o;

        if (commentId != that.commentId) return false;

        return true;
    }

    @Override public int hashCode() {
        return commentId;
    }

    @Override
    public String toString() {
        return "MentionContent{" +
                "roomId=" + roomId +
                ", topicId=" + topicId +
                ", commentId=" + commentId +
                ", roomName='" + roomName + '\'' +
                ", topicName='" + topicName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", comment='" + comment + '\'' +
                ", commentTime='" + commentTime + '\'' +
                ", sender='" + sender + '\'' +
                ", attributes=" + attributes +
                '}';
    }


    /**
     * Each with-method returns the builder for chaining. build may be called more than once, and
     * every result shares the builder's attributes map.
     */
    public static class Builder {
        protected final int roomId;
        protected final int topicId;
        protected final int commentId;

        protected String roomName;
        protected String topicName;
        protected String avatar;
        protected String comment;
        protected String commentTime;
        protected String sender;
        public Map<String,String> attributes;

        public Builder(final int roomId, final int topicId, final int commentId) {
            this.roomId = roomId;
            this.topicId = topicId;
            this.commentId = commentId;
            // Starts empty, so a built object has a non-null map unless withAttributes passes
            // null.
            this.attributes = new HashMap<>();
        }

        public Builder withRoomName(final String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder withTopicName(final String topicName) {
            this.topicName = topicName;
            return this;
        }

        public Builder withAvatar(final String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder withComment(final String comment) {
            this.comment = comment;
            return this;
        }

        public Builder withCommentTime(final String commentTime){
            this.commentTime = commentTime;
            return  this;
        }

        public Builder withSender(final String sender) {
            this.sender = sender;
            return this;
        }


        /**
         * Replaces the map by reference rather than merging into the existing one.
         */
        public Builder withAttributes(final Map<String,String> attributes) {
            this.attributes = attributes;
            return this;
        }

        public MentionContent build() {
            return new MentionContent(this);
        }
    }

}
