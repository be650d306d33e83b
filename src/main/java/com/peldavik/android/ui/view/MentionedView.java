/*
 * Lists the calls the mentions presenter makes on its screen: showing mentioned comments, loading
 * and sync indicators, snackbars, opening a comment in its room, and the tab's unread badge.
 */
package com.peldavik.android.ui.view;

import java.util.List;

import us.calnerio.model.Mention;

/**
 * What MentionedPresenterImpl asks of the mentions list.
 */
public interface MentionedView {
    void showListMentionedComments(List<Mention> mentionedComments);

    void showLoadingDialog(String message);

    void hideLoadingDialog();

    void gotoChatRoom(int roomId, int topicId, int commentId);

    void showLoadingSync();

    void hideLoadingSync();

    void showSnackbar(String message);

    void notifyMentionComments();

    void updateBadgeInTab(boolean hasUnreadMentions);
}
