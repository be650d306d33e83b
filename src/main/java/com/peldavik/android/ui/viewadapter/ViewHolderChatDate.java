/*
 * Holds the date label of a chat date row, so the label is looked up only once.
 */
package com.peldavik.android.ui.viewadapter;

import android.widget.TextView;

public class ViewHolderChatDate{
    public TextView textViewDate;
}
