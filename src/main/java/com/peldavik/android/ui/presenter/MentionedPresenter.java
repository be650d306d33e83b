/*
 * Declares loading mentions, opening one by room, topic and comment id, setting the active
 * company, receiving SharedPreferences, and destroying the view.
 */
package com.peldavik.android.ui.presenter;

import android.content.SharedPreferences;

public interface MentionedPresenter {
    void setActiveCompanyId(int activeCompanyId);

    void loadMentionedComments();

    void selectMention(int roomId,int topicId,int lastCommentId);

    void destroyView();

    void putSharedPreferencesObject(SharedPreferences sharedPreferences);
}
