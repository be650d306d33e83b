/*
 * Checked exception, built with or without a message, that callers must catch or declare.
 */
package us.calnerio.android.infrastructure.restclient;

public class RequestFailedException extends Exception {

	private static final long serialVersionUID = 2182560778207582868L;
	
	public RequestFailedException() {
		super();
	}
	
	public RequestFailedException(String message) {
		super(message);
	}
}
