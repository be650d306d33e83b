/*
 * Binds a list of chat rooms to RecyclerView rows, one roomlist_item layout per room.
 * onCreateViewHolder inflates a row, and RoomItemViewHolder looks up its child views once.
 * onBindViewHolder then reads the room's name, string attributes and unread count, and writes
 * text, colours, visibility and avatar into those cached views. Timestamps go through
 * convertToDisplayedTime, which turns a GMT time string into a short label. Rooms whose "approved"
 * attribute is not "true" are drawn over as a grey pending row at the end of the bind, so that
 * block must stay last.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.ui.utils.RecyclerViewItemClickListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import us.calnerio.model.Room;

public class RoomsAdapter extends RecyclerView.Adapter<RoomsAdapter.RoomItemViewHolder> {
    private static final String TAG = RoomsAdapter.class.getSimpleName();

    /**
     * The list is held by reference, so positions in onBindViewHolder, getItemCount and
     * getSelectedRooms all refer to whatever the list holds at call time.
     */
    private List<Room> rooms;
    private Context context;

    /**
     * Each child view is looked up once per inflated row, so later binds reuse the references
     * instead of searching the view tree again.
     */
    public static class RoomItemViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public TextView textViewRoomName;
        public TextView textViewComment;
        public TextView textViewTopicName;
        public TextView textViewCommentTime;
        public CircleImageView imageViewAvatar;
        public View viewUndread;

        /**
         * The view must contain all six ids used below, because findViewById returns null for a
         * missing id and the bind would then fail on that field.
         */
        public RoomItemViewHolder(View v) {
            super(v);
            itemView = v;

            textViewRoomName = (TextView) v.findViewById(R.id.tvName);
            textViewComment = (TextView) v.findViewById(R.id.tvComment);
            textViewTopicName = (TextView) v.findViewById(R.id.tvTopic);
            imageViewAvatar = (CircleImageView) v.findViewById(R.id.avatar);
            textViewCommentTime = (TextView) v.findViewById(R.id.tvCommentTime);
            viewUndread = v.findViewById(R.id.layout_unread);
        }
    }

    public RoomsAdapter(Context context, List<Room> rooms){
        this.rooms = rooms;
        this.context = context;
    }

    private RecyclerViewItemClickListener recyclerViewItemClickListener;


    @Override
    public RoomItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.roomlist_item, parent, false);

        return new RoomItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RoomItemViewHolder holder, int position) {
        // Each optional attribute below falls back to "" when absent, so the later startsWith call
        // and the concatenations never work on a missing value.
        Room room = rooms.get(position);
        String roomName, roomLastTopic, roomLastComment, roomLastCommentTime, roomLastCommentSender;
        int roomUnreadComments;
        Boolean approved, roomLastCommentIsAttachment;

        roomName = room.getName();

        if(room.hasAttribute("lastActiveTopic")) roomLastTopic = room.getAttribute("lastActiveTopic");
        else roomLastTopic = "";

        if(room.hasAttribute("lastCommentMessage")) roomLastComment = room.getAttribute("lastCommentMessage");
        else roomLastComment = "";

        if(room.hasAttribute("lastCommentMessageTime")) roomLastCommentTime = room.getAttribute("lastCommentMessageTime");
        else roomLastCommentTime = "";

        // A message starting with "[file]" is shown as an italic "attachment" label instead of its
        // raw text.
        roomLastCommentIsAttachment = roomLastComment.startsWith("[file]");

        if(room.hasAttribute("sender")) roomLastCommentSender = room.getAttribute("sender");
        else roomLastCommentSender = "";

        // check room unread
        roomUnreadComments = room.countUnreadComments();

        // check approved room
        String approvedInString;
        // A missing "approved" attribute counts as approved. Boolean.valueOf yields true only for
        // "true" in any letter case, so values such as "false", "0" or "" mark the room as
        // pending.
        if(room.hasAttribute("approved")) approvedInString = room.getAttribute("approved");
        else approvedInString = "true";
        approved = Boolean.valueOf(approvedInString);

        String displayedTime = convertToDisplayedTime(roomLastCommentTime);

        // Colours are reset to black on every bind, because a recycled row may still carry the
        // grey colours of an earlier pending room.
        holder.textViewRoomName.setTextColor(Color.parseColor("#000000"));
        holder.textViewTopicName.setTextColor(Color.parseColor("#000000"));
        holder.textViewComment.setTextColor(Color.parseColor("#000000"));

        holder.textViewRoomName.setText( roomName );

        // For example, sender X and topic Y show "X on Y"; with neither attribute the text is just
        // " on ".
        holder.textViewTopicName.setText( roomLastCommentSender + " on " + roomLastTopic );

        // The font tag is empty, so only the italic word carries styling.
        if(roomLastCommentIsAttachment)
            holder.textViewComment.setText(Html.fromHtml("<font color=\"#888888\"></font><i>attachment</i>"));
        else holder.textViewComment.setText(roomLastComment);

        // The time is set on every bind, so a recycled row drops the previous room's time when
        // this room has none. Visibility is only set to VISIBLE here, so a time hidden by a
        // pending room stays hidden when the row is recycled for a room without a time.
        holder.textViewCommentTime.setText(displayedTime);
        if(!displayedTime.isEmpty()) {
            holder.textViewCommentTime.setVisibility(View.VISIBLE);
        }

        // Rooms with unread comments show the unread marker and keep black comment text. Rooms
        // with none hide the marker and grey the comment.
        if(roomUnreadComments == 0){
            holder.viewUndread.setVisibility(View.GONE);
            holder.textViewComment.setTextColor( Color.parseColor("#757575") );
        } else {
            holder.viewUndread.setVisibility(View.VISIBLE);
            holder.textViewComment.setTextColor( Color.parseColor("#000000") );
        }

        if(room.hasAttribute("avatar")){
            String avatarUrl = room.getAttribute("avatar");
            // An empty URL becomes null, because Picasso rejects an empty path string but treats a
            // null path as no image and shows the placeholder.
            if(avatarUrl.isEmpty()) avatarUrl = null;

            // Unapproved rooms skip this load because the pending block below sets its own avatar.
            if(approved) {
                Picasso.with(context)
                        .load(avatarUrl)
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .into(holder.imageViewAvatar);
            }
        } else if(approved) {
            // Without an avatar the default one replaces whatever a recycled row showed.
            Picasso.with(context).load(R.drawable.avatar_default).into(holder.imageViewAvatar);
        }

        // Pending rooms overwrite the texts, colours, time visibility and avatar set above.
        if( !approved ){
            holder.textViewRoomName.setTextColor( Color.parseColor("#999999") ) ;

            holder.textViewTopicName.setText( "Pending" );
            holder.textViewTopicName.setTextColor( Color.parseColor("#999999") );

            holder.textViewComment.setText( "Waiting for Approval from Company Admin" );
            holder.textViewComment.setTextColor( Color.parseColor("#999999") );

            holder.textViewCommentTime.setVisibility( View.GONE );

            Picasso.with( context ).load(R.drawable.pending_room_avatar).into(holder.imageViewAvatar);
        }

    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" (24-hour) as GMT. Today's messages show a clock time, e.g. "03:15 pm".
     * Messages from earlier this year show e.g. "Mar 05", and older ones show "2014/03/05".
     * Unparseable input returns "".
     */
    private String convertToDisplayedTime(String stringDate){
        SimpleDateFormat dateTimeFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFull  = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat yearOnly = new SimpleDateFormat("yyyy");
        SimpleDateFormat dateTime = new SimpleDateFormat("hh:mm");
        SimpleDateFormat dateOnly = new SimpleDateFormat("MMM dd");

        String newDate = "";

        // Only the parser uses GMT. The comparison formats use the device time zone, so "today"
        // and "this year" are judged locally. For example, "2014-03-05 23:30:00" read at GMT+7 is
        // 06:30 on March 6 local time.
        dateTimeFull.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date todayDate = new Date();

        try {
            // An empty or malformed string throws ParseException, so rooms without a time get ""
            // and their time view is not made visible.
            Date convertedDate = dateTimeFull.parse(stringDate);
            String delegate = "hh:mm aaa";
            // Equal "yyyy/MM/dd" strings mean the same calendar day. Otherwise the yearOnly check
            // catches the rest of the current year, and anything older falls through to the full
            // date.
            if(dateFull.format(convertedDate).equals(dateFull.format(todayDate)))
                newDate = (String) DateFormat.format(delegate, convertedDate);
            else if(yearOnly.format(convertedDate).equals(yearOnly.format(todayDate)))
                newDate = dateOnly.format(convertedDate);
            else newDate = dateFull.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDate;
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    /**
     * Returns the room at an adapter position, for example for a click handler; List.get throws
     * for a position outside 0 to size-1.
     */
    public Room getSelectedRooms(int position){
        return  rooms.get(position);
    }

}
