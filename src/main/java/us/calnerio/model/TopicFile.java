/*
 * Describes one file attached to a topic: a fixed name, URL, uploader and post date, plus a local
 * copy that starts absent. The package-private setContent fills in that copy and also marks the
 * file loaded. The media type is guessed from the end of the name, string attributes and arbitrary
 * object tags live in two private maps, and equality and hashing use the name alone.
 */
package us.calnerio.model;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopicFile {
	private File content;
	private boolean isLoaded;

	public final String name;
	public final String url;
	public final String uploader;
	public final Date postedDate;

	private final Map<String, String> attributes;
	private final Map<String, Object> tags;

	public TopicFile(String name, String uploader, String url, Date postedDate) {
		this.name = name;
		this.uploader = uploader;
		this.url = url;
		this.postedDate = postedDate;

		isLoaded = false;
		attributes = new HashMap<String, String>();
		tags = new HashMap<String, Object>();
	}

	public File getContent() {
		return content;
	}

	/**
	 * Returns the text after the last dot, lower-cased, so "Photo.JPG" gives "jpg"; a name with no
	 * dot, or whose only dot is its first character as in ".profile", gives an empty string.
	 */
	public String getExtension() {
		int lastIndexOfDot = this.name.lastIndexOf('.');
		return lastIndexOfDot > 0 ? this.name.substring(lastIndexOfDot + 1).toLowerCase() : "";
	}

	/**
	 * Checks the ending of the lower-cased name, not getExtension, so a name with no dot such as
	 * "notjpg" also counts as an image; it returns at the first match.
	 */
	public boolean isImage() {
		boolean result = true;

		String[] recognizedFileExtensions = new String[] { "jpg", "png", "gif", "jpeg", "bmp", "webp" };
		for (String extension : recognizedFileExtensions) {
			if (name.toLowerCase().endsWith(extension)) return result;
		}
		result = false;

		return result;
	}

	public boolean isAudio() {
		boolean result = true;

		// mp4, mkv and 3gp also appear in isVideo, so a file with one of these endings reports
		// true for both audio and video.
		String[] recognizedFileExtensions = new String[] { "mp3", "ogg", "wav", "mkv", "ota", "mid", "flac", "aac", "mp4", "3gp", "amr" };
		for (String extension : recognizedFileExtensions) {
			if (name.toLowerCase().endsWith(extension)) return result;
		}
		result = false;

		return result;
	}

	public boolean isVideo() {
		boolean result = true;

		String[] recognizedFileExtensions = new String[] { "3gp", "mp4", "webm", "mkv" };
		for (String extension : recognizedFileExtensions) {
			if (name.toLowerCase().endsWith(extension)) return result;
		}
		result = false;

		return result;
	}

	/**
	 * Package-private, so only code in this package can attach the local copy; it is the only
	 * place isLoaded turns true.
	 */
	void setContent(File content) {
		this.content = content;
		isLoaded = true;
	}

	boolean isLoaded() {
		return isLoaded;
	}

	public boolean hasAttribute(String name) {
		return this.attributes.containsKey(name);
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}

	public void putAttribute(String key, String value) {
		this.attributes.put(key, value);
	}

	public boolean hasTag(String key) {
		return this.tags.containsKey(key);
	}

	public Object getTag(String key) {
		return this.tags.get(key);
	}

	public void putTag(String key, Object value) {
		this.tags.put(key, value);
	}

	/**
	 * The hash uses only the name, matching equals, so two files with the same name but different
	 * URLs or uploaders are equal and count once in a set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) return result;
		if (obj == null) return result & false;
		if (getClass() != obj.getClass()) return result & false;
		TopicFile other = (TopicFile) obj;
		if (name == null) {
			if (other.name != null) return result & false;
		} else if (!name.equals(other.name)) return result & false;
		return result;
	}

}
