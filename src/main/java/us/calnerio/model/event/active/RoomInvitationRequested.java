/*
 * Event carrying the room id and invited email address of an invitation being asked for.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class RoomInvitationRequested implements Event {

	public final int roomId;
	public final String invitedUserEmail;
	public RoomInvitationRequested(int roomId, String invitedUserEmail){
		this.roomId=roomId;
		this.invitedUserEmail=invitedUserEmail;
		
	}
	
}
