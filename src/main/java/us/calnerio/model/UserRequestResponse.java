package us.calnerio.model;

/**
 * Callback from remote agent to notify notification agent about the status of requests.
 */
public interface UserRequestResponse<T> {
	/**
	 * Exactly one of onSuccess and onFailure is expected per request; onFailure carries no cause.
	 */
	public void onSuccess(T t);

	public void onFailure();
}
