/*
 * Shows mention notifications in a RecyclerView using the room list row layout. Each row gets
 * "<sender> mentions you", the room name, the comment or an attachment marker, a relative
 * timestamp and the sender's avatar. The list is held as given, so changes to it appear once the
 * owner notifies the adapter. getSelectedMention maps a position back to its Mention.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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

import us.calnerio.model.Mention;

public class MentionsAdapter extends RecyclerView.Adapter<MentionsAdapter.RoomItemViewHolder> {
    private static final String TAG = "RoomsAdapter";
    private List<Mention> mentions;
    private Context context;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public MentionsAdapter(Context context, List<Mention> mentions) {
        this.mentions = mentions;
        this.context = context;
    }

    @Override
    public RoomItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.roomlist_item, parent, false);
        return new RoomItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RoomItemViewHolder holder, int position) {
        Mention mention = mentions.get(position);

        final String roomName = mention.getMentionContent().roomName;
        final String topicName = mention.getMentionContent().topicName;

        String roomLastComment = mention.getMentionContent().comment;
        String roomLastCommentSender = mention.getMentionContent().sender;
        String mentionTime = convertToDisplayedTime(mention.getMentionContent().commentTime);

        // The unread count arrives as a string attribute. A missing or non-numeric "count_notif"
        // makes parseInt throw, and the bind fails.
        final int countNotif = Integer.parseInt(mention.getMentionContent().attributes.get("count_notif"));

        // Comments starting with "[file]" are attachments and are shown as an italic "attachment"
        // instead of their raw text.
        boolean roomLastCommentIsAttachment = roomLastComment.startsWith("[file]");

        holder.textViewCommentTime.setText(mentionTime);
        holder.textViewRoomName.setText(roomLastCommentSender +" mentions you");
        holder.textViewTopicName.setText(roomName);

        if (roomLastCommentIsAttachment){
            holder.textViewComment.setText(Html.fromHtml("<font color=\"#888888\"></font>" +
                    "<i>attachment</i>"));
        } else {
            holder.textViewComment.setText(roomLastComment);
        }

        // Each bind sets both the text colour and the marker visibility, since the holder may come
        // from a row in the other state. Read mentions are grey without the unread marker; unread
        // ones are black with it.
        if(countNotif == 0){
            holder.textViewComment.setTextColor(ContextCompat.getColor(context, R.color.room_subtitle));
            holder.viewUndread.setVisibility(View.GONE);
        } else {
            holder.textViewComment.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            holder.viewUndread.setVisibility(View.VISIBLE);
        }

        String avatarUrl = mention.getMentionContent().avatar;
        // An empty url becomes null, which Picasso accepts by showing the placeholder, whereas it
        // rejects an empty path.
        if (avatarUrl.isEmpty()) avatarUrl = null;
        Picasso.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .into(holder.imageViewAvatar);

    }
    /**
     * Parses in GMT but compares and formats in the default zone, so "today" and "this year" go by
     * local calendar dates. E.g. "2019-03-05 08:00:00" shows "Mar 05" later that year and
     * "2019/03/05" in 2020. Viewed on that same day in a GMT zone, it shows "08:00 AM". On a parse
     * failure it prints the trace and returns the empty string.
     */
    private String convertToDisplayedTime(String stringDate) {
        // "HH" reads the timestamp's 24-hour time; e.g. "2020-01-01 12:30:00" is half past noon.
        final SimpleDateFormat dateTimeFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat dateFull = new SimpleDateFormat("yyyy/MM/dd");
        final SimpleDateFormat yearOnly = new SimpleDateFormat("yyyy");
        final SimpleDateFormat timeOnly = new SimpleDateFormat("hh:mm");
        final SimpleDateFormat monthDayOnly = new SimpleDateFormat("MMM dd");

        dateTimeFull.setTimeZone(TimeZone.getTimeZone("gmt"));

        Date todayDate = new Date();
        String thisDate = "";

        try {
            Date convertedDate = dateTimeFull.parse(stringDate);
            String delegate = "hh:mm aaa";
            // Formatting both dates as yyyy/MM/dd and comparing the strings tests for the same
            // calendar day; the year test below works the same way with yyyy.
            if (dateFull.format(convertedDate).equals(dateFull.format(todayDate))) {
                thisDate = (String) DateFormat.format(delegate, convertedDate);
            } else {
                if (yearOnly.format(convertedDate).equals(yearOnly.format(todayDate))) {
                    thisDate = monthDayOnly.format(convertedDate);
                } else {
                    thisDate = dateFull.format(convertedDate);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return thisDate;
    }

    @Override
    public int getItemCount() {
        return mentions.size();
    }

    public static class RoomItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewCommentTime;
        public TextView textViewRoomName;
        public TextView textViewComment;
        public TextView textViewTopicName;
        public CircleImageView imageViewAvatar;
        public View itemView;
        public View viewUndread;

        public RoomItemViewHolder(View v) {
            super(v);
            itemView = v;
            textViewCommentTime = (TextView) v.findViewById(R.id.tvCommentTime);
            textViewRoomName = (TextView) v.findViewById(R.id.tvName);
            textViewComment = (TextView) v.findViewById(R.id.tvComment);
            textViewTopicName = (TextView) v.findViewById(R.id.tvTopic);
            imageViewAvatar = (CircleImageView) v.findViewById(R.id.avatar);
            viewUndread = v.findViewById(R.id.layout_unread);
            // The unread marker starts hidden, and onBindViewHolder sets it again on every bind.
            viewUndread.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the mention at an adapter position, which must lie within the list.
     */
    public Mention getSelectedMention(int pos) {
        return mentions.get(pos);
    }
}
