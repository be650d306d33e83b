/*
 * Marker event with no fields; its type alone signals that room and topic were deselected.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserDeselectedRoomAndTopic implements Event {
}
