/*
 * Event carrying the loaded Topic object itself rather than just a topic id.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Topic;

public class TopicLoadingSucceeded implements Event {
    public final Topic topic;

    public TopicLoadingSucceeded(Topic topic) {
        this.topic = topic;
    }
}
