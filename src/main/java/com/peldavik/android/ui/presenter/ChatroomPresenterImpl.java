/*
 * Connects a chatroom screen to the signed-in user's model: view commands are passed straight to
 * the User, and results arrive back as events on the application's event publisher, where
 * anonymous subscribers turn them into view updates. Every handler reads the same captured
 * selection object and shared fields: load counters, draft text and image taken from the launching
 * intent, mention data and a first-notification flag. Subscribers are registered in the
 * constructor and kept in a list, so removeEventSubscriber must be called when the screen goes
 * away. putIntent and loadRoomFromMention only have an effect if they run before the topic-loading
 * events that read their values.
 */
package com.peldavik.android.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.ChatroomView;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.Comment;
import us.calnerio.model.CommentCandidate;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Mention;
import us.calnerio.model.Topic;
import us.calnerio.model.TopicCandidate;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.TopicFileLoadAgent;
import us.calnerio.model.TopicFileUploadAgent;
import us.calnerio.model.User;
import us.calnerio.model.event.active.CommentDeletionFailed;
import us.calnerio.model.event.active.CommentDeletionSuceeded;
import us.calnerio.model.event.active.CommentPostingFailed;
import us.calnerio.model.event.active.CommentPostingReceived;
import us.calnerio.model.event.active.TopicCreationFailed;
import us.calnerio.model.event.active.TopicCreationSucceeded;
import us.calnerio.model.event.active.TopicFileLoadFailed;
import us.calnerio.model.event.active.TopicFileLoadProgressed;
import us.calnerio.model.event.active.TopicFileLoadSucceeded;
import us.calnerio.model.event.active.TopicFileUploadProgressed;
import us.calnerio.model.event.active.TopicFileUploadRequested;
import us.calnerio.model.event.active.TopicFileUploadSucceeded;
import us.calnerio.model.event.active.TopicLoadMoreCommentsRequested;
import us.calnerio.model.event.active.TopicLoadMoreCommentsSucceeded;
import us.calnerio.model.event.active.TopicLoadingFailed;
import us.calnerio.model.event.active.TopicLoadingRequested;
import us.calnerio.model.event.active.TopicLoadingSucceeded;
import us.calnerio.model.event.active.TopicMarkingAsReadSucceeded;
import us.calnerio.model.event.active.UserMentionLoadFailed;
import us.calnerio.model.event.active.UserMentionLoadRequested;
import us.calnerio.model.event.active.UserMentionLoadSuceeded;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;
import us.calnerio.model.event.passive.CommentDeleted;
import us.calnerio.model.event.passive.CommentPosted;
import us.calnerio.model.event.passive.CommentPostingSucceeded;
import us.calnerio.model.event.passive.RoomLeft;
import us.calnerio.model.event.passive.TopicAdded;
import us.calnerio.model.event.passive.TopicDeleted;
import us.calnerio.model.event.passive.TopicMarkedAsRead;
import us.calnerio.model.event.passive.UserBeingCalled;

public class ChatroomPresenterImpl implements ChatroomPresenter {
    private ChatroomView chatroomView;
    private PeldavikApplication app;
    private User user;
    /**
     * Taken once from the user in the constructor; every event handler reads room and topic
     * through this same object rather than asking the user again.
     */
    private User.Selected selected;
    private Context context;
    private SharedPreferences sharedPreferences;
    private final String TAG = "ChatroomPresenterImpl";
    /**
     * loadingCount is set to 2 when a topic load is requested and counts down on each success or
     * failure; counter is reset to 0 on each request and counts successes.
     */
    private int loadingCount,counter;
    private int startingTopicId = STARTING_TOPIC_ID_SENTINEL_VALUE;
    private static final int STARTING_TOPIC_ID_SENTINEL_VALUE = -1;
    /**
     * Filled from intent extras by putIntent; each is cleared after its first use in the
     * topic-loaded handler, so a draft is applied only once.
     */
    private String textToShare = "",imageToShare = "";
    /**
     * True until the first mention-load success, so the inner notification is skipped for that
     * first result only.
     */
    private boolean isInitialNotif = true;
    /**
     * Assigned only in loadRoomFromMention; until then roomId keeps 0, which the RoomLeft handler
     * compares against.
     */
    private int roomId,topicId,mentionId,commentId;
    /**
     * Chooses where the comment list scrolls after a topic loads: the mentioned comment when true,
     * the first unread comment otherwise.
     */
    private boolean isFromMention;


