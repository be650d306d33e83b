/*
 * Shows the room list with a name filter that hides rooms rather than removing them. setFilter
 * marks non-matching rooms with a "filtered" tag on the Room objects themselves. getCount counts
 * untagged rooms, and getItem maps a visible position to the room's index by skipping tagged ones;
 * getItemId and getView both go through getItem. Each row shows the name, the last active topic,
 * the last comment and an unread marker.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavik.R;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.Iterator;
import java.util.List;

import us.calnerio.model.Room;

public class RoomListAdapter extends BaseAdapter {
	
	private final List<Room> rooms;
	private final Context context;
	private final int resource;
	
	public RoomListAdapter(Context context, int resource, List<Room> rooms) {
		this.context = context;
		this.resource = resource;
		this.rooms = rooms;
	}

	/**
	 * All tags are cleared first, so a previous filter never lingers. With a non-empty filter,
	 * every room whose lowercased name does not contain the lowercased filter is tagged; an empty
	 * filter shows every room.
	 */
	public void setFilter (String filter) {
		Iterator<Room> iterator = rooms.iterator ();
		while (iterator.hasNext ()) {
			Room room = iterator.next ();
			room.removeTag ("filtered");
		}
		if (!filter.equals ("")) {
			iterator = rooms.iterator ();
			while (iterator.hasNext ()) {
				Room room = iterator.next ();
				if (!room.getName ().toLowerCase ().contains (filter.toLowerCase ())) {
					room.putTag ("filtered", true);
				}
			}
		}

		this.notifyDataSetChanged ();
	}
	
	@Override
	public int getCount() {
		int count = 0;
		
		Iterator<Room> iterator = rooms.iterator ();
		while (iterator.hasNext ()) {
			Room room = iterator.next ();
			if (!room.hasTag ("filtered")) {
				count++;
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		int counter = -1;
		int realPosition = -1;
		// Walks the full list, counting only untagged rooms, until the counter reaches position.
		// E.g. rooms A, B (filtered), C with position 1: A makes the counter 0, B is skipped, and
		// C makes it 1 at index 2, so C is returned. Position must be below getCount, or the walk
		// runs past the end.
		while (counter < position) {
			realPosition++;
			if (!rooms.get (realPosition).hasTag ("filtered")) {
				counter++;
			}
		}
		return rooms.get (realPosition);
	}

	/**
	 * The id is the room's own id, so it stays with the room when filtering shifts positions.
	 */
	@Override
	public long getItemId(int position) {
		Room r = (Room) getItem(position);
		return r.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout roomLayout;
		
		if(convertView==null) {
			roomLayout = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, roomLayout, true);
		}
		else {
			roomLayout = (LinearLayout) convertView;
		}
		
		TextView tvRoomName = (TextView) roomLayout.findViewById(R.id.tvName);
		EmojiconTextView tvRoomLastComment = (EmojiconTextView) roomLayout.findViewById(R.id.tvComment);
		TextView tvTopic = (TextView) roomLayout.findViewById(R.id.tvTopic);
		View unreadLayout = roomLayout.findViewById(R.id.layout_unread);
		
		Room room = (Room) getItem(position);
		String roomName = room.getName();
		String roomLastTopic = "";
		String roomLastComment = "";
		
		// The last active topic becomes a "topic : " prefix, used only in the attachment text.
		if(room.hasAttribute("lastActiveTopic")){
			roomLastTopic = room.getAttribute("lastActiveTopic")+" : ";
		}
		
		if(room.hasAttribute("lastCommentMessage")){
			roomLastComment = room.getAttribute("lastCommentMessage");
		}
			
		boolean roomLastCommentIsAttachment = roomLastComment.startsWith("[file]");
		
		int roomUnreadComments = room.countUnreadComments();
		
		if(roomUnreadComments != 0){
            String nC = String.valueOf(roomUnreadComments);
		}
		
		boolean roomContainsCallMessage = room.containsCallingMessage();
		
		//display room last topic
		String topic = "General discussion";
		// Without a last active topic, the topic line falls back to "General discussion".
		if(room.hasAttribute("lastActiveTopic")){
			topic = room.getAttribute("lastActiveTopic");
		}
		tvTopic.setText(topic);

		// Rooms holding a call message get " *" after their name.
		if(roomContainsCallMessage)
			tvRoomName.setText(roomName+" *");
		else
			tvRoomName.setText(roomName);

		// Attachments show the topic prefix in bold grey followed by an italic "attachment"; other
		// comments show as plain text.
		if(roomLastCommentIsAttachment)
			tvRoomLastComment.setText(Html.fromHtml("<font color=\"#888888\"><b>"+roomLastTopic+"</b></font>"+"<i>attachment</i>"));
		else
			tvRoomLastComment.setText(roomLastComment);
		
		// Marker visibility and text colour are both set each time, since a recycled row may carry
		// the other state. Rows with nothing unread are grey without the marker; the rest are
		// black with it.
		if(roomUnreadComments == 0){
			unreadLayout.setVisibility(View.GONE);
			tvRoomLastComment.setTextColor(Color.parseColor("#757575"));
		}else{
			unreadLayout.setVisibility(View.VISIBLE);
			tvRoomLastComment.setTextColor(Color.parseColor("#000000"));
		}
		
		return roomLayout;
	}
		
}
