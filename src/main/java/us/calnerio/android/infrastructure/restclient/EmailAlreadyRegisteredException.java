/*
 * Checked exception, built with or without a message, that callers must catch or declare.
 */
package us.calnerio.android.infrastructure.restclient;

public class EmailAlreadyRegisteredException extends Exception {

	private static final long serialVersionUID = -8712579408598516103L;
	
	public EmailAlreadyRegisteredException() {
		super();
	}
	
	public EmailAlreadyRegisteredException(String message) {
		super(message);
	}
}
