/*
 * Pairs a MentionContent with a read flag that starts from the content's notification count and
 * can afterwards only be switched on.
 */
package us.calnerio.model;

public class Mention {
    private final MentionContent mentionContent;
    private boolean isRead = false;

    public Mention(MentionContent mentionContent) {
        this.mentionContent = mentionContent;
        // The "count_notif" attribute must be present and numeric, or parseInt throws. "0" means
        // read and "3" means unread.
        isRead = Integer.parseInt(mentionContent.attributes.get("count_notif")) == 0;
    }

    public MentionContent getMentionContent() {
        return mentionContent;
    }

    public void setHasBeenRead() {
        this.isRead = true;
    }

    public boolean isRead() {
        return isRead;
    }

    @Override
    public String toString() {
        return "Mention{" +
                "mentionContent=" + mentionContent +
                ", isRead=" + isRead +
                '}';
    }
}
