package us.calnerio.model.repository;

import java.util.List;

import us.calnerio.model.Comment;

/**
 * Reading and writing comments to storage.  This may be a traditional database or just a number of files
 * organized into diretories on a filesystem.
 *
 */
public interface CommentRepository {
	
	/**
	 * Read from storage all comments belonging to the given room.
	 * @param roomId
	 * @return The comments for the room
	 */
	public List<Comment> loadAllCommentsForTopic(int roomId);
	
	/**
	 * Saves the comment to storage
	 * @param disagreement
	 * @param roomId
	 */
	public void saveComment(Comment disagreement, int roomId);

	/**
	 * Deletes a comment from storage
	 * @param commentId
	 */
	public void deleteComment(int commentId);
	
	/**
	 * Save a series of comments to storage.
	 * @param comments
	 * @param topicId
	 */
	public void saveComments(List<Comment> comments, int topicId);
	
	/**
	 * Return the ID of the most recently created comment.
	 */
	public int getLatestCommentId();
	
	/**
	 * Deletes from storage every comment belonging to the given topic, which is the same ID that
	 * loadAllCommentsForTopic and saveComment receive as roomId. Single comments are removed with
	 * deleteComment.
	 */
	public void deleteAllComentsOnTopic(int topicId);	
}
