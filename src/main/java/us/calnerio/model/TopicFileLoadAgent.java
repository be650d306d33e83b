package us.calnerio.model;

import java.io.File;

/**
 * Implementation for loading topic files. The implemntation may choose not to provide cache
 * for topic files. In that case, hasProcessed() must always return false.
 */
public interface TopicFileLoadAgent {

	/**
	 * Returns whether this file was already handled for the topic; implementations without a cache
	 * must always return false.
	 */
	public boolean hasProcessed(int topicId, TopicFile topicFile);

	/**
	 * Asynchronously load topic file from its URL.
	 *
	 * It is strongly recommended for implementation to provide some sort of caching for
	 * downloaded files. To avoid the risk of corrupted files, implementation should
	 * download file to a temporary directory, and move the downloaded content to a
	 * proper place after the complete downloading of the file.
	 */
	public void loadFile(int topicId, TopicFile topicFile, TopicFileLoadCallback<File> callback);
}
