/*
 * Checked exception that must always carry a message, since its only constructor takes one.
 */
package us.calnerio.android.infrastructure.restclient;

public class ErrorOnRegistrationException extends Exception {

	private static final long serialVersionUID = 8327071676896988881L;
	
	public ErrorOnRegistrationException(String message) {
		super(message);
	}
	
}
