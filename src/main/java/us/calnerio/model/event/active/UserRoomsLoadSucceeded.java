/*
 * Marker event with no fields; its type alone signals the rooms load succeeded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserRoomsLoadSucceeded implements Event {

}
