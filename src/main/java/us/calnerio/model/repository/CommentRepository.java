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
	 * Read from storage all comments belonging to the given topic.
	 * @param topicId
	 * @return The comments for the topic
	 */
	public List<Comment> loadAllCommentsForTopic(int topicId);
	
	/**
	 * Saves the comment to storage
	 * @param comment
	 * @param topicId
	 */
	public void saveComment(Comment comment, int topicId);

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
	 * loadAllCommentsForTopic and saveComment receive as topicId. Single comments are removed with
	 * deleteComment.
	 */
	public void deleteAllComentsOnTopic(int topicId);	
}
