package us.calnerio.model;

/**
 * Data for a topic not yet created in a room.
 */
public class TopicCandidate {

    public final int roomId;
    public final String title;
    public final String description;

    public TopicCandidate(int roomId, String title, String description) {
        this.roomId = roomId;
        this.title = title;
        this.description = description;
    }

}
