package us.calnerio.model;

/**
 * Callback from topic file backend for uploading topic file in order to notify frontend the
 * status of uploading.
 *
 * Note:
 * 1. onProgress() may never be called during processing.
 * 2. onSuccess() is never followed by onFailure(), and vice versa
 */
public interface TopicFileUploadCallback<T> {
	/**
	 * Receives the upload result; per the note above, it is never followed by onFailure.
	 */
	public void onSuccess(T file);

	public void onProgress(int value);

	public void onFailure();
}
