/*
 * Shows contacts with name, email and thumbnail, and filters them by name. Two lists work
 * together. peoples is the list handed in, which the adapter counts and reads and which setFilter
 * rewrites in place. arrayList is a separate copy of every contact, and each filter starts from
 * it. setOriginalSource adds more contacts to that copy.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldavik.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.calnerio.android.infrastructure.contact.PeldavikContact;

public class PeopleContactAdapter extends ArrayAdapter<PeldavikContact.PeopleContact> {
    private List<PeldavikContact.PeopleContact> peoples = null;
    private int layout;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * This is the full set each filter starts from, and nothing clears it. Contacts passed to
     * setOriginalSource that are already present therefore appear twice after filtering.
     */
    private ArrayList<PeldavikContact.PeopleContact> arrayList;

    public PeopleContactAdapter(Context context, int resource, List<PeldavikContact.PeopleContact> objects) {
        super(context, resource, objects);
        this.peoples = objects;
        this.layout = resource;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.arrayList = new ArrayList<>();
        this.arrayList.addAll(objects);
    }

    /**
     * Appends to the filter source only; the shown list changes on the next setFilter call.
     */
    public void setOriginalSource(ArrayList<PeldavikContact.PeopleContact> peoples){
        arrayList.addAll(peoples);
    }

    @Override
    public int getCount() {
        return peoples.size();
    }

    /**
     * Each name is lowercased with the default locale and matched against charText as given, so
     * charText must already be lower case. E.g. "an" finds "Anna" but "An" does not. An empty
     * string restores every contact.
     */
    public void setFilter(String charText) {
        peoples.clear();
        if (charText.length() == 0) {
            peoples.addAll(arrayList);
        } else {
            for (PeldavikContact.PeopleContact p : arrayList) {
                if (p.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    peoples.add(p);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public PeldavikContact.PeopleContact getItem(int position) {
        return this.peoples.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PeldavikContact.PeopleContact people = getItem(position);
        Holder holder;

        // A new row caches its three views in a Holder stored as the view's tag. A recycled row
        // takes them back from the tag instead of looking them up again.
        if (convertView == null) {
            holder = new Holder();
            convertView = layoutInflater.inflate(layout, parent, false);
            holder.email = (TextView) convertView.findViewById(R.id.contactEmail);
            holder.name = (TextView) convertView.findViewById(R.id.contactName);
            holder.thumbnail = (CircleImageView) convertView.findViewById(R.id.contactThumbnail);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The thumbnail loads with the generic user image as both placeholder and error image.
        Picasso.with(context)
                .load(people.getThumbnail())
                .placeholder(R.drawable.user)
                .error(R.drawable.user)
                .into(holder.thumbnail);
        holder.email.setText(people.getEmail());
        holder.name.setText(people.getName());

        return convertView;
    }

    private class Holder{
        TextView name;
        TextView email;
        CircleImageView thumbnail;
    }
}
