/*
 * Event carrying the id of the room whose participants failed to load.
 */
package us.calnerio.model;

public class ParticipantsLoadFailed implements Event {
    public final int roomId;

    public ParticipantsLoadFailed(final int roomId) {
        this.roomId = roomId;
    }
}
