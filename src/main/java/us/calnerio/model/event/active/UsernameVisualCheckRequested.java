/*
 * Marker event with no fields; its type alone signals a visual username check request.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UsernameVisualCheckRequested implements Event {

}
