/*
 * Backs the comment box's auto-complete drop-down. The filter builds its matches from whatever
 * room the shared Selected object holds at that moment. publishResults swaps in the new list on
 * the UI thread, and getCount, getItem and getView show each match as a one-line user name.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.calnerio.model.Participant;
import us.calnerio.model.User;

/**
 * Suggestions for the comment box: the selected room's participants whose name starts with what
 * follows the "@" of the word being typed; a chosen one becomes "@name".
 */
public class CommentBoxAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final User.Selected selected;
    /**
     * This list is replaced as a whole by publishResults. It starts empty, so the drop-down has no
     * rows before the first filtering.
     */
    private List<Participant> participants = new ArrayList<>();

    public CommentBoxAdapter(Context context, User.Selected selected) {
        this.context = context;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Participant getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable from one filtering to the
        // next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast to TextView below relies on this platform layout having a text view as its
            // root.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).userName);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs off the UI thread, so it reads a copy of the room's participants
                List<Participant> matches = new ArrayList<>();
                // Null or empty input, input without a leading '@', and having no selected room
                // all give an empty result. Matching ignores case in the default locale: "@Al"
                // becomes "al", which matches Alice and alan but not Sally.
                if (constraint != null && constraint.length() > 0 && constraint.charAt(0) == '@'
                        && selected.getRoom() != null) {
                    String typed = constraint.subSequence(1, constraint.length()).toString().toLowerCase(Locale.getDefault());
                    // A lone "@" leaves the typed text empty, and every participant with a name
                    // starts with it, so all of them are offered.
                    for (Participant participant : new ArrayList<>(selected.getRoom().participants_())) {
                        // Participants with no name are skipped.
                        if (participant.userName != null
                                && participant.userName.toLowerCase(Locale.getDefault()).startsWith(typed)) {
                            matches.add(participant);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                participants = (List<Participant>) results.values;
                // An empty result invalidates the data set, which lets the drop-down close. Any
                // other result refreshes the rows.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The auto-complete view inserts this text, so the '@' that filtering stripped off
                // is added back here.
                return "@" + ((Participant) resultValue).userName;
            }
        };
    }
}
