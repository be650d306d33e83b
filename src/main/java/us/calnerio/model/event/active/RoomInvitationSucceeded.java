/*
 * Event carrying the room id and invited email address of an invitation that succeeded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomInvitationSucceeded implements Event {

	public final int roomId;
	public final String invitedUserEmail;
	public RoomInvitationSucceeded(int roomId, String invitedUserEmail){
		this.roomId=roomId;
		this.invitedUserEmail=invitedUserEmail;
		
	}
	
}
