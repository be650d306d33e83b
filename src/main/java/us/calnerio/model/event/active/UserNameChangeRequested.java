/*
 * Marker event with no fields; its type alone signals a name change request.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserNameChangeRequested implements Event {
}
