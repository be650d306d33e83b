/*
 * Marker event with no fields; its type alone signals the mention load failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserMentionLoadFailed implements Event {
}
