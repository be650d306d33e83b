/*
 * Caches the container, status icon, picture, time and loading ProgressBar of a ChatMe picture row
 * for reuse on later binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolderChatMePicture {
    public LinearLayout parentLayout;
    public ImageView imageViewStatus;
    public ImageView imageViewPicture;
    public TextView textViewTime;
    public ProgressBar progressBar;
}
