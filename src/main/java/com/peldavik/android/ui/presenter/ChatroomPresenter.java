/*
 * Declares what a chat room screen asks of its presenter. It covers selecting or clearing the
 * current room and topic, paging older comments, creating and deleting topics and comments, and
 * posting or resending a comment. It also covers uploading a topic file, listing a topic's links
 * and files, and opening a room from a mention. An Intent and SharedPreferences are passed in
 * through setters.
 */
package com.peldavik.android.ui.presenter;

import android.content.Intent;
import android.content.SharedPreferences;

import us.calnerio.model.CommentCandidate;
import us.calnerio.model.TopicCandidate;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.TopicFileUploadAgent;
import us.calnerio.model.User;

public interface ChatroomPresenter {
    void loadMoreComments(int topicId, int lastCommentId);

    boolean selectRoom(int roomId);

    void selectTopic(int topicId);

    void deselectRoomAndTopic();

    void unfollowRoom(int roomId);

    void removeEventSubscriber();

    void createTopic(TopicCandidate topicCandidate);

    void postComment(CommentCandidate commentCandidate, boolean isResendComment);

    void loadMentionedComments();

    void putIntent(Intent intent);

    void deleteTopic(int topicId);

    void deleteComment(int commentId);

    //load all link in topic
    void loadTopicLinks(int topicId);

    //load all files in topic
    void loadTopicFiles(int topicId);

    void putSharedPreferences(SharedPreferences preferences);

    void uploadFile(TopicFileCandidate fileCandidate, TopicFileUploadAgent agent);

    void loadRoomFromMention(int roomId, int topicId, int mentionId, boolean isFromMention, int commentId);

    User.Selected getSelectedRoomAndInfo();
}
