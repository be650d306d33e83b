/*
 * Event carrying the participant whose avatar should be loaded, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Participant;

public class ParticipantAvatarLoadRequested implements Event {
	public final Participant participant;

	public ParticipantAvatarLoadRequested(Participant participant) {
		this.participant = participant;
	}

}
