/*
 * Marker event with no fields; its type alone signals the company load succeeded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserCompanyLoadSucceeded implements Event {

}
