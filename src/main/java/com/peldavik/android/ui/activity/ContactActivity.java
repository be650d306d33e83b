/*
 * Contacts come in only once READ_CONTACTS is granted, either at once in onCreate or later in
 * onRequestPermissionsResult; loadContacts hands the loaded list to the adapter and applies the
 * current search text. Both the list and the Invite button lead to inviteDialog, which checks the
 * e-mail and calls User.inviteOther. The outcome arrives as a success or failure event through
 * subscribers that onCreate registers and onDestroy unregisters; success finishes the screen.
 */
package com.peldavik.android.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.viewadapter.PeopleContactAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.calnerio.android.infrastructure.contact.PeldavikContact;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.RoomInvitationFailed;
import us.calnerio.model.event.active.RoomInvitationSucceeded;

/**
 * Invites somebody to the room of the "roomId" extra: the phone's contacts that have an e-mail,
 * filtered by the search field; a tapped contact, or the e-mail typed in the field, goes through
 * the invite dialog to User.inviteOther.
 */
public class ContactActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int READCONTACTS = 400;

    private User user;
    private EventPublisher eventPublisher;
    private int roomId;
    private EditText searchField;
    private PeopleContactAdapter contactAdapter;
    private ProgressDialog progressDialog;
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ((TextView) findViewById(R.id.toolbar_title)).setText("Invite to room");

        PeldavikApplication app = (PeldavikApplication) getApplication();
        user = app.getSignedInUser();
        eventPublisher = app.getEventPublisher();
        roomId = getIntent().getIntExtra("roomId", 0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Inviting...");

        // Starts empty, so the list shows nothing until contacts load, and stays empty if the
        // permission is refused.
        contactAdapter = new PeopleContactAdapter(this, R.layout.contact_list_item,
                new ArrayList<PeldavikContact.PeopleContact>());
        ListView contactList = (ListView) findViewById(R.id.listViewContact);
        contactList.setAdapter(contactAdapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped contact's e-mail goes to the dialog, where it can still be edited.
                inviteDialog(contactAdapter.getItem(position).getEmail());
            }
        });

        searchField = (EditText) findViewById(R.id.editTextSearchContact);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased in the default locale before filtering, e.g. "Ann" becomes "ann".
                contactAdapter.setFilter(s.toString().toLowerCase(Locale.getDefault()));
            }
        });
        findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed but not checked here; an empty or malformed entry is caught after the
                // dialog's positive button.
                inviteDialog(searchField.getText().toString().trim());
            }
        });

        setupEventSubscribers();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READCONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A refusal, or a cancelled request with empty results, leaves the list empty; typing an
        // e-mail still works.
        if (requestCode == READCONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        PeldavikContact peldavikContact = new PeldavikContact(this);
        // The listener is set before the loader's message reaches this (the main) thread
        peldavikContact.setOnPeldavikContactLoadedListener(new PeldavikContact.PeldavikContactListener() {
            @Override
            public void onPeldavikContactLoading() {
            }

            @Override
            public void onPeldavikContactLoaded(ArrayList<PeldavikContact.PeopleContact> listContact) {
                contactAdapter.setOriginalSource(listContact);
                // Reapplies whatever was typed while the contacts were still loading.
                contactAdapter.setFilter(searchField.getText().toString().toLowerCase(Locale.getDefault()));
            }
        });
    }

    private void inviteDialog(String email) {
        PeldavikDialog dialog = new PeldavikDialogFactory().getDialog(PeldavikDialogFactory.TYPE_PARTICIPANT_INVITATION, email);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                String invited = result.trim();
                // Text without an '@' fails this pattern; a toast is shown and nothing is sent.
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(invited).matches()) {
                    Toast.makeText(ContactActivity.this, "Please enter a valid e-mail", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.show();
                // No result comes back from this call; the subscribers below dismiss the progress
                // dialog.
                user.inviteOther(roomId, invited);
            }

            @Override
            public void onClickedNegativeButton() {
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    private void setupEventSubscribers() {
        addEventSubscriber(new EventSubscriber<RoomInvitationSucceeded>() {
            @Override
            public void handleEvent(final RoomInvitationSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Uses the e-mail carried by the event, not the text typed here.
                        Toast.makeText(ContactActivity.this, event.invitedUserEmail + " invited", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<RoomInvitationFailed>() {
            @Override
            public void handleEvent(RoomInvitationFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The screen stays open so another e-mail can be tried.
                        Toast.makeText(ContactActivity.this, "Failed to invite", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        eventPublisher.registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (EventSubscriber<?> subscriber : subscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
        subscribers.clear();
        // Closes a progress dialog still showing if the screen goes away mid-invitation.
        progressDialog.dismiss();
    }
}
