/*
 * Passive event with a new Topic, its room id and a long timestamp.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;
import us.calnerio.model.Topic;

public class TopicAdded implements Event {

    public final int topicRoomId;
    public final Topic topic;
    public final long timestamp;

    public TopicAdded(int roomId, Topic topic, long timestamp) {
        // The constructor parameter is named roomId but lands in topicRoomId.
        this.topicRoomId = roomId;
        this.topic = topic;
        this.timestamp = timestamp;
    }
}
