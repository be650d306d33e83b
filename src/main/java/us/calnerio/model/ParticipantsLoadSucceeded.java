/*
 * Event carrying the room whose participants loaded successfully.
 */
package us.calnerio.model;

public class ParticipantsLoadSucceeded implements Event {

    public final Room room;

    public ParticipantsLoadSucceeded(final Room room) {
        this.room = room;
    }

}
