/*
 * Event carrying the topic file that could not be loaded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFile;

public class TopicFileLoadFailed implements Event {
	public final TopicFile file;

	public TopicFileLoadFailed(TopicFile file) {
		this.file = file;
	}

}
