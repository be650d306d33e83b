/*
 * Event carrying only a room id; the final field, declared below the constructor, is still
 * assigned there.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomLoadSucceeded implements Event {

    public UserRoomLoadSucceeded(int roomId) {

        this.roomId = roomId;
    }

    public final int roomId;
}
