/*
 * Shows a preview of an image about to be shared into a chat room and lets the user send or cancel
 * it. The image path arrives as the "imageToShare" intent extra. onCreate binds the views,
 * attaches the listeners and then decodes the file into the preview. Sending passes the incoming
 * room, topic, text and image extras unchanged to ChatroomActivity. Sending, cancelling and the
 * home button all clear the static RoomListActivity.shareMode flag, which this activity shares
 * with RoomListActivity.
 */
package com.peldavik.android.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;

import java.io.File;
import java.io.IOException;

public class ShareConfirmationActivity extends AppCompatActivity {

    private static final String TAG = "ShareConfirmation";
    /**
     * Assigned in onCreate before setupView runs, because setupView reads the current room and
     * topic selection through it.
     */
    private PeldavikApplication app;
    private ImageView imageView;
    private Button buttonCancel;
    private Button buttonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation_share_image);
        app = (PeldavikApplication) getApplication();
        String imageToShare = getIntent().getStringExtra("imageToShare");
        // setupView must run before the other two calls, since it assigns imageView and both
        // buttons, which setupViewListener and setImage dereference.
        setupView();
        setupViewListener();
        setImage(imageToShare);
    }

    private void setImage(String imageToShare) {
        // The extra holds a filesystem path, so it is wrapped as a file Uri that the content
        // resolver can open.
        Uri uri = Uri.fromFile(new File(imageToShare));
        Bitmap bitmap;
        try {
            // Decodes the whole image at full size; on IOException the stack trace is printed and
            // no bitmap is placed in the preview.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            // Clears any resource drawable before the decoded bitmap takes its place.
            imageView.setImageResource(0);
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /***
     * build view Action
     */
    private void setupViewListener() {
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomListActivity.shareMode = false;
                Intent i = new Intent(ShareConfirmationActivity.this, ChatroomActivity.class);
                // Values are copied from this activity's own intent, and missing room or topic ids
                // are forwarded as -1.
                i.putExtra("roomId", getIntent().getIntExtra("roomId", -1));
                i.putExtra("topicId", getIntent().getIntExtra("topicId", -1));
                i.putExtra("textToShare", getIntent().getStringExtra("textToShare"));
                i.putExtra("imageToShare", getIntent().getStringExtra("imageToShare"));
                startActivity(i);
                // Finishing removes the confirmation screen, so pressing Back in the chat room
                // does not return to it.
                finish();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomListActivity.shareMode = false;
                finish();
            }
        });
    }

    /***
     * build view default
     */
    private void setupView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        // Title and subtitle come from the room and topic of the selection held by the application
        // object, so that selection must already be set when this activity starts.
        toolbarTitle.setText(app.getSignedInUser().getSelected().getRoom().getName());
        toolbarSubtitle.setText(app.getSignedInUser().getSelected().getTopic().title);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow stays hidden; the icon is only registered as its indicator.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_peldavik);
        }

        imageView = (ImageView) findViewById(R.id.imageView_confirmation);
        buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonSend = (Button) findViewById(R.id.button_send);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home item clears shareMode here; every item, home included, then falls
                // through to the superclass handling.
                RoomListActivity.shareMode = false;
                NavUtils.getParentActivityIntent(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
