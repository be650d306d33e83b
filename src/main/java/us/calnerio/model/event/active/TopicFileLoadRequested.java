/*
 * Event asking to load a topic file; its field is not final, so a handler can replace it.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFile;

public class TopicFileLoadRequested implements Event {
	public TopicFile file;

	public TopicFileLoadRequested(TopicFile file) {
		this.file = file;
	}

}
