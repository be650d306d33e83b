/*
 * Marker event with no fields; its type alone signals a password change request.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserPasswordChangeRequested implements Event {
}
