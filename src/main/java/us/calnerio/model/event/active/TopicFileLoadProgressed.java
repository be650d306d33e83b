/*
 * Event reporting a topic file's loading progress as a percentage; nothing here checks that
 * value's range.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFile;

public class TopicFileLoadProgressed implements Event {
	public final TopicFile file;
	public final int percentage;

	public TopicFileLoadProgressed(TopicFile file, int percentage) {
		this.file = file;
		this.percentage = percentage;
	}

}
