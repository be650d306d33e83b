/*
 * Passive event identifying a room id and topic id pair; unlike most passive events here, it has
 * no timestamp.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;

public class UserBeingCalled implements Event {
    public final int roomId;
    public final int topicId;

    public UserBeingCalled(int roomId, int topicId) {
        this.roomId = roomId;
        this.topicId = topicId;
    }
}
