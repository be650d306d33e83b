/*
 * Event for a successful room avatar upload, carrying the avatar URL string privately behind
 * getUrlAvatar.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomAvatarUploadSuceeded implements Event {
	
	private String urlAvatar;
	
	public RoomAvatarUploadSuceeded(String urlAvatar){
		this.urlAvatar = urlAvatar;		
	}
	
	public String getUrlAvatar() {
		return this.urlAvatar;
	}
}
