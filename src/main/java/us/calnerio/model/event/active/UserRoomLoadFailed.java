/*
 * Event carrying only the id of the room whose load failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomLoadFailed implements Event {
    public final int roomId;

    public UserRoomLoadFailed(int roomId) {

        this.roomId = roomId;
    }

}
