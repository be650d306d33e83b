/*
 * Passive event with the left room's id and name as separate values plus a long timestamp, since
 * no Room object is carried.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;

public class RoomLeft implements Event {

    public final int roomId;
    public final String roomName;
    public final long timestamp;

    public RoomLeft(int roomId, String roomName, long timestamp) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.timestamp = timestamp;
    }
}
