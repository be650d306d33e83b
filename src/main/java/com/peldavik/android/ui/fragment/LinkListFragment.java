/*
 * Shows the links of the signed-in user's selected topic in a ListView and opens a tapped link in
 * a viewing app. onCreate sets up the selected state and the adapter once the application
 * initializer succeeds, and onCreateView attaches the adapter to the list. While the fragment is
 * resumed it subscribes to the application's event publisher. A link load request fades in a
 * loading view, and success or failure fades the list back. Comment events refresh the rows.
 * Subscriptions are added in onResume and removed in onPause, so events are handled only while the
 * screen is in front.
 */
package com.peldavik.android.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;
import com.peldavik.android.ui.viewadapter.LinksListAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.CommentDeletionSuceeded;
import us.calnerio.model.event.active.CommentPostingRequested;
import us.calnerio.model.event.active.UserLoadTopicLinksFailed;
import us.calnerio.model.event.active.UserLoadTopicLinksRequested;
import us.calnerio.model.event.active.UserLoadTopicLinksSucceeded;
import us.calnerio.model.event.passive.CommentDeleted;
import us.calnerio.model.event.passive.CommentPosted;

public class LinkListFragment extends Fragment {
    private PeldavikApplication app;
    private User user;
    private User.Selected selected;
    private ListView linksListView;
    private LinksListAdapter linksListAdapter;
    /**
     * Holds every subscriber registered on resume so that pause can unregister exactly those; a
     * copy-on-write list can be iterated while it changes.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<EventSubscriber<?>>();
    private View loadingView;
    private View contentView;
    /**
     * The system short animation time in milliseconds, read in onCreateView and used for both
     * fades.
     */
    private int shortAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (PeldavikApplication) getActivity().getApplication();
        // Initialization runs on each create; when it reports requirements not met or failure,
        // user, selected and the adapter stay null.
        PeldavikInitializer.InitializationStatus initializationStatus = app.getInitializer().initialize();
        if (initializationStatus != PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET && initializationStatus != PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            user = app.getSignedInUser();
            selected = user.getSelected();
            // The adapter is given the selected state rather than a fixed list of links.
            linksListAdapter = new LinksListAdapter(getActivity(), R.layout.files_list_item, selected);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume adds a fresh set and each pause removes it, so no handler is left registered
        // from an earlier resume.
        setupSubcribers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_link, container, false);

        loadingView = rootView.findViewById(R.id.loading_link);
        // Hidden at first, so the list shows until a load request event arrives.
        loadingView.setVisibility(View.GONE);
        linksListView = (ListView) rootView.findViewById(R.id.listview_list_link);
        // The list itself is the content view that is faded in and out against loadingView.
        contentView = linksListView;
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        linksListView.setAdapter(linksListAdapter);
        linksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The row position is used as an index into the selected topic's links_() list, so
                // rows must appear in that list's order.
                String url = selected.getTopic().links_().get(position).url;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // NEW_TASK starts the viewing app in its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events published while the fragment is paused reach none of these handlers.
        removeEventSubscribers();
    }

    private void setupSubcribers() {
        addEventSubscriber(new EventSubscriber<UserLoadTopicLinksRequested>() {
            @Override
            public void handleEvent(UserLoadTopicLinksRequested userLoadTopicLinksRequested) {
                // Each handler posts its work with runOnUiThread, as views and adapters may only
                // be changed on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // False fades in the loading view and fades out the list.
                        showContentOrLoadingIndicator(false);
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<UserLoadTopicLinksSucceeded>() {
            @Override
            public void handleEvent(UserLoadTopicLinksSucceeded userLoadTopicLinksSucceeded) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContentOrLoadingIndicator(true);
                        // Rows are rebound once the list starts fading back in.
                        linksListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<UserLoadTopicLinksFailed>() {
            @Override
            public void handleEvent(UserLoadTopicLinksFailed userLoadTopicLinksFailed) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failure only restores the list; the rows are not rebound.
                        showContentOrLoadingIndicator(true);
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override
            public void handleEvent(CommentPosted event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Comment events only rebind the rows and leave the loading view as it is.
                        linksListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<CommentPostingRequested>() {
            @Override
            public void handleEvent(CommentPostingRequested commentPostingRequested) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linksListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<CommentDeleted>() {
            @Override
            public void handleEvent(CommentDeleted commentDeleted) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linksListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<CommentDeletionSuceeded>() {
            @Override
            public void handleEvent(CommentDeletionSuceeded event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linksListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void addEventSubscriber(EventSubscriber<?> eventSubscriber) {
        app.getEventPublisher().registerSubscriber(eventSubscriber);
        subscribers.add(eventSubscriber);
    }

    private void removeEventSubscribers() {
        final EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
        }
        // Cleared so the next setupSubcribers starts from an empty list.
        subscribers.clear();
    }

    /**
     * Fades one view in from alpha 0 and fades the other out, then sets the faded view to GONE.
     * Both animations run for shortAnimationDuration, the system's short animation time.
     */
    private void showContentOrLoadingIndicator(boolean contentLoaded) {
        // With true the list fades in and the loading view fades out; with false it is the
        // reverse.
        final View showView = contentLoaded ? contentView : loadingView;
        final View hideView = contentLoaded ? loadingView : contentView;

        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        // The listener is cleared before the fade cancels a running hide of this view, so that
        // hide's listener cannot set it to GONE.
        showView.animate()
                .setListener(null)
                .alpha(1f)
                .setDuration(shortAnimationDuration);

        hideView.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideView.setVisibility(View.GONE);
                    }
                });
    }

}
