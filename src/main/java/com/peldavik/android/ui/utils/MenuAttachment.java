/*
 * Shows a title-less dialog whose only content is a horizontal LinearLayout. Callers add items
 * with addItemMenu and set a listener before showing it. A click on an item dismisses the dialog
 * and then reports the id that was given for that item.
 */
package com.peldavik.android.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The attachment panel: a row of items, each an icon over a title; tapping one closes the panel
 * and hands the item's id to the listener.
 */
public class MenuAttachment extends Dialog {

    public interface onMenuAttachmentClickedListener {
        void onItemAttachmentClicked(int idClicked);
    }

    private final LinearLayout items;
    /**
     * Read only at click time, so it can be set after the items are added. If it is null, a click
     * still closes the panel.
     */
    private onMenuAttachmentClickedListener listener;

    public MenuAttachment(Context context) {
        super(context);
        // This must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        items = new LinearLayout(context);
        // These padding values are raw pixels, not density-independent units.
        items.setPadding(16, 16, 16, 16);
        setContentView(items);
    }

    public void setOnMenuClickedListener(onMenuAttachmentClickedListener listener) {
        this.listener = listener;
    }

    public void addItemMenu(final int id, String title, int iconResId) {
        TextView item = new TextView(getContext());
        item.setText(title);
        item.setGravity(Gravity.CENTER);
        item.setPadding(16, 16, 16, 16);
        item.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the panel closes whether or
                // not a listener is set.
                dismiss();
                if (listener != null) {
                    listener.onItemAttachmentClicked(id);
                }
            }
        });
        // Width 0 with weight 1 gives every item an equal share of the row; with four items each
        // takes a quarter.
        items.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
