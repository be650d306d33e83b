package us.calnerio.model;

import java.net.URL;

/**
 * Implementation for uploading topic file. The implementation is responsible for
 * communicating with the server once invoked. And the implemenation is guaranteed
 * to receive the resultant URL of uploading via a callback when uploading finishes.
 */
public interface TopicFileUploadAgent {

	/**
	 * Asynchronously upload topic file and returns the result back via a callback.
	 */
	public void uploadFile(TopicFileCandidate topicFileCandidate, TopicFileUploadCallback<URL> callback);
}
