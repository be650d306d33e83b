/*
 * Lists comments in which the user was mentioned and acts as the MentionedView that
 * MentionedPresenterImpl drives. The presenter is created in onViewCreated; in onStart it gets the
 * shared preferences and company id and is asked to load, and each result arrives through
 * showListMentionedComments, which builds a new adapter. Tapping a mention stores its id in
 * preferences and asks the presenter to select it. gotoChatRoom then returns the room, topic and
 * comment ids to the host activity as a result and finishes it. View callbacks check that an
 * activity is attached and post their work to the UI thread; several interface methods do nothing.
 */
package com.peldavik.android.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.activity.HomeActivity;
import com.peldavik.android.ui.presenter.MentionedPresenter;
import com.peldavik.android.ui.presenter.MentionedPresenterImpl;
import com.peldavik.android.ui.utils.RecyclerItemClickListener;
import com.peldavik.android.ui.view.MentionedView;
import com.peldavik.android.ui.viewadapter.MentionsAdapter;

import java.util.List;

import us.calnerio.model.Mention;

public class FragmentMention extends Fragment implements MentionedView {

    private static final String TAG = "FragmentMention";

    private SwipeRefreshLayout swipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Stays null until the first list arrives and is replaced on every later list;
     * notifyMentionComments uses whichever adapter is current.
     */
    private RecyclerView.Adapter mentionAdapter;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mentionLayoutManager;

    /**
     * Assigned in onStart and also handed to the presenter there.
     */
    private SharedPreferences sharedPreferences;
    private MentionedPresenter mentionedPresenter;

    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_mention, container, false);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);

        recyclerView = (RecyclerView) view.findViewById(R.id.mention_recycler_view);

        mentionLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mentionLayoutManager);

        progressDialog = new ProgressDialog(getActivity());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The field is typed as a plain RecyclerView.Adapter, so it is cast to
                        // MentionsAdapter to reach getSelectedMention.
                        Mention m = ((MentionsAdapter) mentionAdapter).getSelectedMention(position);
                        //save mention id to get when the target activity ready
                        int selectedMentionId = Integer.parseInt(m.getMentionContent().attributes.get("mention_id"));
                        // apply writes the preference asynchronously; the in-memory value is
                        // visible immediately.
                        sharedPreferences.edit().putInt("mention_id", selectedMentionId).apply();
                        mentionedPresenter.selectMention(m.getMentionContent().roomId, m.getMentionContent().topicId, m.getMentionContent().commentId);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the mentions; the spinner stays on until the presenter calls
                // hideLoadingSync.
                mentionedPresenter.loadMentionedComments();
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is turned on for the initial load that onStart starts.
        swipeRefreshLayout.setRefreshing(true);
        // The presenter must exist before onStart, which calls it straight away.
        mentionedPresenter = new MentionedPresenterImpl((PeldavikApplication) getActivity().getApplication(), this);
    }


    @Override
    public void onStart() {
        super.onStart();
        sharedPreferences = getActivity().getSharedPreferences("PeldavikPreferences", Context.MODE_PRIVATE);
        mentionedPresenter.putSharedPreferencesObject(sharedPreferences);
        // Without a stored "company_id", company 1 is used.
        mentionedPresenter.setActiveCompanyId(sharedPreferences.getInt("company_id", 1));
        // Every start reloads, so returning to this fragment refreshes the list.
        mentionedPresenter.loadMentionedComments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells the presenter the view is gone, so it can stop calling back into this fragment.
        mentionedPresenter.destroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void showListMentionedComments(final List<Mention> mentionedComments) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh adapter per result replaces the old one and its data.
                    mentionAdapter = new MentionsAdapter(getActivity(), mentionedComments);
                    recyclerView.setAdapter(mentionAdapter);
                }
            });
        }
    }

    @Override
    public void showLoadingDialog(String message) {

    }

    @Override
    public void gotoChatRoom(int roomId, int topicId, int commentId) {
        // The extras carry the target ids, and isFromMention marks where the navigation came from.
        Intent i = new Intent();
        i.putExtra("roomId", roomId);
        i.putExtra("topicId", topicId);
        i.putExtra("commentId", commentId);
        i.putExtra("isFromMention", true);
        // The result code RESULT_GO_TO_ROOM plus these extras let the caller open the room after
        // this activity finishes.
        getActivity().setResult(UICodes.RoomListResultCode.RESULT_GO_TO_ROOM.value, i);
        getActivity().finish();
    }

    @Override
    public void showLoadingSync() {

    }

    @Override
    public void hideLoadingSync() {
        FragmentActivity fa = getActivity();
        if (fa != null) {
            fa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the pull-to-refresh spinner started by onRefresh or onViewCreated.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void showSnackbar(String message) {

    }

    @Override
    public void hideLoadingDialog() {

    }

    @Override
    public void notifyMentionComments() {
        FragmentActivity fa = getActivity();
        if (fa != null) {
            fa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraws the current adapter in place, without replacing its list.
                    mentionAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void updateBadgeInTab(final boolean hasUnreadMentions) {
        FragmentActivity fa = getActivity();
        if (fa != null) {
            fa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // false switches the tab to the read icon and true to the unread one.
                    // getActivity is checked again because the fragment can detach between post
                    // and run, and the host must be a HomeActivity for the cast.
                    if (!hasUnreadMentions) {
                        if(getActivity() != null) {
                            ((HomeActivity) getActivity()).changeToReadMentionTabIcon();
                        }
                    } else {
                        if(getActivity() != null) {
                            ((HomeActivity) getActivity()).changeToUnreadMentionTabIcon();
                        }
                    }
                }
            });
        }
    }

}
