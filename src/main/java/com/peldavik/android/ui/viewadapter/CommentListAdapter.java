/*
 * Binds the comments of the currently selected topic to list rows, one row per comment, and reuses
 * inflated rows through a ViewHolder kept as the view tag. getCount and getItem read the topic
 * held by User.Selected and report nothing while a load is marked as in progress, so a reload is
 * bracketed by markDataSetStartedLoading and markDataSetFinishedLoading. getView decides for each
 * comment whether a date separator or an unread separator appears, whether a text bubble or a file
 * bubble shows, and how file previews load. It also sets the side, bubble shape and colours from
 * the sender and from whether the previous comment had the same commenter. A SparseBooleanArray of
 * positions drives the highlight of selected rows; each selection method changes it and then
 * redraws the list.
 */
package com.peldavik.android.ui.viewadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavik.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;
import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import us.calnerio.model.Comment;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.TopicFileLoadAgent;
import us.calnerio.model.User;

//TODO: this class is becoming too complex. Separate it, please.
//TODO: create custom hybrid view components.
public class CommentListAdapter extends BaseAdapter{
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = CommentListAdapter.class.getSimpleName();
    /**
     * Must be an Activity, because getView casts it to reach the layout inflater.
     */
    private final Context context;
    /**
     * Layout id inflated for every new row; it must contain every view id that getView looks up.
     */
    private final int resource;
    /**
     * Source of the current topic and its comments; every count, item and row is read from it on
     * demand rather than copied.
     */
    private final User.Selected selected;
    /**
     * Queried in getView to tell whether an attachment has already been processed for the topic.
     */
    private final TopicFileLoadAgent fileLoadAgent;
    /**
     * timeFormat gives short times such as "3:05 PM"; dateFormat gives the full weekday and date
     * shown on the date separator. Both use the device's default locale.
     */
    private final DateFormat timeFormat,dateFormat;
    /**
     * Holds only true entries; selectView deletes an entry instead of storing false, so size()
     * equals the number of selected positions.
     */
    private SparseBooleanArray selectedItems;
    private ImageLoader imageLoader;
    /**
     * While true, getCount reports 0 and getItem returns null, so the list shows no rows during a
     * reload.
     */
    private boolean dataSetIsLoading;

    public CommentListAdapter(Context context, int resource,
                              User.Selected selected,
                              TopicFileLoadAgent fileLoadAgent){
        this.context = context;
        this.resource = resource;
        this.selected = selected;
        this.fileLoadAgent = fileLoadAgent;
        this.timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        this.dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        this.selectedItems = new SparseBooleanArray();
        imageLoader = new ImageLoader(context);
        dataSetIsLoading = false;
    }

    /**
     * Pair with markDataSetFinishedLoading; until that is called, getCount keeps reporting 0 and
     * the list stays empty.
     */
    public void markDataSetStartedLoading(){
        dataSetIsLoading = true;
    }

    public void markDataSetFinishedLoading(){
        dataSetIsLoading = false;
    }

