package us.calnerio.model.repository;

import java.util.List;

import us.calnerio.model.CommentCandidate;

/**
 * Handles saving, retrieving, and deleting entries for comments that have not
 * been approved.
 *
 */
public interface PendingCommentRepository {
	
	/**
	 * Loads comments in the order they were received, oldest first
	 * @param topicId
	 */
	public List<CommentCandidate> loadPendingCommentsForTopicId(int topicId);
	
	/**
	 * Save the given comment
	 * @param candidate
	 */
	public void savePendingComment(CommentCandidate candidate);

	/**
	 * Delete from storage the given comment
	 * @param id
	 */
	public void deletePendingComment(String id);
	
	/**
	 * Retrieves the earliest saved comment candidate from storage.  This is done based on
	 * the when the comment was received in the system, regardless of which room it applies to.
	 * @return Only returns pending comments with a null status field
	 */
	public CommentCandidate getEarliestPendingComment();
	
	/**
	 * Count the items in the pending comment repository
	 */
	public int count();
}
