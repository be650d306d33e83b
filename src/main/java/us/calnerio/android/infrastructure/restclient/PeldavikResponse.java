package us.calnerio.android.infrastructure.restclient;

/**
 * The outcome of one PeldavikClient call: its status, a message for the user and the parsed result
 * (null when the call failed).
 */
public class PeldavikResponse<T> {

    public enum Status { SUCCEEDED, FAILED }

    public final Status status;
    public final String message;
    public final T result;

    public PeldavikResponse(Status status, String message, T result) {
        this.status = status;
        this.message = message;
        this.result = result;
    }
}
