/*
 * Supplies a BaseAdapter with the topics of the room currently held by a User.Selected object.
 * getCount and getItem read selected.getRoom() on each call, so they follow whatever the selection
 * holds at that moment, and a null room gives an empty list. getView inflates the given layout
 * resource into a LinearLayout wrapper, fills the icon, title and unread count, and highlights the
 * row whose topic is the selected topic.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavik.R;

import us.calnerio.model.Topic;
import us.calnerio.model.User;

public class TopicListAdapter extends BaseAdapter {
	private final Context context;
	private final User.Selected selected;
	private final int resource;
	
	public TopicListAdapter(Context context, int resource, User.Selected select) {
	    this.context = context;
	    this.resource = resource;
	    this.selected = select;
	}
	
	@Override
	public int getCount() {
		return selected.getRoom() == null ? 0 : selected.getRoom().topics_().size();
	}
	
	@Override
	public Object getItem(int position) {
		return selected.getRoom() == null ? null : selected.getRoom().topics_().get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		// A new row wraps the inflated resource in a fresh LinearLayout. A recycled convertView
		// must be such a wrapper, as the cast below requires.
		if (convertView == null){
			layout = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			li.inflate(resource, layout, true);
		}
		else layout = (LinearLayout) convertView;

		// Any failure while filling the row, such as having no selected room, is printed, and the
		// row is still returned, possibly unfilled or holding a recycled row's old content.
		try {
			Topic myrow = selected.getRoom().topics_().get(position);
			String title = myrow.title;
			// The count is turned into a string once and reused for both the zero test and the
			// label, so 3 shows "(3)".
			String unread_count = ""+myrow.countUnreadComments();
			
			ImageView icon = (ImageView)layout.findViewById(R.id.row_icons);
			TextView tvTitle = (TextView)layout.findViewById(R.id.row_title);
			TextView tvUnreadCount = (TextView)layout.findViewById(R.id.row_number);
			
			// A topic that contains a calling message gets " *" appended to its title.
			if(myrow.containsCallingMessage())
                tvTitle.setText(title + " *");
            else tvTitle.setText(title);

            if(unread_count.equals("0")){
                tvTitle.setTypeface(null, Typeface.NORMAL);
                tvUnreadCount.setVisibility(View.GONE);
            } else {
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvUnreadCount.setVisibility(View.VISIBLE);
                tvUnreadCount.setTypeface(null, Typeface.BOLD);
            }
            tvUnreadCount.setText("(" + unread_count + ")");
            
            
            // This is an identity comparison: the row is highlighted only when it is the same
            // Topic object that the selection holds.
            if(myrow == selected.getTopic()) {
            	icon.setImageResource(R.drawable.icon_topic);
                layout.setBackgroundColor(context.getResources().getColor(R.color.background_gray));
                tvTitle.setTextColor(context.getResources().getColor(R.color.text_tertiary));
                tvUnreadCount.setTextColor(context.getResources().getColor(R.color.text_tertiary));
            } else {
                layout.setBackgroundColor(Color.TRANSPARENT);
            	icon.setImageResource(R.drawable.icon_topic_inactive);
                tvTitle.setTextColor(context.getResources().getColor(R.color.text_tertiary));
                tvUnreadCount.setTextColor(context.getResources().getColor(R.color.text_tertiary));
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return layout;
	}

}
