/*
 * Tests Topic's comment list. Comments stay sorted by id, with pending comments last, and a
 * repeated comment is refused. A pending comment is validated in place when a comment with the
 * same unique id arrives.
 */
package us.calnerio.model;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;

public class TopicTest {

    private final EventPublisher publisher = new us.calnerio.android.infrastructure.modelimpl.DefaultEventPublisher();

    /**
     * Builds one of alice's comments dated id seconds after the epoch, so id 7 gives 7000 ms.
     */
    private static Comment comment(int id, String uniqueId, String message) {
        return new Comment(id, "alice", "alice@example.com", message, new Date(id * 1000L), false, uniqueId);
    }

    @Test
    public void keepsCommentsInIdOrderWithPendingOnesLastAndDropsDuplicates() {
        Topic topic = new Topic(1, "General", "", 0, publisher);
        Comment pending = topic.generatePendingComment("alice@example.com", "draft", "u-9");
        topic.addComment(pending);
        assertEquals(Topic.CommentAdditionResult.COMMENT_ADDED, topic.addComment(comment(7, "u-7", "seven")));
        topic.addComment(comment(3, "u-3", "three"));
        // A second add with the same id and unique id gives COMMENT_NOT_ADDED, and only one copy
        // is kept.
        assertEquals(Topic.CommentAdditionResult.COMMENT_NOT_ADDED, topic.addComment(comment(3, "u-3", "three")));

        // Although it was added first, the pending comment sorts after ids 3 and 7.
        assertEquals(3, topic.comments_().get(0).getId());
        assertEquals(7, topic.comments_().get(1).getId());
        assertEquals(pending, topic.comments_().get(2));
    }

    @Test
    public void aPostedEchoValidatesThePendingCommentInPlace() {
        Topic topic = new Topic(1, "General", "", 0, publisher);
        topic.addComment(comment(5, "u-5", "five"));
        Comment pending = topic.generatePendingComment("alice@example.com", "hello", "u-9");
        topic.addComment(pending);
        pending.markAsReceived();

        // An incoming comment with the pending one's unique id "u-9" returns
        // COMMENT_NOT_ADDED_BUT_VALIDATED. The list stays at two, and the pending entry now
        // carries id 4, so it sorts ahead of 5.
        assertEquals(Topic.CommentAdditionResult.COMMENT_NOT_ADDED_BUT_VALIDATED,
                topic.addComment(new Comment(4, "alice", "alice@example.com", "hello", new Date(), true, "u-9")));
        assertEquals(2, topic.comments_().size());
        assertEquals(4, topic.comments_().get(0).getId());
        assertEquals("hello", topic.comments_().get(0).getMessage());
    }
}
