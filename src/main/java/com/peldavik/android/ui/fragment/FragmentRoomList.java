/*
 * Lists the user's rooms in a RecyclerView and acts as the RoomView that RoomPresenterImpl drives.
 * The presenter is created in onViewCreated. In onStart it is given the stored preferences and
 * company id and asked to load rooms. It then calls back through setRooms, the room event methods
 * and the loading and message methods. Most callbacks post their work with runOnUiThread and skip
 * it when the fragment has no activity. A tap opens an approved room through the presenter, or in
 * share mode hands the presenter the intent's text and image; an unapproved room shows a pending
 * approval dialog instead.
 */
package com.peldavik.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.activity.ChatroomActivity;
import com.peldavik.android.ui.activity.RoomListActivity;
import com.peldavik.android.ui.activity.ShareConfirmationActivity;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.dialog.TopicListDialog;
import com.peldavik.android.ui.presenter.RoomPresenter;
import com.peldavik.android.ui.presenter.RoomPresenterImpl;
import com.peldavik.android.ui.utils.RecyclerItemClickListener;
import com.peldavik.android.ui.view.RoomView;
import com.peldavik.android.ui.viewadapter.RoomsAdapter;

import java.util.List;

import us.calnerio.model.Room;

public class FragmentRoomList extends Fragment implements RoomView {


    @SuppressWarnings("unused")
    private static final String TAG = "FragmentRoomList";

