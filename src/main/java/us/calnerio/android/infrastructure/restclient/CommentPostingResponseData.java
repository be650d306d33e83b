/*
 * Immutable result of posting a comment: the assigned id, the text and the post time, built only
 * within this package.
 */
package us.calnerio.android.infrastructure.restclient;

import java.util.Date;

public class CommentPostingResponseData {
	public final int id;
	public final String message;
	public final Date postedTime;
	
	CommentPostingResponseData(int id, String message, Date postedTime) {
		this.id = id;
		this.message = message;
		this.postedTime = postedTime;
	}
}
