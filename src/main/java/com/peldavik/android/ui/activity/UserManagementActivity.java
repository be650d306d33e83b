/*
 * Lists the members of the active company, then those waiting for approval, as loaded by
 * User.loadContactsInCompany. The company-wide load answers with ParticipantsLoadSucceeded
 * carrying no room, or ParticipantsLoadFailed for room -1.
 */
package com.peldavik.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.viewadapter.ParticipantListAdapter;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Participant;
import us.calnerio.model.ParticipantsLoadFailed;
import us.calnerio.model.ParticipantsLoadSucceeded;
import us.calnerio.model.User;

/**
 * Participant loads for single rooms go through the same application-wide publisher, so the
 * null-room check stops them from replacing this list. The list is read from the signed-in user's
 * contact company, not from the event.
 */
public class UserManagementActivity extends AppCompatActivity {

    private PeldavikApplication app;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private final EventSubscriber<ParticipantsLoadSucceeded> loadSucceeded = new EventSubscriber<ParticipantsLoadSucceeded>() {
        @Override
        public void handleEvent(ParticipantsLoadSucceeded event) {
            if (event.room == null) {
                showContacts(app.getSignedInUser().getContactCompany());
            }
        }
    };

    /**
     * Only the company-wide failure is handled here. It hides the spinner, which would otherwise
     * stay visible with no list, and shows a short toast.
     */
    private final EventSubscriber<ParticipantsLoadFailed> loadFailed = new EventSubscriber<ParticipantsLoadFailed>() {
        @Override
        public void handleEvent(ParticipantsLoadFailed event) {
            if (event.roomId == -1) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UserManagementActivity.this, "Failed to Load ...", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_management);

        app = (PeldavikApplication) getApplication();
        progressBar = (ProgressBar) findViewById(R.id.user_management_progress);
        recyclerView = (RecyclerView) findViewById(R.id.user_management_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Both subscribers are registered before the load starts, so an answer published while
        // loadContactsInCompany is still running reaches this screen.
        app.getEventPublisher().registerSubscriber(loadSucceeded);
        app.getEventPublisher().registerSubscriber(loadFailed);
        User user = app.getSignedInUser();
        // The company id comes from the company_id preference, and 1 is used when none is stored.
        user.loadContactsInCompany(app.getSharedPreferences().getInt("company_id", 1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The publisher is held by the application object and outlives this activity, so both
        // subscribers are removed here to keep it from calling into a destroyed screen.
        app.getEventPublisher().unregisterSubsriber(loadSucceeded);
        app.getEventPublisher().unregisterSubsriber(loadFailed);
    }

    /** Members first, then those pending approval, as ParticipantListAdapter expects. */
    private void showContacts(List<Participant> contacts) {
        // Two passes keep each group in its original order: [A pending, B, C pending, D] becomes
        // [B, D, A, C].
        List<Participant> ordered = new ArrayList<>();
        for (Participant participant : contacts) {
            if (participant.status != Participant.Status.PENDING_APPROVAL) ordered.add(participant);
        }
        for (Participant participant : contacts) {
            if (participant.status == Participant.Status.PENDING_APPROVAL) ordered.add(participant);
        }
        // A new adapter replaces any earlier one each time a company-wide load succeeds.
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(new ParticipantListAdapter(this, ordered));
    }
}
