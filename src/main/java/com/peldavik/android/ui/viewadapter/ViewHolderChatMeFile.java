/*
 * Caches the container, time, file name and status views of a ChatMe file row for reuse on later
 * binds.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolderChatMeFile {
    public LinearLayout parentLayout;
    public TextView textViewTime;
    public TextView textViewFileName;
    public ImageView imageViewStatus;
}
