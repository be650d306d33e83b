/*
 * Marker event with no fields; its type alone signals the rooms load failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomsLoadFailed implements Event {
}
