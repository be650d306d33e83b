/*
 * Feeds a list view with one row per file of the selected topic, read afresh from the shared
 * User.Selected on every call, so the rows follow whichever topic is selected when the list
 * redraws. getView reuses or inflates a row, registers the row's progress bar on the file, and
 * fills in the name, uploader and date. showIcon then sets the kind icon from the file type and
 * the status icon from the load agent. With no topic selected the count is zero, so no rows are
 * asked for.
 */
package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavik.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileLoadAgent;
import us.calnerio.model.User;

public class FilesListAdapter extends BaseAdapter {

	private final int resource;
	private final User.Selected selected;
	private final Context context;
	private final DateFormat timeFormat, dateFormat;
	private final TopicFileLoadAgent fileLoadAgent;

	public FilesListAdapter (Context context, int resource, User.Selected selected, TopicFileLoadAgent fileLoadAgent) {
		this.context = context;
		this.resource = resource;
		this.selected = selected;
		this.fileLoadAgent = fileLoadAgent;
		this.timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
		this.dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
	}

	@Override
	public boolean isEnabled(int position) {
	    return true;
	}

	@Override
	public int getCount() {
		// Count and item share the empty case: with no selected topic there are zero rows and the
		// item is null.
		return selected.getTopic () == null ? 0 : selected.getTopic ().files_ ().size();
	}

	@Override
	public Object getItem(int position) {
		return selected.getTopic () == null ? null : selected.getTopic ().files_ ().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id changes when files are added or removed
		// before it.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout fileLayout;
		
		// A new row wraps the inflated layout in a LinearLayout. A recycled row is cast back to
		// one, which holds because every row this adapter returns is built that way.
		if(convertView==null) {
			fileLayout = new LinearLayout(context);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, fileLayout, true);
		}
		else {
			fileLayout = (LinearLayout) convertView;
		}
		
		TopicFile currentTopicFile = selected.getTopic ().files_ ().get(position);
			
		TextView tvName = (TextView) fileLayout.findViewById(R.id.menu_label);
		ImageView icon = (ImageView) fileLayout.findViewById(R.id.menu_icon);
		ProgressBar progressBar = (ProgressBar) fileLayout.findViewById(R.id.file_progress_bar);
		ImageView iconStatus = (ImageView) fileLayout.findViewById(R.id.menu_status);
		TextView date = (TextView) fileLayout.findViewById(R.id.sender_and_date_file);
		TextView sender = (TextView) fileLayout.findViewById(R.id.sender_item);
		
		// Registers this row's progress bar on the file under a key built from its url, so
		// download progress can find the bar. The bar keeps the file it shows: a recycled row's
		// bar is hidden for its new file, and FileListFragment draws the old file's progress only
		// on a bar that still shows that file.
		if (progressBar.getTag() != currentTopicFile) progressBar.setVisibility(View.GONE);
		progressBar.setTag(currentTopicFile);
		currentTopicFile.putTag ("file_progressbar_" + currentTopicFile.url, progressBar);

		// A file with no posted date shows today's date, taken from the current clock without the
		// offset shift below.
		Date d, dateTimestamp = new Date();
		if(currentTopicFile.postedDate != null) {
			d = currentTopicFile.postedDate;
			// The stored time is moved forward by the default zone's raw offset, which ignores
			// daylight saving, before dd/MM/yy formatting. With a +2 hour raw offset, a stamp at
			// 23:00 in the format's zone is shown as the next day.
			dateTimestamp =  new Date(d.getTime()+TimeZone.getDefault().getRawOffset());
		}
		String currentDate = dateFormat.format(dateTimestamp);

		sender.setText(currentTopicFile.uploader);
		date.setText(currentDate);
		tvName.setText(currentTopicFile.name);
		showIcon (icon, currentTopicFile, iconStatus);
		return fileLayout;
	}
	
	/**
	 * showIcon picks an image or a document icon from isImage. The status icon is a check when the
	 * load agent reports this file processed for the selected topic's id, and a download icon
	 * otherwise. It reads that id, so a topic must be selected. The suppression covers
	 * Resources.getDrawable(int).
	 */
	@SuppressWarnings ("deprecation")
	private void showIcon (ImageView icon, TopicFile topicFile, ImageView iconStatus) {
		if (topicFile.isImage ()) {
			icon.setImageDrawable (context.getResources ().getDrawable (R.drawable.icon_image_inactive));
		} else {
			icon.setImageDrawable (context.getResources ().getDrawable (R.drawable.icon_document_inactive));
		}
		
		if (fileLoadAgent.hasProcessed (selected.getTopic ().id, topicFile)) {
			iconStatus.setImageDrawable (context.getResources ().getDrawable (R.drawable.msg_check));
		} else {
			iconStatus.setImageDrawable (context.getResources ().getDrawable (R.drawable.download_light));
		}
	}
}