    /**
     * Registers all event subscribers during construction, so events can arrive as soon as the
     * object exists.
     */
    public ChatroomPresenterImpl(PeldavikApplication app, ChatroomView chatroomView, Context context){
        this.app = app;
        // The app must already have a signed-in user, because getSelected is called on it on the
        // next line.
        this.user = app.getSignedInUser();
        this.selected = user.getSelected();
        this.chatroomView = chatroomView;
        this.context = context;
        // The subscribers list is declared at the bottom of the class, but field initializers run
        // before this constructor body, so it already exists here.
        setupEventSubscribers();
    }

    /**
     * Stores the mention context for later event handlers, then tells the user model to select the
     * room and topic; the selection result comes back later through the event subscribers.
     */
    @Override
    public void loadRoomFromMention(int roomId, int topicId, int mentionId, boolean isFromMention, int commentId) {
        this.roomId = roomId;
        this.topicId = topicId;
        this.mentionId = mentionId;
        this.isFromMention = isFromMention;
        this.commentId = commentId;

        user.selectRoomFromMention(mentionId, roomId, topicId);
        user.setMentionId(mentionId);
    }

    @Override
    public void putSharedPreferences(SharedPreferences sharedPreferences){
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * getStringExtra returns null when an extra is absent, so both draft fields may become null;
     * the topic-loaded handler checks for null and for empty before using them.
     */
    @Override
    public void putIntent(Intent intent){
        this.textToShare = intent.getStringExtra("textToShare");
        this.imageToShare = intent.getStringExtra("imageToShare");
    }

    /**
     * Unregisters every subscriber this presenter added and then empties the list, so a second
     * call unregisters nothing.
     */
    @Override
    public void removeEventSubscriber() {
        EventPublisher eventPublisher = app.getEventPublisher();
        // The copy-on-write list iterates over a snapshot, so a subscriber added during this loop
        // would not be unregistered here.
        for (EventSubscriber<?> subscriber : subscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
        subscribers.clear();
    }

    /**
     * Asks the user again instead of returning the field captured at construction.
     */
    @Override
    public User.Selected getSelectedRoomAndInfo() {
        return user.getSelected();
    }

    @Override
    public boolean selectRoom(int roomId) {
        return user.selectRoom(roomId);
    }

    @Override
    public void uploadFile(TopicFileCandidate candidate, TopicFileUploadAgent agent) {
        user.uploadFile(candidate, agent);
    }

    @Override
    public void deselectRoomAndTopic() {
        user.deselectRoomAndTopic();
    }

    @Override
    public void loadTopicFiles(int topicId) {
        user.loadTopicFiles(topicId);
    }

    @Override
    public void loadTopicLinks(int topicId) {
        user.loadTopicLinks(topicId);
    }

    @Override
    public void selectTopic(int topicId) {
        user.selectTopic(topicId);
    }

    @Override
    public void loadMoreComments(int topicId, int lastCommentId) {
        user.loadMoreComments(topicId, lastCommentId);
    }

    @Override
    public void postComment(CommentCandidate candidate, boolean isResendComment) {
        user.postComment(candidate, isResendComment);
    }

    @Override
    public void loadMentionedComments() {
        user.loadMentionedComments();
    }

    @Override
    public void unfollowRoom(int roomId) {
        user.unfollowRoom(roomId);
    }

    @Override
    public void createTopic(TopicCandidate candidate) {
        user.createTopic(candidate);
    }

    @Override
    public void deleteTopic(int topicId) {
        user.deleteTopic(topicId);
    }

    @Override
    public void deleteComment(int commentId) {
        user.deleteComment(commentId);
    }

    /**
     * Each subscriber handles one event type; the ones that request something (loading, posting,
     * deleting, uploading) come in requested, succeeded and failed forms, and the handlers share
     * the counters and flags declared above.
     */
    public void setupEventSubscribers(){
        addEventSubscriber(new EventSubscriber<UserRoomLoadSucceeded>(){
            @Override
            public void handleEvent(UserRoomLoadSucceeded event) {
                Log.d(TAG, event.toString());
                // The view gets the selection object first, then builds the chatroom from it.
                chatroomView.putUserSelectedObject(selected);
                chatroomView.setupChatroom(selected);
            }
        });

        addEventSubscriber(new EventSubscriber<UserBeingCalled>() {
            @Override
            public void handleEvent(UserBeingCalled event) {
                Log.d(TAG, event.toString());
                chatroomView.updateTopicList();
            }
        });

        addEventSubscriber(new EventSubscriber<RoomLeft>() {
            @Override
            public void handleEvent(RoomLeft event) {
                Log.d(TAG, event.toString());
                // Closes the screen only when the room that was left is the one set by
                // loadRoomFromMention.
                if (roomId == event.roomId){
                    chatroomView.finishActivity();
                }
            }
        });

        addEventSubscriber(new EventSubscriber<TopicAdded>() {
            @Override
            public void handleEvent(TopicAdded event) {
                Log.d(TAG, event.toString());
                chatroomView.updateTopicList();
            }
        });

        addEventSubscriber(new EventSubscriber<TopicDeleted>() {
            @Override
            public void handleEvent(TopicDeleted event) {
                Log.d(TAG, event.toString());
                chatroomView.updateTopicList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override
            public void handleEvent(CommentPosted event) {
                Log.d(TAG, event.toString());
                chatroomView.updateTopicList();

                // The topic list is refreshed for any new comment, but the comment list only when
                // the comment belongs to the topic now shown.
                if (selected.getTopic() != null) {
                    if (event.commentTopicId == selected.getTopic().id) {
                        chatroomView.updateCommentList();
                    }
                }
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPostingReceived>() {
            @Override
            public void handleEvent(CommentPostingReceived event) {
                Log.d(TAG, event.toString());
                chatroomView.updateCommentList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPostingSucceeded>() {
            @Override
            public void handleEvent(CommentPostingSucceeded event) {
                Log.d(TAG, "succeeded posting comment");
                Log.d(TAG, event.toString());
                chatroomView.updateCommentList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPostingFailed>() {
            @Override
            public void handleEvent(CommentPostingFailed event) {
                Log.d(TAG, event.toString());
                chatroomView.updateCommentList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentDeleted>() {
            @Override
            public void handleEvent(CommentDeleted event) {
                Log.d(TAG, event.toString());
                chatroomView.updateCommentList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentDeletionSuceeded>() {
            @Override
            public void handleEvent(CommentDeletionSuceeded event) {
                Log.d(TAG, event.toString());
                chatroomView.updateCommentList();
            }
        });

        addEventSubscriber(new EventSubscriber<CommentDeletionFailed>() {
            @Override
            public void handleEvent(CommentDeletionFailed event) {
                Log.d(TAG, event.toString());
                chatroomView.showToast("Comment deletion failed!");
            }
        });

        // Starts the two-part loading indicator and marks which topic is selected, but only when a
        // topic is selected and the activity is not finishing.
        addEventSubscriber(new EventSubscriber<TopicLoadingRequested>() {
            @Override
            public void handleEvent(TopicLoadingRequested event) {
                Log.d(TAG, event.toString());
                int topicId = event.topicId;
                // counter is reset on every request, even when the guarded block below is skipped.
                counter = 0;

                if (selected.getTopic() != null && !chatroomView.getFinishingActivityStatus()) {
                    app.setCurrentTopicId(selected.getTopic().id);

                    // Two completions are expected for the top progress bar; the success and
                    // failure handlers each take one off, and the bar is hidden when it reaches 0.
                    loadingCount = 2;

                    // show progress bar:
                    chatroomView.showProgressBarOnTop();

                    // Every topic in the room is tagged "false" first so exactly one topic, the
                    // selected one, ends with the "true" tag.
                    for (Topic topic : selected.getRoom().topics_()) {
                        topic.putTag("isSelected", "false");
                    }
                    selected.getTopic().putTag("isSelected", "true");

                    chatroomView.commentListStartedLoading();
                    chatroomView.updateTopicList();
                }
            }
        });

        addEventSubscriber(new EventSubscriber<TopicLoadingSucceeded>() {
            @Override
            public void handleEvent(TopicLoadingSucceeded event) {
                Log.d(TAG, event.toString());
                Log.d(TAG, "succeeded loading topics");

                // set teal title bar:
                chatroomView.setBackgroundDrawableSupportActionBar(new ColorDrawable(Color.parseColor("#009688")));

                // Updates the menu icon from the selected room's unread count on every successful
                // load.
                refreshIcDrawer();

                counter++;

                // The topic progress bar is hidden only on the second success after a request; for
                // example a request sets counter to 0, the first success makes it 1 and the second
                // makes it 2.
                if (counter == 2) {
                    chatroomView.hideProgressBarOnTopic();
                }

                // put draft message
                if (textToShare != null && !textToShare.isEmpty()) {
                    // The shared text is put into the comment box once and then cleared, so later
                    // loads of the same screen do not insert it again.
                    chatroomView.setCommentBoxText(textToShare);
                    textToShare = "";
                }

                //put draft image upload
                if (imageToShare != null && !imageToShare.isEmpty() && selected.getTopic() != null) {
                    Uri uri = Uri.parse(imageToShare);
                    // Cleared before the path is resolved, so an image whose path cannot be
                    // resolved is not tried again on the next load.
                    imageToShare = "";

                    // FileUtils.getPath turns the content URI into a file path; a null result
                    // means no upload is started.
                    String filePathToUpload = FileUtils.getPath(context, uri);

                    if (filePathToUpload != null) {
                        File toUpload = new File(filePathToUpload);

                        TopicFileUploadAgent uploadAgent = app.getTopicFileUploadAgent();

                        // The candidate is addressed by the selected room and topic ids, with a
                        // random UUID string as its last argument.
                        TopicFileCandidate tfc = new TopicFileCandidate(
                                selected.getRoom().id,
                                selected.getTopic().id,
                                toUpload,
                                UUID.randomUUID().toString()
                        );
                        user.uploadFile(tfc, uploadAgent);
                    }
                }

                if (selected.getTopic() != null) {
                    TopicFileLoadAgent loadAgent = app.getTopicFileLoadAgent();

                    List<Comment> cms = selected.getTopic().comments_();
                    // The scan holds the lock on the comment list; a
                    // ConcurrentModificationException is still caught below, and it only ends the
                    // scan.
                    synchronized (cms) {
                        try {
                            for (Comment c : cms) {

                                if (c.isAttachment()) {
                                    TopicFile tf = selected.getTopic().getTopicFileFromAttachment(c);
                                    if (tf == null) {
                                        // Scanning stops at the first attachment comment that has
                                        // no matching topic file, so later comments are not
                                        // checked during this load.
                                        break;
                                    }

                                    // A file is loaded only when the load agent has processed it
                                    // for this topic and the topic has not loaded it yet, so a
                                    // repeated success event does not load it twice.
                                    if (loadAgent.hasProcessed(selected.getTopic().id, tf) && !selected.getTopic().hasLoaded(tf)){
                                        selected.getTopic().loadFile(tf, loadAgent);
                                    }
                                }
                            }
                        } catch (ConcurrentModificationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Counts down the two expected completions; it is reached only when a topic is
                    // selected, while the failure handler counts down unconditionally.
                    loadingCount--;
                    if (loadingCount == 0) {
                        chatroomView.hideProgressBarOnTop();
                    }

                    if (selected.getTopic() != null) {
                        // An empty topic shows a waiting dialog if none is showing; a topic with
                        // comments hides a dialog that is showing.
                        if (selected.getTopic().comments_().size() == 0
                                && !chatroomView.getShowingProgressDialogStatus()) {
                            chatroomView.showProgressDialog("Please wait ..");
                        } else if (selected.getTopic().comments_().size() > 0
                                && chatroomView.getShowingProgressDialogStatus()) {
                            chatroomView.hideProgressDialog();
                        }

                        String topicTitle = selected.getTopic().title;
                        if (topicTitle != null) {
                            // Titles over 20 characters are cut: a 25-character title becomes its
                            // first 20 characters plus "...", 23 in all, while a 20-character
                            // title is left as is.
                            if (topicTitle.length() > 20) {
                                topicTitle = topicTitle.substring(0, 20) + "...";
                            }
                            chatroomView.setActionbarSubtitleText(topicTitle);
                        }
                    }

                    // auto hide progress dialog (timeout):
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    // Posts a hide of the progress dialog to the main thread 5000 ms later, so a
                    // dialog shown for an empty topic is closed even if no comments arrive.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            chatroomView.hideProgressDialog();
                        }
                    }, 5000);

                    chatroomView.commentListFinishedLoading();

                    // Uses the topic carried by the event, not the selected topic, to decide
                    // whether the load-more control appears.
                    if (event.topic.comments_().size() > 0) {
                        chatroomView.showLoadMoreView();
                    } else {
                        chatroomView.hideLoadMoreView();
                    }
                    chatroomView.updateCommentList();
                    chatroomView.updateTopicList();

                    // scroll list view to the mentioned or the first unread item
                    if (isFromMention) {
                        // Scrolls after both lists have been refreshed, so the positions match the
                        // updated comment list.
                        scrollToSpecificMessage(commentId);
                    }else {
                        scrollToUnread();
                    }
                }
            }
        });

        // fail loading all
        addEventSubscriber(new EventSubscriber<TopicLoadingFailed>() {
            @Override
            public void handleEvent(TopicLoadingFailed event) {
                Log.d(TAG, event.toString());
                chatroomView.showToast("Connection is unstable");
                chatroomView.commentListFinishedLoading();
                // set grey title bar:
                chatroomView.setBackgroundDrawableSupportActionBar(new ColorDrawable(Color.GRAY));
                // Failure counts down the same two expected completions as success, so one success
                // and one failure together still hide the top bar.
                loadingCount--;
                if (loadingCount == 0) {
                    chatroomView.hideProgressBarOnTop();
                }
            }
        });


        addEventSubscriber(new EventSubscriber<TopicLoadMoreCommentsRequested>() {
            @Override
            public void handleEvent(TopicLoadMoreCommentsRequested event) {
                Topic loadedTopic = null;

                // A NullPointerException from a missing room is caught here, and the request is then
                // let go like one for an unknown topic.
                try{
                    Log.d(TAG, event.toString());
                    loadedTopic = selected.getRoom().getTopic(event.topicId);
                    if (loadedTopic == null) {
                        return;
                    }

                    if (loadedTopic.comments_().isEmpty()) {
                        return;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }

                // Records the current first comment so the success handler can tell whether older
                // comments were placed in front of it.
                loadedTopic.putTag("firstCommentShown", loadedTopic.comments_().get(0));
                // The load-more control stays unclickable until the success handler makes it
                // clickable again.
                chatroomView.setClickableLoadMoreView(false);
                chatroomView.showProgressBarOnTop();
                chatroomView.updateCommentList();
            }
        });

        // load more comments succeeded:
        addEventSubscriber(new EventSubscriber<TopicLoadMoreCommentsSucceeded>() {
            @Override
            public void handleEvent(TopicLoadMoreCommentsSucceeded event) {
                try {
                    Log.d(TAG, event.toString());
                    Log.d(TAG, "succeeded loading more");
                    chatroomView.setClickableLoadMoreView(true);
                    chatroomView.hideProgressBarOnTop();

                    // A missing room is treated like an unknown topic: the load-more control is
                    // hidden.
                    Topic loadedTopic = selected.getRoom() != null ? selected.getRoom().getTopic(event.topicId) : null;
                    if (loadedTopic != null && loadedTopic.comments_().size() > 0) {
                        Comment firstCommentBefore = (Comment) loadedTopic.getTag("firstCommentShown");
                        Comment firstCommentCurrent = loadedTopic.comments_().get(0);
                        // If the first comment's id changed, for example from 120 to 95, older
                        // comments arrived and more may exist, so the control stays; if it is
                        // still 120, nothing was added and the control is hidden.
                        if (firstCommentBefore != null && firstCommentCurrent != null) {
                            // older comments were added only if the first comment changed
                            if (firstCommentBefore.getId() != firstCommentCurrent.getId()) {
                                chatroomView.showLoadMoreView();
                            } else {
                                chatroomView.hideLoadMoreView();
                            }
                            // The stored tag is removed only on this path, where both comments
                            // were non-null and compared.
                            loadedTopic.removeTag("firstCommentShown");
                            chatroomView.updateCommentList();
                        }
                    } else {
                        chatroomView.hideLoadMoreView();
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        addEventSubscriber(new EventSubscriber<TopicMarkedAsRead>() {
            @Override
            public void handleEvent(TopicMarkedAsRead event) {
                Log.d(TAG, event.toString());
                refreshIcDrawer();
                chatroomView.updateTopicList();
            }
        });

       // Handles the success event the same way as TopicMarkedAsRead: menu icon and topic list are
       // refreshed.
       addEventSubscriber(new EventSubscriber<TopicMarkingAsReadSucceeded>() {
           @Override
           public void handleEvent(TopicMarkingAsReadSucceeded event) {
               Log.d(TAG, event.toString());
               refreshIcDrawer();
               chatroomView.updateTopicList();
           }
       });

        addEventSubscriber(new EventSubscriber<TopicCreationFailed>() {
            @Override
            public void handleEvent(TopicCreationFailed event) {
                Log.d(TAG, event.toString());
                chatroomView.showToast("We cannot create topic right now!");
            }
        });

        addEventSubscriber(new EventSubscriber<TopicCreationSucceeded>() {
            @Override
            public void handleEvent(TopicCreationSucceeded event) {
                Log.d(TAG, event.toString());
                chatroomView.showToast(event.topicCandidate.title + " is ready!");
            }
        });

        addEventSubscriber(new EventSubscriber<TopicFileLoadSucceeded>() {
            @Override
            public void handleEvent(TopicFileLoadSucceeded event) {
                Log.d(TAG, event.toString());
                Log.d(TAG, "succeeded loading mention");
                TopicFile topicFile = event.topicFile;
                chatroomView.showSucceededTopicFileLoad(topicFile);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicFileLoadProgressed>() {
            @Override
            public void handleEvent(TopicFileLoadProgressed event) {
                Log.d(TAG, event.toString());
                TopicFile file = event.file;
                int percentage = event.percentage;
                chatroomView.showProgressedTopicFileLoad(file, percentage);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicFileLoadFailed>() {
            @Override
            public void handleEvent(TopicFileLoadFailed event) {
                Log.d(TAG, event.toString());
                TopicFile topicFile = event.file;
                chatroomView.showFailedTopicFileLoad(topicFile);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicFileUploadRequested>() {
            @Override
            public void handleEvent(TopicFileUploadRequested event) {
                Log.d(TAG, event.toString());

                File f = event.candidate.file;
                // FilenameUtils.getExtension returns an empty string, not null, for a name without
                // a dot; MimeTypeMap then finds no type for it and the fallback below applies.
                String extension = FilenameUtils.getExtension(f.getName());
                if (extension != null) {
                    MimeTypeMap mimetype = MimeTypeMap.getSingleton();
                    String mime = mimetype.getMimeTypeFromExtension(extension);
                    // Unknown extensions are sent as generic binary data.
                    if (mime == null){
                        mime = "application/octet-stream";
                    }

                    Comment pendingUploadComment = event.pendingUploadComment;
                    // The placeholder comment gets the local path, an UPLOADING status, the MIME
                    // type and the candidate itself, so the comment list can draw a pending upload
                    // before the server replies.
                    pendingUploadComment.putAttribute("filePath", event.candidate.file.getAbsolutePath());
                    pendingUploadComment.putAttribute("uploadStatus", "UPLOADING");
                    pendingUploadComment.putAttribute("mimeType", mime);
                    pendingUploadComment.putTag("fileCandidate", event.candidate);

                    chatroomView.updateCommentList();
                }
            }
        });

        addEventSubscriber(new EventSubscriber<TopicFileUploadSucceeded>() {
            @Override
            public void handleEvent(TopicFileUploadSucceeded event) {
                Log.d(TAG, event.toString());
                TopicFileCandidate candidate = event.candidate;
                chatroomView.showSucceededTopicFileUpload(candidate);
            }
        });

       addEventSubscriber(new EventSubscriber<TopicFileUploadProgressed>() {
           @Override
           public void handleEvent(TopicFileUploadProgressed event) {
               Log.d(TAG, event.toString());
               TopicFileCandidate candidate = event.candidate;
               int percentage = event.percentage;
               chatroomView.showProgressedTopicFileUpload(candidate, percentage);
           }
       });

        addEventSubscriber(new EventSubscriber<UserMentionLoadFailed>() {
            @Override
            public void handleEvent(UserMentionLoadFailed event) {
                Log.d(TAG, event.toString());
            }
        });

        addEventSubscriber(new EventSubscriber<UserMentionLoadRequested>() {
            @Override
            public void handleEvent(UserMentionLoadRequested event) {
                Log.d(TAG, event.toString());
            }
        });

        addEventSubscriber(new EventSubscriber<UserMentionLoadSuceeded>() {
            @Override
            public void handleEvent(UserMentionLoadSuceeded event) {
                Log.d(TAG, event.toString());
                Log.d(TAG, "succeeded loading mention");
                // The newest mention is read from index 0; an empty list throws
                // IndexOutOfBoundsException, which is logged and ignored.
                try {
                    Mention mention = user.getMentionedComments().get(0);
                    // The first success after construction only clears the flag; later successes
                    // show the inner notification.
                    if (!isInitialNotif) {
                        chatroomView.showInnerNotification(mention);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Cleared even when the mention list was empty, so the first event never notifies
                // in either case.
                isInitialNotif = false;
            }
        });
    }

    /**
     * Registers with the publisher and records the subscriber, so removeEventSubscriber can
     * unregister it later.
     */
    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    /**
     * Shows the red-dot menu when the selected room has any unread comment and the normal menu
     * otherwise; with no room selected the icon is left unchanged.
     */
    private void refreshIcDrawer() {
        if (selected.getRoom() != null) {
            if (selected.getRoom().countUnreadComments() > 0) {
                chatroomView.showRedDottedHamburgerMenu();
            } else {
                chatroomView.showNormalHamburgerMenu();
            }
        }
    }

    private void scrollToUnread(){
        Log.d(TAG, "scroll to unread message");
        if (selected.getTopic() != null) {
            // Scrolls to the end first, using the list count as the position, so a topic with no
            // unread comment stays at its newest message.
            int lastMessagePosition = chatroomView.getCommentListCount();
            chatroomView.scrollToSpecificPosition(lastMessagePosition);

            Comment unreadCommend = selected.getTopic().getFirstUnreadComment();
            if (unreadCommend != null){
                // indexOf gives -1 if the unread comment is not in the topic's list, and that
                // value is passed to the view unchanged.
                int indexUnread = selected.getTopic().comments_().indexOf(unreadCommend);
                Log.d(TAG, "index: " + indexUnread);
                chatroomView.scrollToSpecificPosition(indexUnread);
            }
        }
    }

    private void scrollToSpecificMessage(int commentId){
        Log.d(TAG, "scroll to specific message");
        // Reads the selected topic without a null check; if the comment id is not found, indexOf
        // returns -1 and that position is passed to the view.
        Comment comment = selected.getTopic().getComment(commentId);
        int index = selected.getTopic().comments_().indexOf(comment);
        Log.d(TAG, "index: " + index);
        chatroomView.scrollToSpecificPosition(index);
    }

    /**
     * Copy-on-write, so removeEventSubscriber can iterate over the list and clear it without a
     * ConcurrentModificationException.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<EventSubscriber<?>>();
    private final List<ConnectivityStateListener> listeners = new ArrayList<ConnectivityStateListener>();
}
