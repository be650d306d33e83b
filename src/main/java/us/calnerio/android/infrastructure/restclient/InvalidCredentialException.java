/*
 * Checked exception, built with or without a message, that callers must catch or declare.
 */
package us.calnerio.android.infrastructure.restclient;

public class InvalidCredentialException extends Exception {

	private static final long serialVersionUID = 4956923563361051549L;
	
	public InvalidCredentialException() {
		super();
	}
	
	public InvalidCredentialException(String message) {
		super(message);
	}
}
