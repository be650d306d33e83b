/*
 * Marker event with no fields; its type alone signals a rooms load request.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomsLoadRequested implements Event {
}
