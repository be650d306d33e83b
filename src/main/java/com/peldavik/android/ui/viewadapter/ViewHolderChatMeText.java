/*
 * Caches the container, time, message text and status views of a ChatMe text row for reuse on
 * later binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolderChatMeText {
    public LinearLayout parentLayout;
    public TextView textViewTime;
    public TextView textViewMessage;
    public ImageView imageViewStatus;
}
