/*
 * Event marking a requested room avatar upload; it carries no data.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomAvatarUploadRequested implements Event {
	public RoomAvatarUploadRequested(){
		
	}

}
