/*
 * Loads the signed-in user's mentions, keeps those belonging to the company stored under
 * "company_id" in SharedPreferences, and hands them to a MentionedView with an unread badge flag.
 * loadMentionedComments starts the load. The UserMentionLoadSuceeded or UserMentionLoadFailed
 * subscriber finishes it, and each hides the loading indicator. putSharedPreferencesObject must be
 * called before a success event arrives. destroyView unregisters every subscriber this instance
 * registered.
 */
package com.peldavik.android.ui.presenter;

import android.content.SharedPreferences;
import android.util.Log;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.MentionedView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Mention;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserMentionLoadFailed;
import us.calnerio.model.event.active.UserMentionLoadRequested;
import us.calnerio.model.event.active.UserMentionLoadSuceeded;

public class MentionedPresenterImpl implements MentionedPresenter{

    private static final String TAG = MentionedPresenterImpl.class.getSimpleName();
    private PeldavikApplication app;
    private User user;
    private MentionedView mentionedView;
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();
    private final List<ConnectivityStateListener> listeners = new ArrayList<>();
    private SharedPreferences sharedPreferences;

    public MentionedPresenterImpl(PeldavikApplication application, MentionedView mentionedView) {
        this.app = application;
        this.user = app.getSignedInUser();
        this.mentionedView = mentionedView;
        setupEventSubscribers();
    }

    @Override
    public void setActiveCompanyId(int activeCompanyId) {
        user.setActiveCompanyId(activeCompanyId);
    }

    @Override
    public void loadMentionedComments() {
        Log.d(TAG,"loadMentionedComments: executed!");
        user.loadMentionedComments();
    }

    @Override
    public void selectMention(int roomId, int topicId, int lastCommentId) {
        Log.d(TAG, "selectMention() called with: roomId = [" + roomId + "], topicId = [" + topicId + "]");
        // The topic is recorded on the application first, then the view navigates with the same
        // room, topic and comment ids.
        app.setCurrentTopicId(topicId);
        mentionedView.gotoChatRoom(roomId,topicId,lastCommentId);
    }

    @Override
    public void destroyView() {
        removeEventSubscribers();
    }

    @Override
    public void putSharedPreferencesObject(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void setupEventSubscribers() {

        addEventSubscriber(new EventSubscriber<UserMentionLoadFailed>() {
            @Override
            public void handleEvent(UserMentionLoadFailed event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                // Failure only hides the loading indicator; whatever list was shown before stays
                // as it was.
                mentionedView.hideLoadingSync();
            }
        });

        addEventSubscriber(new EventSubscriber<UserMentionLoadRequested>() {
            @Override
            public void handleEvent(UserMentionLoadRequested event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
            }
        });

        addEventSubscriber(new EventSubscriber<UserMentionLoadSuceeded>() {
            @Override
            public void handleEvent(UserMentionLoadSuceeded event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                // Filtering uses the "company_id" preference at event time, not the id passed to
                // setActiveCompanyId.
                List<Mention> mentionList = filterToAppropriateCompany();
                for (Mention mention : mentionList) {
                }
                boolean isThereAnUnreadMessage = checkForUnreadMentions(mentionList);
                mentionedView.showListMentionedComments(mentionList);
                mentionedView.notifyMentionComments();
                mentionedView.updateBadgeInTab(isThereAnUnreadMessage);
                // Hiding the loading indicator comes last, after the list, the notification and
                // the badge have been updated.
                mentionedView.hideLoadingSync();
            }
        });
    }
    private void addEventSubscriber(EventSubscriber<?> subscriber){
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    private void removeEventSubscribers(){
        EventPublisher ep = app.getEventPublisher();
        for(EventSubscriber subscriber : subscribers){
            ep.unregisterSubsriber(subscriber);
        }
        subscribers.clear();
    }

    private List<Mention> filterToAppropriateCompany(){
        // Reread on every call, defaulting to 1 when nothing is stored.
        int companyId = sharedPreferences.getInt("company_id",1);
        List<Mention> mentionList = new ArrayList<>();
        for(Mention mention : user.getMentionedComments()){
            // The attribute is text and must parse as a decimal integer, otherwise parseInt throws
            // NumberFormatException out of the handler; with stored id 2, mentions tagged "2",
            // "5", "2" keep the first and third in order.
            if(Integer.parseInt(mention.getMentionContent().attributes.get("company_id")) == companyId){
                mentionList.add(mention);
            }
        }

        return mentionList;
    }

    private boolean checkForUnreadMentions(List<Mention> mentions){
        boolean isThereAnUnreadMessage;
        int notif = 0;
        for(Mention mention : mentions){
            // Example: count_notif values "0", "3" and "0" sum to 3, giving true; an empty list
            // sums to 0 and gives false.
            notif += Integer.parseInt(mention.getMentionContent().attributes.get("count_notif"));
        }
        isThereAnUnreadMessage = notif != 0;
        return isThereAnUnreadMessage;
    }

}
