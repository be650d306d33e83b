/*
 * The screen reaches the upload only through events: onCreate registers one subscriber for success
 * and one for failure, and onDestroy unregisters them. The file that Save uploads is always the
 * candidate field, which only showCandidate sets, either from the "avatar" extra when that is a
 * local file or from a cache copy of the gallery pick. showCandidate is also what enables the Save
 * button. The upload runs elsewhere, and the progress dialog stays up until one of the two events
 * dismisses it.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.event.active.RoomAvatarUploadFailed;
import us.calnerio.model.event.active.RoomAvatarUploadSuceeded;

/**
 * Changes the picture of the room of the "room_id" extra. Shows the "avatar" extra (the current
 * picture's URL, or a local picture's path, which is then the one to save); "Choose" picks a
 * picture from the gallery, "Save" uploads it through User.uploadRoomAvatar. On success it sets
 * ChatroomActivity.avatarRoomTF, so RoomInfoActivity reloads the room's picture, and finishes.
 */
public class ConfirmationRoomPicture extends AppCompatActivity {
    /**
     * Request code for the gallery chooser, checked again in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    private PeldavikApplication app;
    private EventPublisher eventPublisher;
    private int roomId;
    /**
     * Null until showCandidate runs.
     */
    private File candidate;
    private ImageView imageView;
    private Button buttonConfirm;
    private ProgressDialog progressDialog;
    /**
     * Keeps exactly the subscribers registered here, so onDestroy can unregister all of them.
     */
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation_room_picture);
        ((TextView) findViewById(R.id.toolbar_title)).setText("Room picture");

        app = (PeldavikApplication) getApplication();
        eventPublisher = app.getEventPublisher();
        // 0 when the extra is missing.
        roomId = getIntent().getIntExtra("room_id", 0);
        String avatar = getIntent().getStringExtra("avatar");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");

        imageView = (ImageView) findViewById(R.id.imageView_room_picture);
        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        // Only a path of an existing file counts as a local picture; a URL or a missing extra goes
        // to Picasso as a location to load.
        if (avatar != null && new File(avatar).isFile()) {
            showCandidate(new File(avatar));
        } else {
            Picasso.with(this).load(avatar)
                    .placeholder(R.drawable.no_image_available)
                    .error(R.drawable.no_image_available)
                    .into(imageView);
        }

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FileUtils.createGetContentIntent();
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                // Each press builds a new candidate with a fresh random UUID string and uses the
                // signed-in user and upload agent from the application.
                app.getSignedInUser().uploadRoomAvatar(roomId,
                        new TopicFileCandidate(roomId, 0, candidate, UUID.randomUUID().toString()),
                        app.getTopicFileUploadAgent());
            }
        });

        setupEventSubscribers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Copied into the cache, so no storage permission or file path is needed
            Uri uri = data.getData();
            // The extension comes from the content's MIME type; when no extension is known, "jpg"
            // is used.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            // One name per room, e.g. room 7 with an image/png pick gives "room_avatar_7.png", so
            // a second pick overwrites the first copy.
            File file = new File(getCacheDir(), "room_avatar_" + roomId + "." + (extension == null ? "jpg" : extension));
            try {
                org.apache.commons.io.FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
                showCandidate(file);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Unable to read the picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showCandidate(File file) {
        candidate = file;
        // Picasso would show a cached copy of an earlier picture of the same path
        Picasso.with(this).invalidate(file);
        Picasso.with(this).load(file).error(R.drawable.no_image_available).into(imageView);
        buttonConfirm.setEnabled(true);
    }

    private void setupEventSubscribers() {
        addEventSubscriber(new EventSubscriber<RoomAvatarUploadSuceeded>() {
            @Override
            public void handleEvent(final RoomAvatarUploadSuceeded event) {
                // runOnUiThread runs the block at once when the event already arrives on the main
                // thread, and posts it otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Static fields read by the chat room screens after this one finishes; the
                        // flag tells them the URL is new.
                        ChatroomActivity.avatarRoom = event.getUrlAvatar();
                        ChatroomActivity.avatarRoomTF = true;
                        finish();
                    }
                });
            }
        });
        addEventSubscriber(new EventSubscriber<RoomAvatarUploadFailed>() {
            @Override
            public void handleEvent(RoomAvatarUploadFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen stays open with the same candidate, so Save can be pressed
                        // again.
                        progressDialog.dismiss();
                        Toast.makeText(ConfirmationRoomPicture.this, "Failed to change the room picture", Toast.LENGTH_SHORT).show();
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
        // Closes a progress dialog still showing if the screen goes away during an upload.
        progressDialog.dismiss();
    }
}