    private RecyclerView recyclerView;
    /**
     * Null until the first setRooms swap runs on the main thread; the tap and long press handlers
     * cast it to RoomsAdapter to read the room at a position.
     */
    private RecyclerView.Adapter roomsAdapter;
    private RecyclerView.LayoutManager roomsLayoutManager;
    private List<Room> rooms;
    /**
     * Created in onViewCreated, which runs before onStart and before any touch or refresh, so the
     * listeners set up in onCreateView can reach it when they fire.
     */
    private RoomPresenter roomPresenter;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_chat, container, false);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.rooms_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);

        roomsLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(roomsLayoutManager);

        // RecyclerItemClickListener turns touches on the list into tap and long press callbacks
        // that carry the adapter position.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        try{
                            // The room comes from the adapter shown, as the room opened below
                            // does, not from rooms, which a reload reassigns before the adapter
                            // swap. A position outside the list is caught below and ignored.
                            Room room = ((RoomsAdapter) roomsAdapter).getSelectedRooms(position);

                            String approvedInString;
                            // A room with no approved attribute counts as approved.
                            if(room.hasAttribute("approved")) {
                                approvedInString = room.getAttribute("approved");
                            }
                            else{
                                approvedInString = "true";
                            }

                            // Boolean.valueOf gives true only for the text true in any letter
                            // case, so "TRUE" opens the room while "yes" or "1" shows the pending
                            // approval dialog.
                            Boolean approved = Boolean.valueOf(approvedInString);
                           if(approved){
                                // shareMode is a static flag on RoomListActivity, and
                                // showTopicsDialog clears it once a topic is chosen.
                                if(RoomListActivity.shareMode){ //share to peldavik
                                    // The share payload is read from the extras of the intent that
                                    // started the host activity; either value may be null.
                                    String textToShare = getActivity().getIntent().getStringExtra("text_to_share");
                                    String imageToShare = getActivity().getIntent().getStringExtra("image_to_share");

                                    roomPresenter.onClickTopicAndShareSomething(((RoomsAdapter) roomsAdapter).getSelectedRooms(position), textToShare, imageToShare);
                                }
                                else {
                                    roomPresenter.onClickRoom(((RoomsAdapter) roomsAdapter).getSelectedRooms(position));
                                }
                            }else{
                                showPendingApprovalDialog(room.getName());
                            }
                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Long presses go to the presenter for every room, approved or not,
                        // without the approval check a tap makes.
                        roomPresenter.onLongClickRoom(((RoomsAdapter) roomsAdapter).getSelectedRooms(position));
                    }
                })
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner stays on until the presenter calls hideRefreshLoading.
                swipeRefreshLayout.setRefreshing(true);
                roomPresenter.loadRooms();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PeldavikApplication controller = (PeldavikApplication) getActivity().getApplication();
        // The presenter takes this view and the application, cast to PeldavikApplication, as its
        // controller.
        roomPresenter = new RoomPresenterImpl(this, controller);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a company id changed while this screen was away applies when it
        // returns.
        sharedPreferences = getActivity().getSharedPreferences("PeldavikPreferences",Context.MODE_PRIVATE );
        roomPresenter.putSharedPreferencesData(sharedPreferences);
        // Falls back to 1 when no company_id has been stored.
        roomPresenter.setActiveCompanyId(sharedPreferences.getInt("company_id", 1));
        // Each start reloads the list, and the result arrives through setRooms.
        roomPresenter.loadRooms();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyView is also called from onDestroyView, which runs before this, so it is called
        // twice when the view is torn down with the fragment.
        roomPresenter.destroyView();
    }

    @Override
    public void showRefreshLoading() {
        // Presenter callbacks may arrive after the fragment has left its activity; with no
        // activity the update is skipped.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
    }

    @Override
    public void showTopicsDialog(final int roomId, final String textToShare, final String imageToShare) {
        TopicListDialog topicListDialog = new TopicListDialog(roomId, textToShare, imageToShare, new TopicListDialog.OnTopicSelected() {
            @Override
            public void onTopicSelected(int topicId) {
                // Cleared before the next screen starts, so taps after returning open rooms
                // instead of sharing again.
                RoomListActivity.shareMode = false;
                roomPresenter.selectTopicToShare(topicId);
                Intent i;

                // An image share goes to the confirmation screen first; a share with no image
                // opens the chat room directly.
                if (imageToShare != null){
                    i = new Intent(getActivity(), ShareConfirmationActivity.class);
                }
                else{
                    i = new Intent(getActivity(), ChatroomActivity.class);
                }

                // All four extras are always set, including a null text or image.
                i.putExtra("roomId", roomId);
                i.putExtra("topicId", topicId);
                i.putExtra("textToShare", textToShare);
                i.putExtra("imageToShare", imageToShare);
                startActivity(i);
            }
        });
        topicListDialog.show(getFragmentManager(), "choose_topic");
    }

    @Override
    public void gotoChatRoom(int roomId) {
        // Carries only the result back to the activity that started this one.
        Intent i = new Intent();
        i.putExtra("roomId", roomId);
        i.putExtra("isFromMention", false);
        // RESULT_GO_TO_ROOM with isFromMention false asks the caller to open roomId, then this
        // activity finishes.
        getActivity().setResult(UICodes.RoomListResultCode.RESULT_GO_TO_ROOM.value, i);
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        roomPresenter.destroyView();
    }

    @Override
    public void showSnackbar(final String message) {

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown as a short Toast on the main thread.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    public void hideRefreshLoading() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
    }

    @Override
    public void updateRooms() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is only created in setRooms, so it can still be null at this
                    // point, as in roomJoined. The room left and created callbacks do not guard
                    // against this the same way.
                    if (roomsAdapter != null)
                        roomsAdapter.notifyDataSetChanged();
                }
            });
    }


    @Override
    public void roomJoined() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (roomsAdapter != null)
                        roomsAdapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public void roomLeft() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before the first setRooms the adapter is null; the resulting exception is
                    // caught here and logged.
                    try {
                        roomsAdapter.notifyDataSetChanged();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void roomCreated() {
        // update rooms
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebinds the rows of the adapter already shown; no new list is requested.
                    roomsAdapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public void roomCreationFailed() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Create room failed", Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    public void disconnected() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connection changes are only reported as Toasts; the list is left as it is.
                    Toast.makeText(getActivity(), "Network Failure", Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    public void connected() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Connected", Toast.LENGTH_SHORT).show();
                }
            });
    }


    @Override
    public void setRooms(final List<Room> rooms) {
        // Assigned on the calling thread, before the adapter swap is posted; the click handler
        // reads the shown adapter's rooms instead.
        this.rooms = rooms;
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each load builds a new adapter over the given list and swaps it in, so later
                    // notifications and taps use that list.
                    roomsAdapter = new RoomsAdapter(getContext(), rooms);
                    recyclerView.setAdapter(roomsAdapter);
                }
            });
    }

    private void showPendingApprovalDialog(String roomName){
        PeldavikDialogFactory peldavikDialogFactory = new PeldavikDialogFactory();
        // The dialog is looked up by TYPE_JOIN_WITH_ROOM_CODE and given only the room name.
        PeldavikDialog peldavikDialog = peldavikDialogFactory.getDialog(PeldavikDialogFactory.TYPE_JOIN_WITH_ROOM_CODE,
                roomName);
        peldavikDialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {

            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        peldavikDialog.showPeldavikDialog(getFragmentManager());
    }
}
