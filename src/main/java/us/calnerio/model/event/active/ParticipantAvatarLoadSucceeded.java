/*
 * Event carrying the participant whose avatar finished loading, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Participant;

public class ParticipantAvatarLoadSucceeded implements Event {
	public final Participant participant;

	public ParticipantAvatarLoadSucceeded(Participant participant) {
		this.participant = participant;
	}

}
