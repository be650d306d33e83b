/*
 * Caches a ChatYou picture row's container, circular profile picture, status icon, picture, time
 * and loading ProgressBar for reuse on later binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderChatYouPicture {
    public LinearLayout parentLayout;
    public CircleImageView imageViewProfilePict;
    public ImageView imageViewStatus;
    public ImageView imageViewPicture;
    public TextView textViewTime;
    public ProgressBar progressBar;
}
