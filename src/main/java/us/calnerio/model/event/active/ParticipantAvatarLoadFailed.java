/*
 * Event carrying the participant whose avatar failed to load, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Participant;

public class ParticipantAvatarLoadFailed implements Event {
	public final Participant participant;

	public ParticipantAvatarLoadFailed(Participant participant) {
		this.participant = participant;
	}

}
