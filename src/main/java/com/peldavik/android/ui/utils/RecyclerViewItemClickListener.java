package com.peldavik.android.ui.utils;

/**
 * Type of the click-listener field the room, mention and company adapters hold; nothing sets or
 * calls it.
 */
public interface RecyclerViewItemClickListener {
}
