/*
 * Caches a ChatYou file row's container, circular profile picture, time, file name and status icon
 * for reuse on later binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderChatYouFile {
    public LinearLayout parentLayout;
    public CircleImageView imageViewProfilePict;
    public TextView textViewTime;
    public TextView textViewFileName;
    public ImageView imageViewStatus;
}
