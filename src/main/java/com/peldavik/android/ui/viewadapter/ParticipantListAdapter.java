/*
 * Lists a room's participants with name, email and avatar, and puts section labels on two rows:
 * "Teams" on the first row and "Pending Approval" on the first pending row. Members are counted
 * once in the constructor, and the pending label is placed by comparing the position with that
 * count. So the list must hold members first and pending participants after them, and keep its
 * statuses while the adapter lives.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavik.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import us.calnerio.model.Participant;

public class ParticipantListAdapter extends RecyclerView.Adapter<ParticipantListAdapter.ParticipantItemViewHolder> {
    private List<Participant> participants;
    private final Context context;
    private final int memberParticipantsSize;

    public ParticipantListAdapter(Context context, List<Participant> participants) {
        this.context = context;
        this.participants = participants;

        // Counts MEMBER entries; e.g. three members followed by two pending participants give 3,
        // so position 3 is the first pending row.
        int memberParticipantsSize = 0;
        for(Participant participant: participants){
            if (participant.status == Participant.Status.MEMBER) {
                memberParticipantsSize++;
            }
        }
        this.memberParticipantsSize = memberParticipantsSize;
    }

    @Override
    public ParticipantItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from (parent.getContext ())
                .inflate (R.layout.people_list_item, parent, false);
        return new ParticipantItemViewHolder (itemView);
    }

    @Override
    public void onBindViewHolder(ParticipantItemViewHolder holder, int position) {
        Participant participant = participants.get(position);
        String participantName = participant.userName;
        String participantEmail = participant.userEmail;

        holder.participantName.setText(participantName);
        holder.participantEmail.setText(participantEmail);

        // The tag is hidden first on every bind because holders are recycled and may still show a
        // label from another row.
        holder.participantTag.setVisibility(View.GONE);
        if(position == 0){
            holder.participantTag.setText("Teams");
            holder.participantTag.setVisibility(View.VISIBLE);
        }

        // This check runs after the "Teams" one, so with no members a pending participant at
        // position 0 is labelled "Pending Approval" instead.
        if(participant.status == Participant.Status.PENDING_APPROVAL && position==memberParticipantsSize){
            holder.participantTag.setText("Pending Approval");
            holder.participantTag.setVisibility(View.VISIBLE);
        }

        String avatarUrl = participant.userAvatarUrl;
        // Empty avatar urls become null so Picasso shows the placeholder. An
        // IllegalArgumentException from the load is caught and printed, and the row keeps its
        // text.
        if (avatarUrl.isEmpty()) avatarUrl = null;
        try {
            Picasso.with(context)
                    .load(avatarUrl)
                    .placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default)
                    .into(holder.avatar);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public static class ParticipantItemViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatar;
        private TextView participantTag;
        private TextView participantName;
        private TextView participantEmail;

        public ParticipantItemViewHolder(View v) {
            super(v);
            avatar = (CircleImageView) v.findViewById(R.id.avatar);
            participantTag = (TextView) v.findViewById(R.id.room_info_tag);
            participantName = (TextView) v.findViewById(R.id.room_info_name);
            participantEmail = (TextView) v.findViewById(R.id.room_info_email);
        }
    }
}
