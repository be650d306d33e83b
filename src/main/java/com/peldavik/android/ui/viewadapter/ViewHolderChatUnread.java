/*
 * Holds the single marker view of a chat unread row, so it is looked up only once.
 */
package com.peldavik.android.ui.viewadapter;

import android.view.View;

public class ViewHolderChatUnread {
    public View viewUnread;
}
