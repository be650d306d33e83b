/*
 * Shows the files of the signed-in user's selected topic in a list, opens files that already have
 * local content in another app, starts a download for files that do not, and copies a file's URL
 * on long press. onCreate builds the adapter from the user's selection, onCreateView wires the
 * views and the fade duration, and onResume registers event subscribers that onPause removes
 * again. The subscribers react to topic-file list loading, comment events and per-file load
 * progress by fading between the list and a loading indicator, updating each row's progress bar
 * and refreshing the adapter. Row progress bars are found through tags stored on each TopicFile
 * under the key "file_progressbar_" plus its URL, and every view change is posted to the UI
 * thread.
 */
package com.peldavik.android.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.viewadapter.FilesListAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.TopicFile;
import us.calnerio.model.User;
import us.calnerio.model.event.active.CommentDeletionSuceeded;
import us.calnerio.model.event.active.CommentPostingRequested;
import us.calnerio.model.event.active.TopicFileLoadFailed;
import us.calnerio.model.event.active.TopicFileLoadProgressed;
import us.calnerio.model.event.active.TopicFileLoadSucceeded;
import us.calnerio.model.event.active.UserLoadTopicFilesFailed;
import us.calnerio.model.event.active.UserLoadTopicFilesRequested;
import us.calnerio.model.event.active.UserLoadTopicFilesSucceeded;
import us.calnerio.model.event.passive.CommentDeleted;
import us.calnerio.model.event.passive.CommentPosted;

/**
 * Shows list of file of selected <code>Topic</code>
 */
public class FileListFragment extends Fragment {
    private FilesListAdapter filesListAdapter;
    private ListView filesListView;
    /**
     * The user's current selection; its topic supplies the files for both click handlers and the
     * adapter.
     */
    private User.Selected selected;

    private PeldavikApplication app;
    private User user;

