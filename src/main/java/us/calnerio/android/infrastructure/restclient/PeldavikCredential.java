/*
 * Immutable pair of a base URL and a token, both set once at construction.
 */
package us.calnerio.android.infrastructure.restclient;

public class PeldavikCredential {
	
	public final String baseUrl;
	public final String token;
	
	public PeldavikCredential(String baseUrl, String token) {
		this.baseUrl = baseUrl;
		this.token = token;
	}
}
