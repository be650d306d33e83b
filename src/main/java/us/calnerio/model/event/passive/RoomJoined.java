/*
 * Passive event with the joined Room object and a long timestamp, both held in final fields.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;
import us.calnerio.model.Room;

public class RoomJoined implements Event {

    public final Room room;
    public final long timestamp;

    public RoomJoined(Room room, long timestamp) {
        this.room = room;
        this.timestamp = timestamp;
    }
}
