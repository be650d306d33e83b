/*
 * Event carrying the room that was created successfully.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Room;

public class RoomCreationSucceeded implements Event {
	public final Room room;

	public RoomCreationSucceeded(Room room) {
		this.room = room;
	}

}
