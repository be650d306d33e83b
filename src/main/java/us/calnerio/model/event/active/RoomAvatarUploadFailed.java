/*
 * Event marking a failed room avatar upload; it carries no data, not even a room id.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomAvatarUploadFailed implements Event {
	public RoomAvatarUploadFailed(){
		
	}

}
