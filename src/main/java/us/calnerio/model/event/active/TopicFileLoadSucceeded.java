/*
 * Event carrying the topic file that finished loading successfully.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFile;

public class TopicFileLoadSucceeded implements Event {
	public final TopicFile topicFile;

	public TopicFileLoadSucceeded(TopicFile topicFile) {
		this.topicFile = topicFile;
	}

}
