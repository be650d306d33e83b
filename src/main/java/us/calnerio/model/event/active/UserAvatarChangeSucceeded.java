/*
 * Marker event with no fields; its type alone signals a successful avatar change.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserAvatarChangeSucceeded implements Event {
}
