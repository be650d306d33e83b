/*
 * Marker event with no fields; its type alone signals a request to join a room.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserJoinRoomRequested implements Event {
}
