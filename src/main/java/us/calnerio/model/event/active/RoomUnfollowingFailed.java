/*
 * Event carrying the id of a room that could not be unfollowed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomUnfollowingFailed implements Event {
	public final int roomId;

	public RoomUnfollowingFailed(int roomId) {
		this.roomId = roomId;
	}

}
