/*
 * Lists the calls the chat room presenter makes on its screen: building the room from the user's
 * selection, refreshing the comment and topic lists, switching several separate progress
 * indicators, and showing download and upload state for topic files. The boolean getters and
 * getCommentListCount let the presenter read the screen's state.
 */
package com.peldavik.android.ui.view;

import android.graphics.drawable.Drawable;

import us.calnerio.model.Mention;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.User;

/**
 * What ChatroomPresenterImpl asks of the chat room.
 */
public interface ChatroomView {
    void putUserSelectedObject(User.Selected selected);

    void setupChatroom(User.Selected selected);

    void updateCommentList();

    void updateTopicList();

    void showToast(String message);

    void commentListStartedLoading();

    void commentListFinishedLoading();

    void showProgressBarOnTop();

    void hideProgressBarOnTop();

    void showProgressBarOnTopic();

    void hideProgressBarOnTopic();

    void showProgressDialog(String text);

    void hideProgressDialog();

    /**
     * Reports whether the dialog from showProgressDialog is currently up.
     */
    boolean getShowingProgressDialogStatus();

    void showLoadMoreView();

    void hideLoadMoreView();

    void showInnerNotification(Mention mention);

    void showRedDottedHamburgerMenu();

    void showNormalHamburgerMenu();

    void setCommentBoxText(String text);

    void scrollToSpecificPosition(int position);

    void setBackgroundDrawableSupportActionBar(Drawable background);

    void setClickableLoadMoreView(boolean value);

    void finishActivity();

    boolean getFinishingActivityStatus();

    void setActionbarSubtitleText(String text);

    /**
     * Downloads are reported per TopicFile through failed, progress and succeeded calls. Uploads
     * are keyed by TopicFileCandidate and have only progress and success calls here.
     */
    void showFailedTopicFileLoad(TopicFile topicFile);

    void showProgressedTopicFileLoad(TopicFile topicFile, int percentage);

    void showSucceededTopicFileLoad(TopicFile topicFile);

    void showProgressedTopicFileUpload(TopicFileCandidate candidate, int percentage);

    void showSucceededTopicFileUpload(TopicFileCandidate candidate);

    int getCommentListCount();
}
