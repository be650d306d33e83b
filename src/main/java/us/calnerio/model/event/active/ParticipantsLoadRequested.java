/*
 * Event asking for the participants of the room with the given id.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class ParticipantsLoadRequested implements Event {
	public final int roomId;

	public ParticipantsLoadRequested(int roomId) {
		this.roomId = roomId;
	}

}
