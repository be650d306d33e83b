/*
 * Event carrying the ids of the newly chosen room and topic together.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomAndTopicChanged implements Event {
	public final int roomId;
	public final int topicId;

	public RoomAndTopicChanged(int roomId, int topicId) {
		this.roomId = roomId;
		this.topicId = topicId;
	}

}
