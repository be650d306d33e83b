/*
 * Event carrying the room id and invited email address of an invitation that failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomInvitationFailed implements Event {

	public final int roomId;
	public final String invitedUserEmail;
	public RoomInvitationFailed(int roomId, String invitedUserEmail){
		this.roomId=roomId;
		this.invitedUserEmail=invitedUserEmail;
		
	}
	
}
