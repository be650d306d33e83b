/*
 * Describes a link shared in a topic, with its sender and date. Equality and hashing use only the
 * URL, so the same URL sent twice counts as one link in a set, and two links with null URLs are
 * equal.
 */
package us.calnerio.model;

import java.util.Date;

public class TopicLink {
	public final String url;
	public final String sender;
	public final Date date;

	public TopicLink(String url, String sender, Date date) {
		this.url = url;
		this.sender = sender;
		this.date = date;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) return result;
		if (obj == null) return result & false;
		if (getClass() != obj.getClass()) return result & false;
		TopicLink other = (TopicLink) obj;
		if (url == null) {
			if (other.url != null) return result & false;
		} else if (!url.equals(other.url)) return result & false;
		return result;
	}

}
