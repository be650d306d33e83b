/*
 * Event carrying the id of a room the user asks to unfollow.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomUnfollowingRequested implements Event {
	public final int roomId;

	public RoomUnfollowingRequested(int roomId) {
		this.roomId = roomId;
	}

}
