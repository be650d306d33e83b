/*
 * Event carrying the id of a room that was unfollowed successfully.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomUnfollowingSucceeded implements Event {
	public final int roomId;

	public RoomUnfollowingSucceeded(int roomId) {
		this.roomId = roomId;
	}

}
