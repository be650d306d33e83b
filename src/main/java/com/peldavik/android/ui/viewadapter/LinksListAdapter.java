/*
 * Feeds a list view with one row per link of the selected topic, read from the shared
 * User.Selected on every call. Each row shows the url as its label, the sender, a dd/MM/yy date
 * and a fixed link icon. Count and item fall back to zero and null when no topic is selected.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavik.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import us.calnerio.model.TopicLink;
import us.calnerio.model.User;

public class LinksListAdapter extends BaseAdapter {

	private final int resource;
	private final User.Selected selected;
	private final Context context;
	private final DateFormat timeFormat, dateFormat;

	public LinksListAdapter (Context context, int resource, User.Selected selected) {
		this.context = context;
		this.resource = resource;
		this.selected = selected;
		this.timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
		this.dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linkLayout;
		
		// As in the files list, a new row wraps the inflated layout in a LinearLayout and a
		// recycled row is cast back to one.
		if(convertView==null) {
			linkLayout = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, linkLayout, true);
		}
		else {
			linkLayout = (LinearLayout) convertView;
		}

		// There is no null check here: rows are only requested for positions below getCount, which
		// is zero when no topic is selected.
		TopicLink currentTopicLink = selected.getTopic ().links_ ().get(position);
                String urlLink = currentTopicLink.url;

		ImageView icon = (ImageView) linkLayout.findViewById(R.id.menu_icon);
		TextView tvName = (TextView) linkLayout.findViewById(R.id.menu_label);
		TextView date = (TextView) linkLayout.findViewById(R.id.sender_and_date_file);
		TextView sender = (TextView) linkLayout.findViewById(R.id.sender_item);

		Date d;
		Date dateTimestamp;
		String currentDate;
		
		// There is no fallback for a missing date, so each link must carry one. The date is
		// shifted by the default zone's raw offset before formatting.
		d = currentTopicLink.date;
		dateTimestamp =  new Date(d.getTime()+TimeZone.getDefault().getRawOffset());
		currentDate = dateFormat.format(dateTimestamp);

		sender.setText(currentTopicLink.sender);
		date.setText(currentDate);
		tvName.setText(urlLink);
		icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_link_inactive));

		return linkLayout;
	}

	@Override
	public int getCount() {
		return selected.getTopic () == null ? 0 : selected.getTopic ().links_ ().size();
	}

	@Override
	public Object getItem(int position) {
		return selected.getTopic () == null ? null : selected.getTopic ().links_ ().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id, as in the files list.
		return (long) position;
	}
	
}
