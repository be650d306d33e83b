/*
 * Keeps comments in memory in two Android sparse maps: a per-topic comment list, and an index from
 * comment id to topic that is used for deletion. Saving appends to the topic's list and updates
 * the index. Deleting a single comment finds its topic through the index and removes the matching
 * entries.
 */
package us.calnerio.android.infrastructure.modelimpl;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.calnerio.model.Comment;
import us.calnerio.model.repository.CommentRepository;

public class InMemoryCommentRepository implements CommentRepository {
    private final SparseArray<List<Comment>> topicIdAndComments = new SparseArray<>();
    private final SparseIntArray commentIdAndTopicId = new SparseIntArray();

    @Override
    public List<Comment> loadAllCommentsForTopic(int topicId) {
        // Returns the stored list itself, or null for a topic that was never saved.
        return topicIdAndComments.get(topicId, null);
    }

    @Override
    public void saveComments(List<Comment> comments, int topicId) {
        List<Comment> lc = topicIdAndComments.get(topicId, null);
        if (lc == null) {
            lc = new ArrayList<>();
            topicIdAndComments.put(topicId, lc);
        }

        // Appends without checking ids, so saving a comment twice leaves two copies in the list.
        lc.addAll(comments);

        for (Comment comment : comments) {
            commentIdAndTopicId.put(comment.getId(), topicId);
        }

    }

    @Override
    public void saveComment(Comment comment, int topicId) {
        List<Comment> wrapper = new ArrayList<>();
        wrapper.add(comment);
        saveComments(wrapper, topicId);
    }

    @Override
    public void deleteComment(int commentId) {
        // -1 marks a comment id the index has never seen.
        int topicId = commentIdAndTopicId.get(commentId, -1);
        if (topicId != -1) {
            List<Comment> comments = topicIdAndComments.get(topicId, null);
            if (comments != null) {
                Iterator<Comment> it = comments.iterator();
                while (it.hasNext()) {
                    // Removes every entry with this id, duplicates included.
                    if (it.next().getId() == commentId) it.remove();
                }
            }
        }
    }

    @Override
    public void deleteAllComentsOnTopic(int topicId) {
        topicIdAndComments.delete(topicId);
    }

    @Override
    public int getLatestCommentId() {
        return -1;
    }
}
