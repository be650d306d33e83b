/*
 * Passive event carrying the whole Topic that was marked as read, not just its id, plus a long
 * timestamp.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;
import us.calnerio.model.Topic;

public class TopicMarkedAsRead implements Event {

    public final Topic topic;
    public final long timestamp;

    public TopicMarkedAsRead(Topic topic, long timestamp) {
        this.topic = topic;
        this.timestamp = timestamp;
    }
}