    /**
     * Holds exactly the subscribers this fragment registered so onPause can unregister them. Being
     * copy-on-write, the loop in removeEventSubscribers iterates over a snapshot.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the adapter exists by the time the list view is
        // given it.
        app = (PeldavikApplication) getActivity().getApplication();
        user = app.getSignedInUser();
        selected = user.getSelected();
        // The adapter gets the same selection and load agent that the click handler passes to
        // loadFile.
        filesListAdapter = new FilesListAdapter(getActivity(),
                R.layout.files_list_item,
                selected,
                app.getTopicFileLoadAgent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_list_file, container, false);

        loadingView = rootView.findViewById(R.id.loading_file);
        // The loading indicator starts hidden, so the list shows until a files-request event swaps
        // them.
        loadingView.setVisibility(View.GONE);

        filesListView = (ListView) rootView.findViewById(R.id.listview_list_file);
        // The list doubles as the content view that showContentOrLoadingIndicator fades in and
        // out.
        contentView = filesListView;
        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        filesListView.setAdapter(filesListAdapter);
        filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                TopicFile selectedFile = (TopicFile) adapterView.getItemAtPosition(position);
                // Non-null content means the file is already available locally, since it is passed
                // to Uri.fromFile; otherwise the else branch starts a load.
                if (selectedFile.getContent() != null) {
                    String extension = selectedFile.getExtension();
                    // With no extension nothing happens on click.
                    if (extension != null) {
                        MimeTypeMap mimetype = MimeTypeMap.getSingleton();
                        // An unknown extension gives a null MIME type, and the intent then carries
                        // no type.
                        String mime = mimetype.getMimeTypeFromExtension(extension);
                        // startActivity throws ActivityNotFoundException when no app accepts the
                        // intent; the catch turns that into a toast naming the extension.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(selectedFile.getContent()), mime);
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            Toast
                                    .makeText(getActivity(), "No application can handle this file type (" + selectedFile.getExtension() + ")", Toast.LENGTH_LONG)
                                    .show();
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // The file for the load comes from the topic's file list at the same position.
                    // The progress bar is looked up on that object, and the same object is loaded.
                    final TopicFile tf = selected.getTopic().files_().get(position);
                    final ProgressBar progressBar = (ProgressBar) tf.getTag("file_progressbar_" + selectedFile.url);
                    // post makes the bar visible on its view's thread before the load begins.
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // Progress, success and failure of this load come back as TopicFileLoad events
                    // handled by the subscribers below.
                    selected.getTopic().loadFile(tf, app.getTopicFileLoadAgent());
                }
            }
        });

        filesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With no topic selected, false is returned so the long press is not consumed.
                if (selected.getTopic() != null) {
                    TopicFile selectedFile = selected.getTopic().files_().get(position);
                    // Before Honeycomb only the text-based ClipboardManager exists; later versions
                    // set a ClipData labelled "peldavik".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(selectedFile.url);
                    } else {
                        ClipData clip = ClipData.newPlainText("peldavik", selectedFile.url);
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast
                            .makeText(getActivity(), String.format("URL for file '%s' copied", selectedFile.name), Toast.LENGTH_SHORT)
                            .show();
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume: handlers run only between resume and pause, and each resume
        // registers a fresh set.
        removeEventSubscribers();
    }

    @Override
    public void onResume() {
        super.onResume();

        setupSubcribers();
    }


    /**
     * GUI helper methods
     */
    protected void removeProgressViewOnFileLoadFailed(final TopicFileLoadFailed event) {
        // The file-load events are handled only for files whose progress bar was tagged and still
        // shows them (a recycled row's bar shows another file). Other files are ignored.
        if (shown(event.file)) {
            // Looked up only after shown() confirmed the tag exists and still belongs to this
            // file.
            final ProgressBar progressBar = (ProgressBar) event.file.getTag("file_progressbar_" + event.file.url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // Refreshing the adapter redraws the rows for the file's new state.
                    filesListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Same pattern as the failure case, for a finished load: the bar is hidden and the rows are
     * redrawn.
     */
    protected void removeProgressViewOnFileLoaded(final TopicFileLoadSucceeded event) {
        if (shown(event.topicFile)) {
            final ProgressBar progressBar = (ProgressBar) event.topicFile.getTag("file_progressbar_" + event.topicFile.url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    filesListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private static boolean shown(TopicFile file) {
        // hasTag is checked first so the cast never runs on a missing tag. The comparison is by
        // identity: if the bar is now tagged with file B, an event for file A that still points to
        // that bar returns false.
        return file.hasTag("file_progressbar_" + file.url) && ((View) file.getTag("file_progressbar_" + file.url)).getTag() == file;
    }

    protected void showProgressViewOnLoadFile(final TopicFileLoadProgressed event) {
        if (shown(event.file)) {
            final ProgressBar progressBar = (ProgressBar) event.file.getTag("file_progressbar_" + event.file.url);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    // The percentage is written straight into the bar, so with the bar's default
                    // maximum of 100 a value of 50 shows half filled.
                    progressBar.setProgress(event.percentage);
                    filesListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Event handler(s)
     */
    private void setupSubcribers() {
        this.addEventSubscriber(new EventSubscriber<UserLoadTopicFilesRequested>() {
            @Override
            public void handleEvent(UserLoadTopicFilesRequested event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A files request hides the list and shows the loading indicator; success
                        // and failure below show the list again.
                        showContentOrLoadingIndicator(false);
                    }
                });
            }
        });
        // When the file list arrives, the list fades back in and the adapter redraws with the new
        // files.
        this.addEventSubscriber(new EventSubscriber<UserLoadTopicFilesSucceeded>() {
            @Override
            public void handleEvent(UserLoadTopicFilesSucceeded event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContentOrLoadingIndicator(true);
                        filesListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // On failure the list comes back without a redraw, so it keeps its previous rows.
        this.addEventSubscriber(new EventSubscriber<UserLoadTopicFilesFailed>() {
            @Override
            public void handleEvent(UserLoadTopicFilesFailed event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContentOrLoadingIndicator(true);
                    }
                });
            }
        });
        // The four comment events only redraw the rows.
        this.addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override
            public void handleEvent(CommentPosted event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filesListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        this.addEventSubscriber(new EventSubscriber<CommentPostingRequested>() {
            @Override
            public void handleEvent(CommentPostingRequested event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filesListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        this.addEventSubscriber(new EventSubscriber<CommentDeleted>() {
            @Override
            public void handleEvent(CommentDeleted event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filesListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        this.addEventSubscriber(new EventSubscriber<CommentDeletionSuceeded>() {
            @Override
            public void handleEvent(CommentDeletionSuceeded event) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filesListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // On a file-load failure the bar is hidden first (its own UI-thread post), then a separate
        // post shows the toast.
        this.addEventSubscriber(
            new EventSubscriber<TopicFileLoadFailed>() {
                @Override
                public void handleEvent(TopicFileLoadFailed event) {
                    removeProgressViewOnFileLoadFailed(event);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Unable to open file", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        );
        // Progress events update the file's bar only while shown() holds.
        this.addEventSubscriber(
            new EventSubscriber<TopicFileLoadProgressed>() {
                @Override
                public void handleEvent(TopicFileLoadProgressed event) {
                    showProgressViewOnLoadFile(event);
                }
            }
        );
        this.addEventSubscriber(
            new EventSubscriber<TopicFileLoadSucceeded>() {
                @Override
                public void handleEvent(TopicFileLoadSucceeded event) {
                    removeProgressViewOnFileLoaded(event);
                }
            }
        );
    }

    /**
     * Registration and recording go together; a subscriber missing from the list would never be
     * unregistered on pause.
     */
    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    private void removeEventSubscribers() {
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : this.subscribers) {
            // The publisher's method name is used as it stands.
            ep.unregisterSubsriber(subscriber);
        }
        // Clearing the list keeps the next onResume from unregistering stale subscribers twice.
        this.subscribers.clear();
    }


    /**
     * Both views are assigned in onCreateView and used only by showContentOrLoadingIndicator.
     */
    private View contentView;
    private View loadingView;
    /**
     * The system's short animation time, set in onCreateView, which both fades run for.
     */
    private int shortAnimationDuration;

    /**
     * true fades the list in and the loading view out; false does the reverse. For example, a
     * files request calls it with false, so the spinner appears while the list fades to
     * transparent and then goes GONE.
     */
    private void showContentOrLoadingIndicator(boolean contentLoaded) {
        final View showView = contentLoaded ? contentView : loadingView;
        final View hideView = contentLoaded ? loadingView : contentView;
        // The shown view starts fully transparent and visible so it can fade in. Its listener is
        // cleared before the fade cancels a running hide, so that the hide's listener cannot set
        // it to GONE.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        showView.animate().setListener(null).alpha(1f).setDuration(shortAnimationDuration);
        // Hiding ends with GONE so the faded view no longer takes up layout space or receives
        // touches; a later show call clears this listener before it can fire.
        hideView.animate().alpha(0f).setDuration(shortAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideView.setVisibility(View.GONE);
            }
        });
    }

}
