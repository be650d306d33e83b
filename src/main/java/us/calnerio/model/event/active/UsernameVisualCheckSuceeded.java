/*
 * Event carrying the Participant produced by a successful visual username check, stored as given
 * in a final field.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.Participant;

public class UsernameVisualCheckSuceeded implements Event {
    public final Participant participant;

    public UsernameVisualCheckSuceeded(Participant participant) {
        this.participant = participant;
    }
}
