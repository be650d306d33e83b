/*
 * Passive event tying a Participant to the id of the room it was added to, with a long timestamp;
 * all three fields are final and set once.
 */
package us.calnerio.model.event.passive;

import us.calnerio.model.Event;
import us.calnerio.model.Participant;

public class ParticipantAdded implements Event {

    public final int roomId;
    public final Participant participant;
    public final long timestamp;

    public ParticipantAdded(int roomId, Participant participant, long timestamp) {
        this.roomId = roomId;
        this.participant = participant;
        this.timestamp = timestamp;
    }
}
