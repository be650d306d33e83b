/*
 * Caches a ChatYou text row's container, circular profile picture, time, message text and status
 * icon for reuse on later binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderChatYouText {
    public LinearLayout parentLayout;
    public CircleImageView imageViewProfilePict;
    public TextView textViewTime;
    public TextView textViewMessage;
    public ImageView imageViewStatus;
}
