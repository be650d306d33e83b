/*
 * Event carrying the room candidate to be created, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.RoomCandidate;

public class RoomCreationRequested implements Event {
	public final RoomCandidate roomCandidate;

	public RoomCreationRequested(RoomCandidate roomCandidate) {
		this.roomCandidate = roomCandidate;
	}

}
