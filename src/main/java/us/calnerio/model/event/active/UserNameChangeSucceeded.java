/*
 * Event carrying the new visual username string exactly as given; no check or trimming happens
 * here.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserNameChangeSucceeded implements Event {
    public final String usernameVisual;

    public UserNameChangeSucceeded(String usernameVisual) {
        this.usernameVisual = usernameVisual;
    }
}
