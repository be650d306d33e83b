/*
 * Marker event with no fields; its type alone signals that joining a room failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserJoinRoomFailed implements Event {
}
