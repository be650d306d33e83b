/*
 * Passive event naming a deleted topic by its own id and its room's id, with a long timestamp.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;

public class TopicDeleted implements Event {

    public final int topicRoomId;
    public final int topicId;
    public final long timestamp;

    public TopicDeleted(int topicRoomId, int topicId, long timestamp) {
        this.topicRoomId = topicRoomId;
        this.topicId = topicId;
        this.timestamp = timestamp;
    }
}
