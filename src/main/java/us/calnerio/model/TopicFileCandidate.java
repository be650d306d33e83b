/*
 * Describes a local file waiting to be uploaded to a topic in a room, together with an id supplied
 * by the caller, all fixed at construction. A private map holds arbitrary tags that callers attach
 * and read back by key.
 */
package us.calnerio.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TopicFileCandidate {
	public final int topicId;
	public final int roomId;
	public final File file;
	public final String uniqueId;

	private final Map<String, Object> tags;

	/**
	 * Takes roomId before topicId, the reverse of the field order above.
	 */
	public TopicFileCandidate(int roomId, int topicId, File file, String uniqueId) {
		this.roomId = roomId;
		this.topicId = topicId;
		this.file = file;
		this.uniqueId = uniqueId;
		this.tags = new HashMap<String, Object>();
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

}
