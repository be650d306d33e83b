/*
 * Event carrying the room candidate whose creation failed, so the request can be shown again.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.RoomCandidate;

public class RoomCreationFailed implements Event {
	public final RoomCandidate roomCandidate;

	public RoomCreationFailed(RoomCandidate roomCandidate) {
		this.roomCandidate = roomCandidate;
	}

}
