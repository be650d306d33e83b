/*
 * Event carrying only the id of the room whose load is requested.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomLoadRequested implements Event {
    public final int roomId;

    public UserRoomLoadRequested(int roomId) {

        this.roomId = roomId;

    }
}