    @Override
    public int getCount() {
        // Zero when there is no topic or a load is in progress; otherwise the size of the topic's
        // comment list.
        return selected.getTopic() != null && !dataSetIsLoading ?
                selected.getTopic().comments_().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return selected.getTopic() != null && !dataSetIsLoading ?
                selected.getTopic().comments_().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the position and not the comment when comments
        // are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the topic without a null check and relies on getCount having reported this
        // position, which only happens with a non-null topic and no load in progress.
        final Comment currentComment = selected.getTopic().comments_().get(position);
        // The previous comment decides whether this row continues a run by the same commenter; it
        // is null for the first row.
        final Comment prevComment = position > 0 ?
                selected.getTopic().comments_().get(position - 1) : null;
        final ViewHolder holder;

        // A new row is inflated and its subviews are looked up once. Recycled rows reuse the
        // holder from the tag, so the code below must set visibility, text and images explicitly
        // to clear what the previous comment left.
        if(convertView == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();

            holder.position                 = position;
            holder.layoutSeparator          = (RelativeLayout) convertView.findViewById(R.id.layoutSeparator);
            holder.layoutText 				= (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
            holder.layoutImage 				= (RelativeLayout) convertView.findViewById(R.id.relativeLayout2);
            holder.layoutParent             = (RelativeLayout) convertView.findViewById(R.id.rlParent);
            holder.tvDateSeparator          = (TextView) convertView.findViewById(R.id.dateSeparator);
            holder.tvName 					= (TextView) convertView.findViewById(R.id.tvUser);
            holder.tvName2 					= (TextView) convertView.findViewById(R.id.tvUser2);
            holder.tvComment 				= (EmojiconTextView) convertView.findViewById(R.id.tvComment);
            holder.tvTime 					= (TextView) convertView.findViewById(R.id.tvTimeStamp);
            holder.tvTime2 					= (TextView) convertView.findViewById(R.id.tvTimeStamp2);
            holder.ivFile 					= (ImageView) convertView.findViewById(R.id.img);
            holder.tvInfo 					= (TextView) convertView.findViewById(R.id.tvInfo);
            holder.pb 						= (ProgressBar) convertView.findViewById(R.id.progressBar1);
            holder.status 					= (ImageView) convertView.findViewById(R.id.status);
            holder.status2 					= (ImageView) convertView.findViewById(R.id.status2);
            holder.unreadSeparator          = (RelativeLayout) convertView.findViewById(R.id.unreadSeparator);
            holder.parentTime               = (LinearLayout) convertView.findViewById(R.id.parent_time);
            holder.avatar                   = (CircleImageView) convertView.findViewById(R.id.avatar);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // These are the views' own params objects; they are edited in place below and assigned
        // back at the end.
        RelativeLayout.LayoutParams txtLayoutParams = (RelativeLayout.LayoutParams)holder.layoutText.getLayoutParams();
        RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams)holder.layoutImage.getLayoutParams();

        String commenter = currentComment.commenter;
        String message = currentComment.getMessage();
        // Shifts the posted time by the default zone's raw offset before formatting; the raw
        // offset leaves out daylight saving.
        Date dateTimestamp = new Date(currentComment.getPostedTime().getTime()
                + TimeZone.getDefault().getRawOffset());
        String timestamp = timeFormat.format(dateTimestamp);
        boolean isFromCurrentUser = currentComment.isSentByCurrentUser;

        //Trim overly long formatted timestamps
        if(timestamp.length() > 14){
            // Keeps the six characters at indices 10 to 15 of the formatted text; short results
            // such as "3:05 PM" (7 characters) pass through unchanged.
            timestamp = timestamp.substring(10, 16);
        }

        // Stays false when there is no topic, so the date separator is then hidden.
        boolean shouldShowDateSeparator = false;
        if(selected.getTopic() != null){
            // Get date only from comment, time is ignored
            Date commentTime = currentComment.getPostedTime();
            Calendar commentCalendar = Calendar.getInstance();
            commentCalendar.setTime(new Date(commentTime.getTime()
                    + TimeZone.getDefault().getRawOffset()));
            // Zeroing hour, minute, second and millisecond turns, for example, 14:37:12.500 into
            // 00:00:00.000 of the same day, the start of that date.
            commentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            commentCalendar.set(Calendar.MINUTE, 0);
            commentCalendar.set(Calendar.SECOND, 0);
            commentCalendar.set(Calendar.MILLISECOND, 0);
            Date commentDate = commentCalendar.getTime();

            //Check if this is the first comment of this date
            Comment firstCommentOnDate = selected.getTopic().getFirstCommentSince(commentDate,
                    TimeZone.getDefault());
            // The separator shows only when the topic's first comment since the start of the date
            // is this comment, so each day gets a single separator above its first comment.
            if(firstCommentOnDate != null && firstCommentOnDate.equals(currentComment)){
                shouldShowDateSeparator = true;
            }

            //Check if this is unread comment
            if (selected.getTopic().getFirstUnreadComment() != null) {
                // Matched by id, not equals. The marker shows on the row whose comment carries the
                // first unread id, and every other row hides it explicitly because rows are
                // recycled.
                if(selected.getTopic().getFirstUnreadComment().getId() == currentComment.getId()){
                    holder.unreadSeparator.setVisibility(View.VISIBLE);
                }else{
                    holder.unreadSeparator.setVisibility(View.GONE);
                }
            }else{
                holder.unreadSeparator.setVisibility(View.GONE);
            }
        }

        if(shouldShowDateSeparator){
            // Applies the same raw-offset shift as the day computed above, so the separator text
            // names that day.
            Date d = new Date(currentComment.getPostedTime().getTime()
                    + TimeZone.getDefault().getRawOffset());
            holder.layoutSeparator.setVisibility(View.VISIBLE);
            holder.tvDateSeparator.setVisibility(View.VISIBLE);
            holder.tvDateSeparator.setText(dateFormat.format(d));
        }else{
            holder.layoutSeparator.setVisibility(View.GONE);
            holder.tvDateSeparator.setVisibility(View.GONE);
        }

        holder.tvName.setText(commenter);
        holder.tvName2.setText(commenter);
        // Messages that contain the slideshow link show a fixed notice instead of their raw text.
        holder.tvComment.setText(message.contains("www.slideshare.net/slideshow") ? "[embedded slide]\nThis message contain slideshare content.\nFor best view, open from peldavik web apps." : message);

        holder.tvTime.setText(timestamp);
        holder.tvTime2.setText(timestamp);
        // Plain comments show the text bubble. Attachments and comments with a mimeType attribute
        // show the file bubble. layoutParent is made visible in both cases.
        if(!currentComment.isAttachment() && !currentComment.hasAttribute("mimeType")){
            holder.layoutText.setVisibility(View.VISIBLE);
            holder.layoutImage.setVisibility(View.GONE);
            holder.layoutParent.setVisibility(View.VISIBLE);
        }else{
            holder.layoutText.setVisibility(View.GONE);
            holder.layoutImage.setVisibility(View.VISIBLE);
            holder.layoutParent.setVisibility(View.VISIBLE);
        }

        // Comments that carry a mimeType attribute are previewed from the local file named by
        // their filePath attribute.
        if(currentComment.hasAttribute("mimeType")){
            File file = new File(currentComment.getAttribute("filePath"));

            // Clears any image a recycled row still shows before an icon or preview is chosen.
            holder.ivFile.setImageResource(0);
            holder.ivFile.setImageBitmap(null);
            // The mimeType is matched by substring, testing audio, then image, then video;
            // anything else gets the document icon. For example, "image/png" takes the image
            // branch.
            if(currentComment.getAttribute("mimeType").contains("audio")){
                holder.ivFile.setImageResource(R.drawable.icon_audio_default);
            }else if(currentComment.getAttribute("mimeType").contains("image")){
                // An image preview loads only while the file exists; otherwise the image view
                // stays cleared and tvInfo keeps its previous text.
                if(file.exists()){
                    imageLoader.displayImage(
                            file.getAbsolutePath(),
                            holder.ivFile,
                            null);
                    holder.tvInfo.setText("uploading...");
                }
            }else if(currentComment.getAttribute("mimeType").contains("video")){
                holder.ivFile.setImageResource(R.drawable.icon_video_default);
            }else{
                holder.ivFile.setImageResource(R.drawable.icon_document_default);
            }

            //That means current comment is pending (uploading)
            if(currentComment.hasTag("fileCandidate")){
                //Set view so TopicFileCandidate can direct the loading event to
                //those views
                ((TopicFileCandidate)currentComment.getTag("fileCandidate")).putTag("progressBar", holder.pb);
                ((TopicFileCandidate)currentComment.getTag("fileCandidate")).putTag("textInfo", holder.tvInfo);
                //TODO:Give thumbnail?
            }
        }

        // Attachment rows hand their progress bar, image view and info text to the matching
        // TopicFile through tags, so load updates reach the row that currently shows it.
        if(currentComment.isAttachment() && selected.getTopic() != null){
            TopicFile currentTopicFile = selected.getTopic()
                    .getTopicFileFromAttachment(currentComment);

            if(currentTopicFile != null){
                currentTopicFile.putTag("progressBar", holder.pb);
                currentTopicFile.putTag("image", holder.ivFile);
                currentTopicFile.putTag("info", holder.tvInfo);
                // The bar keeps the file it shows, so a recycled row draws no other file's load.
                holder.pb.setTag(currentTopicFile);
                // Content shows only when the load agent has processed the file for this topic and
                // the topic reports it as loaded; otherwise a placeholder offers a download.
                if(fileLoadAgent.hasProcessed(selected.getTopic().id, currentTopicFile)
                        && selected.getTopic().hasLoaded(currentTopicFile)){
                    holder.tvInfo.setVisibility(View.INVISIBLE);
                    holder.pb.setVisibility(View.INVISIBLE);

                    if(currentTopicFile.isImage()){
                        File file = currentTopicFile.getContent();
                        if(file != null){
                            imageLoader.displayImage(file.getAbsolutePath(), holder.ivFile, currentTopicFile);
                        }
                        holder.tvInfo.setVisibility(View.INVISIBLE);
                    }else if(currentTopicFile.isAudio()){
                        // Clearing both the resource and the bitmap before setting the icon drops
                        // any preview a recycled row still holds.
                        holder.ivFile.setImageResource(0);
                        holder.ivFile.setImageBitmap(null);
                        holder.ivFile.setImageResource(R.drawable.icon_audio_default);
                        holder.tvInfo.setText(currentTopicFile.name);
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    }else if(currentTopicFile.isVideo()){
                        holder.ivFile.setImageResource(0);
                        holder.ivFile.setImageBitmap(null);
                        holder.ivFile.setImageResource(R.drawable.icon_video_default);
                        holder.tvInfo.setText(currentTopicFile.name);
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    }else{
                        holder.ivFile.setImageResource(0);
                        holder.ivFile.setImageBitmap(null);
                        holder.ivFile.setImageResource(R.drawable.icon_document_default);
                        holder.tvInfo.setText(currentTopicFile.name);
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    }
                }else{
                    // File not yet available: the progress bar is hidden. An image gets the image
                    // icon with a download hint, and any other type gets the document icon with
                    // its name.
                    holder.ivFile.setImageBitmap(null);
                    holder.ivFile.destroyDrawingCache();
                    holder.pb.setVisibility(View.INVISIBLE);

                    if(currentTopicFile.isImage()){
                        holder.ivFile.setImageResource(R.drawable.icon_image_default);
                        holder.tvInfo.setText("Press to download");
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    }else{
                        holder.ivFile.setImageResource(R.drawable.icon_document_default);
                        holder.tvInfo.setText(currentTopicFile.name);
                        holder.tvInfo.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Status icons are cleared first so a recycled row does not keep a stale icon.
        holder.status.setImageResource(0);
        holder.status2.setImageResource(0);
        // Own comments sit on the right without an avatar; in addRule, RelativeLayout.TRUE sets a
        // rule and 0 removes it. Each side removes the other's rules, which a recycled row keeps.
        if(isFromCurrentUser){
            holder.avatar.setVisibility(View.GONE);
            imgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            imgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            imgLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            txtLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            holder.layoutText.setBackgroundResource(R.drawable.buble_me_tip);
            holder.layoutImage.setBackgroundResource(R.drawable.buble_me_tip);
            // Margins are left, top, right, bottom in pixels; 100 on the left keeps own bubbles
            // away from the left edge.
            imgLayoutParams.setMargins(100, 0, 0, 0);
            txtLayoutParams.setMargins(100, 0, 0, 0);
            // A run of comments by the same commenter, compared ignoring case, uses the tailless
            // bubble and adds a 16 pixel right margin instead of showing the tip bubble.
            if(prevComment != null
                    && prevComment.commenter.equalsIgnoreCase(currentComment.commenter)){
                holder.layoutText.setBackgroundResource(R.drawable.buble_me);
                holder.layoutImage.setBackgroundResource(R.drawable.buble_me);
                imgLayoutParams.setMargins(100, 0, 16, 0);
                txtLayoutParams.setMargins(100, 0, 16, 0);
            }

            String upperInfo = "Me";
            // The first matching state wins: posted shows a single check, sent shows a clock and
            // received shows a double check. If none matches, both icons stay cleared.
            if(currentComment.isPosted()){
                holder.status.setImageResource(R.drawable.icon_check_single);
                holder.status2.setImageResource(R.drawable.icon_check_single);
            }else if(currentComment.isSent()){
                holder.status.setImageResource(R.drawable.icon_clock);
                holder.status2.setImageResource(R.drawable.icon_clock);
            }else if(currentComment.isReceived()){
                holder.status.setImageResource(R.drawable.icon_check_double);
                holder.status2.setImageResource(R.drawable.icon_check_double);
            }

            // The name is set to "Me" but is hidden for own comments.
            holder.tvName.setText(upperInfo);
            holder.tvName2.setText(upperInfo);
            holder.tvName.setVisibility(View.GONE);
            holder.tvName2.setVisibility(View.GONE);
            holder.tvComment.setTextColor(context.getResources().getColor(R.color.text_message));
            holder.tvName.setTextColor(context.getResources().getColor(R.color.text_message));
            holder.tvName2.setTextColor(context.getResources().getColor(R.color.text_message));
            holder.tvTime.setTextColor(context.getResources().getColor(R.color.text_message));
            holder.tvTime2.setTextColor(context.getResources().getColor(R.color.text_message));

            holder.status.setVisibility(View.VISIBLE);
            holder.status2.setVisibility(View.VISIBLE);
        }else{
            // Other commenters get the avatar and a bubble placed to the right of it. The
            // commenter matching the literal here, ignoring case, differs only in its bubble
            // drawables.
            imgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            if(!currentComment.commenter.equalsIgnoreCase("quin")){
                holder.avatar.setVisibility(View.VISIBLE);
                holder.layoutText.setBackgroundResource(R.drawable.buble_you_tip);
                holder.layoutImage.setBackgroundResource(R.drawable.buble_you_tip);
                imgLayoutParams.setMargins(0, 0, 32, 0);
                txtLayoutParams.setMargins(0, 0, 32, 0);
                imgLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
                txtLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            }
            else{
                holder.avatar.setVisibility(View.VISIBLE);
                holder.layoutText.setBackgroundResource(R.drawable.buble_quin_tip);
                holder.layoutImage.setBackgroundResource(R.drawable.buble_quin_tip);
                imgLayoutParams.setMargins(0, 0, 32, 0);
                txtLayoutParams.setMargins(0, 0, 32, 0);
                imgLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
                txtLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            }

            holder.tvName.setVisibility(View.VISIBLE);
            holder.tvName2.setVisibility(View.VISIBLE);
            // Colours are set on every row because a recycled row may still carry the own-comment
            // colours.
            holder.tvComment.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.tvName.setTextColor(Color.parseColor("#00796b"));
            holder.tvName2.setTextColor(Color.parseColor("#00796b"));
            holder.tvTime.setTextColor(Color.parseColor("#2e2e2e"));
            holder.tvTime2.setTextColor(Color.parseColor("#2e2e2e"));

            holder.status.setVisibility(View.GONE);
            holder.status2.setVisibility(View.GONE);

            // The avatar URL comes from the comment's avatar attribute; the default avatar shows
            // while loading and on failure.
            Picasso.with(context).load(currentComment.getAttribute("avatar")).placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default).into(holder.avatar);

            // Consecutive comments by the same commenter hide the name and make the avatar
            // INVISIBLE rather than GONE. Its space is kept, so the bubble stays aligned with the
            // first bubble of the run. Margins become 16 on the left and 32 on the right.
            if(prevComment != null
                    && prevComment.commenter.equalsIgnoreCase(currentComment.commenter)){
                if(!currentComment.commenter.equalsIgnoreCase("quin")) {
                    holder.avatar.setVisibility(View.INVISIBLE);
                    holder.tvName.setVisibility(View.GONE);
                    holder.tvName2.setVisibility(View.GONE);
                    holder.layoutText.setBackgroundResource(R.drawable.buble_you);
                    holder.layoutImage.setBackgroundResource(R.drawable.buble_you);
                    imgLayoutParams.setMargins(16, 0, 32, 0);
                    txtLayoutParams.setMargins(16, 0, 32, 0);
                }else{
                    holder.avatar.setVisibility(View.INVISIBLE);
                    holder.tvName.setVisibility(View.GONE);
                    holder.tvName2.setVisibility(View.GONE);
                    holder.layoutText.setBackgroundResource(R.drawable.buble_quin);
                    holder.layoutImage.setBackgroundResource(R.drawable.buble_quin);
                    imgLayoutParams.setMargins(16, 0, 32, 0);
                    txtLayoutParams.setMargins(16, 0, 32, 0);
                }
            }
        }
        // The highlight follows the entry at position + 1 in selectedItems; any other row is reset
        // to transparent, so recycled rows drop an earlier highlight.
        if (selectedItems.get(position+1))
        {holder.layoutParent.setBackgroundColor(ContextCompat.getColor(context, R.color.green_peldavik_2));}
        else
        {holder.layoutParent.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));}


        // The views end up with txtLayoutParams and imgLayoutParams, which carry the rules and
        // margins set above; the WRAP_CONTENT params are replaced at once.
        holder.layoutText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        holder.layoutImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        holder.layoutText.setLayoutParams(txtLayoutParams);
        holder.layoutImage.setLayoutParams(imgLayoutParams);

        return convertView;
    }

    /**
     * Defers to BaseAdapter, which treats every row as enabled.
     */
    @Override
    public boolean isEnabled(int position) {

        return super.isEnabled(position);
    }
    /**
     * Flips the stored state; an absent entry reads as false, so the first toggle selects the
     * position.
     */
    public void toggleSelection(int position) {
        selectView(position, !selectedItems.get(position));
    }

    /**
     * True stores the position and false removes it; either way the list redraws so the highlights
     * update.
     */
    public void selectView(int position, boolean value) { if (value){selectedItems.put(position, value);}
    else{selectedItems.delete(position);}
        notifyDataSetChanged();
    }
    public int getSelectedCount() {
        return selectedItems.size();
    }
    /**
     * Returns the live array, not a copy; after removeSelection the returned array no longer
     * tracks the adapter's selection.
     */
    public SparseBooleanArray getSelectedIds() {
        return selectedItems;
    }
    /**
     * Replaces the array instead of clearing it, then redraws so every row loses its highlight.
     */
    public void removeSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Caches a row's subviews after one lookup; position records the position the row was first
     * inflated for and is not updated when the row is reused.
     */
    static class ViewHolder{
        RelativeLayout layoutSeparator;
        RelativeLayout layoutText;
        RelativeLayout layoutImage;
        RelativeLayout layoutParent;
        RelativeLayout unreadSeparator;
        TextView tvDateSeparator;
        TextView tvName;
        TextView tvName2;
        EmojiconTextView tvComment;
        TextView tvTime;
        TextView tvTime2;
        ImageView ivFile;
        TextView tvInfo;
        ProgressBar pb;
        ImageView status;
        ImageView status2;
        int position;
        LinearLayout parentTime;
        CircleImageView avatar;

    }
}
