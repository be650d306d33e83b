/*
 * Immutable record of one comment as the REST client hands it over: numeric id, author name and
 * email, text, post time, a unique id string and an avatar string.
 */
package us.calnerio.android.infrastructure.restclient;

import java.util.Date;

public class CommentData {
	public final int id;
	public final String commenter;
	public final String senderEmail;
	public final String message;
    public final Date postedTime;
    public final String uniqueId;
    public final String avatar;

    /**
     * Package-private, so only classes in this package can build one.
     */
    CommentData(int id,
				String commenter,
				String senderEmail,
				String message,
				Date postedTime,
				String uniqueId,
				String avatar) {
		this.id = id;
		this.commenter = commenter;
		this.senderEmail = senderEmail;
		this.message = message;
        this.postedTime = postedTime;
        this.uniqueId = uniqueId;
        this.avatar = avatar;
    }
}
