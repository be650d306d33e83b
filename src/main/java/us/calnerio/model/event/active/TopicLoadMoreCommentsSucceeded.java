/*
 * Event that pairs a topic id with a batch of loaded comments; both fields are final, but the list
 * is stored as passed, not copied.
 */
package us.calnerio.model.event.active;

import java.util.List;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;

public class TopicLoadMoreCommentsSucceeded implements Event {
    public final int topicId;
    public final List<Comment> loadedComments;

    public TopicLoadMoreCommentsSucceeded(int topicId, List<Comment> loadedComments) {
        this.topicId = topicId;
        this.loadedComments = loadedComments;
    }
}
