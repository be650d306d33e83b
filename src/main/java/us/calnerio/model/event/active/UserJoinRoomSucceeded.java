/*
 * Event carrying the joined Room object, assigned once in the constructor and final afterwards.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Room;

public class UserJoinRoomSucceeded implements Event {
    public final Room room;

    public UserJoinRoomSucceeded(Room room) {
        this.room = room;
    }
}
