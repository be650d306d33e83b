/*
 * Lets the user pick one topic of a room, reports the topic's id through OnTopicSelected, and
 * closes. onCreate takes the signed-in user from the application and selects the room given to the
 * constructor. onCreateView lists that room's topics through a restyled TopicListAdapter.
 * onViewCreated subscribes to room-load events to refresh the list, and onDestroyView unregisters
 * every subscriber this dialog added.
 */
package com.peldavik.android.ui.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.activity.RoomListActivity;
import com.peldavik.android.ui.viewadapter.TopicListAdapter;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;

public class TopicListDialog extends DialogFragment {
    private User user;
    Intent i;
    private TopicListAdapter topicListAdapter;
    private String textToShare = "";
    private String imageToShare = "";
    /**
     * Subscribers this dialog registered with the application's publisher. They are kept so that
     * onDestroyView unregisters exactly these and no others.
     */
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();
    private int roomId;
    private OnTopicSelected onTopicSelected;

    /**
     * For the framework, which recreates the dialog through it: the values below are kept only in
     * fields, so the recreated dialog has no room id and no callback, and a chosen topic only closes it.
     */
    public TopicListDialog() {
    }

    /**
     * roomId selects, in onCreate, the room whose topics are listed. onTopicSelected receives the
     * id of the tapped topic.
     */
    public TopicListDialog(int roomId, String somethingtoshare, String image, OnTopicSelected onTopicSelected){
        this.roomId = roomId;
        this.textToShare = somethingtoshare;
        this.imageToShare = image;
        this.onTopicSelected = onTopicSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        PeldavikApplication app = (PeldavikApplication) getActivity().getApplication();
        user = app.getSignedInUser();
        // Runs before onCreateView, which builds the list and its click handler from
        // user.getSelected().
        user.selectRoom(roomId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle("select topic to share");
        View rootView = inflater.inflate(R.layout.activity_topic, container, false);
        ListView topicListView = (ListView) rootView.findViewById(R.id.listview_topic);

        topicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // The row position indexes straight into the selected room's topics, so the
                // adapter must list topics in that same order.
                final int topicId = user.getSelected().getRoom().topics_().get(position).id;
                // The id is reported before the dialog is dismissed.
                if (onTopicSelected != null) onTopicSelected.onTopicSelected(topicId);
                getDialog().dismiss();
            }
        });

        // Rows are restyled for the dialog: titles in black with the default typeface, and the
        // count view hidden.
        topicListAdapter = new TopicListAdapter(getActivity(), R.layout.menu_item, user.getSelected()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView topicName = (TextView) v.findViewById(R.id.row_title);
                topicName.setTextColor(Color.BLACK);
                topicName.setTypeface(Typeface.DEFAULT);
                ImageView view = (ImageView) v.findViewById(R.id.row_icons);
                TextView count = (TextView) v.findViewById(R.id.row_number);
                count.setVisibility(View.GONE);
                return v;
            }
        };

        Button btnCancel = (Button) rootView.findViewById(R.id.button_cancel_topic);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel turns off the activity's static share flag. Choosing a topic does not
                // touch that flag here.
                RoomListActivity.shareMode = false;
                getDialog().dismiss();
            }
        });

        topicListView.setAdapter(topicListAdapter);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once the view and adapter exist. The handler posts to the UI thread because
        // notifyDataSetChanged has to run there.
        addEventSubscriber(new EventSubscriber<UserRoomLoadSucceeded>() {
            @Override
            public void handleEvent(UserRoomLoadSucceeded event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topicListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with onViewCreated: unregistering here stops events from reaching an adapter whose
        // views are gone.
        removeEventSubscribers();
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        PeldavikApplication app = (PeldavikApplication) getActivity().getApplication();
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    private void removeEventSubscribers() {
        PeldavikApplication app = (PeldavikApplication) getActivity().getApplication();
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
        }
        // Emptying the list lets a later onViewCreated start from an empty set.
        subscribers.clear();
    }

    public interface OnTopicSelected{
        void onTopicSelected(int id);
    }
}
