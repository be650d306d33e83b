/*
 * Shows a room's details screen: a collapsing toolbar whose title and picture come from static
 * fields of ChatroomActivity, and a participant list loaded through a presenter. onCreate finds
 * the room from the roomId extra, sets up the toolbar, picture and progress dialog, and creates
 * the presenter. onStart then asks the presenter for participants, and the presenter answers
 * through the RoomParticipantsView methods. ChatroomActivity.avatarRoomTF is state shared between
 * the screens: when false the picture comes from ChatroomActivity.avatarRoom; when true, onResume
 * reloads it from the room's avatar attribute and clears the flag. Tapping either picture opens
 * ConfirmationRoomPicture with an avatar and the room id.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.presenter.RoomParticipantsPresenter;
import com.peldavik.android.ui.presenter.RoomParticipantsPresenterImpl;
import com.peldavik.android.ui.view.RoomParticipantsView;
import com.peldavik.android.ui.viewadapter.ParticipantListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Participant;
import us.calnerio.model.Room;
import us.calnerio.model.User;

public class RoomInfoActivity extends AppCompatActivity implements RoomParticipantsView{
    private PeldavikApplication app;
    private RecyclerView recyclerView;
    private RoomParticipantsPresenter roomParticipantsPresenter;
    private RecyclerView.LayoutManager roomParticipantsLayoutManager;
    private ParticipantListAdapter participantsAdapter;
    private ProgressDialog d;
    private Room room;
    private int roomIdSelected;
    private static final String TAG = "RoomInfoActivity";
    
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();
    private User user;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView imageView,imageView_icon_room_dp;
    /**
     * Shown while participants load; showParticipants dismisses it.
     */
    ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the window transitions before the content view is inflated.
        initActivityTransitions();
        setContentView(R.layout.activity_room_info);

        // Defaults to 0 when the extra is missing, and that id is passed unchanged to user.getRoom
        // and to the presenter.
        roomIdSelected = getIntent().getIntExtra("roomId", 0);
        
        app = (PeldavikApplication) getApplication();

        user = app.getSignedInUser();
        // The click handlers and onResume read room.id and its attributes, so they depend on
        // getRoom having found the room.
        room = user.getRoom(roomIdSelected);
        user.getSelected();
        
        setupToolbar();

        // Gives the app bar the transition name "room_picture" so it can take part in a
        // shared-element transition, and postpones the enter transition until the views and the
        // picture are set up below.
        ViewCompat.setTransitionName(findViewById(R.id.app_bar_layout), "room_picture");
        supportPostponeEnterTransition();

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        // The title is a static field of ChatroomActivity; a NullPointerException here is caught
        // and printed, so the screen still opens without a title.
        try {
            collapsingToolbarLayout.setTitle(ChatroomActivity.roomNameCompany);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(android.R.style.TextAppearance_Large);
        collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT_BOLD);
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.white));
        collapsingToolbarLayout.setExpandedTitleTextAppearance(android.R.style.TextAppearance_Large);

        imageView = (ImageView) findViewById(R.id.imageView_room_dp);
        imageView_icon_room_dp = (ImageView) findViewById(R.id.imageView_icon_room_dp);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag picks the avatar to pass: when false, the value cached in
                // ChatroomActivity.avatarRoom; when true, the room's "avatar" attribute.
                if (ChatroomActivity.avatarRoomTF == false) {

                    startActivity(new Intent(RoomInfoActivity.this, ConfirmationRoomPicture.class)
                                    .putExtra("avatar", ChatroomActivity.avatarRoom)
                                    .putExtra("room_id", room.id)
                    );
                }else {
                    startActivity(new Intent(RoomInfoActivity.this, ConfirmationRoomPicture.class)
                                    .putExtra("avatar", room.getAttribute("avatar"))
                                    .putExtra("room_id", room.id)
                    );
                }
            }
        });

        // The icon always passes the room's attribute, whatever the flag says.
        imageView_icon_room_dp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RoomInfoActivity.this, ConfirmationRoomPicture.class)
                                .putExtra("avatar", room.getAttribute("avatar"))
                                .putExtra("room_id", room.id)
                );
            }
        });

        // onCreate loads the picture only when the flag is false; when it is true, onResume, which
        // runs right after, loads it.
        if (ChatroomActivity.avatarRoomTF == false) {
            Log.d(TAG, "onCreate false: " + ChatroomActivity.avatarRoom);
            // Picasso shows no_image_available while loading and if the image cannot be loaded.
            Picasso.with(this).load(ChatroomActivity.avatarRoom)
                    .placeholder(R.drawable.no_image_available)
                    .error(R.drawable.no_image_available)
                    .into(imageView);
        }
        supportStartPostponedEnterTransition();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
        setProgressBarVisibility(true);

        recyclerView = (RecyclerView) findViewById(R.id.participants_recycler_list);
        // The presenter gets the app and this view; it must exist before onStart calls
        // loadParticipants.
        roomParticipantsPresenter = new RoomParticipantsPresenterImpl(app, this);
        roomParticipantsLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(roomParticipantsLayoutManager);

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // When the flag is set, the picture is taken from the room's current avatar attribute. The
        // flag is then reset to false, so later resumes and the next onCreate go back to
        // ChatroomActivity.avatarRoom until something sets it again.
        if (ChatroomActivity.avatarRoomTF == true) {
            Log.d(TAG, "onResume: ");
            Log.d(TAG, "onCreate: " + room.getAttribute("avatar"));
            String avatar = room.getAttribute("avatar");
            Picasso.with(this).load(avatar).placeholder(R.drawable.no_image_available)
                    .error(R.drawable.no_image_available)
                    .into(imageView);
            ChatroomActivity.avatarRoomTF = false;
        }
    }

    private void initActivityTransitions() {
        // Slide and window transitions exist only from API 21, so older devices keep the default
        // animation.
        if (Build.VERSION.SDK_INT >= 21) {
            Slide transition = new Slide();
            // Excluding the status bar background keeps it from sliding along with the content.
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        // Runs on every start, so returning from ConfirmationRoomPicture or elsewhere reloads the
        // list and builds a new adapter.
        roomParticipantsPresenter.loadParticipants(roomIdSelected);
    }
    
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbar.setTitleTextAppearance(this, android.R.style.TextAppearance_Large);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home area with a logo, and icon_peldavik replaces the default up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_peldavik);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        roomParticipantsPresenter.removeEventSubscriber();
        // Closes the loading dialog if the screen goes before the participants arrive.
        progressDialog.dismiss();
    }

    public void hideSoftKeyboard() {
        // Acts only when a view has focus, since the window token comes from the focused view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                Intent upIntentToAllRoom = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance, removes the
                // activities above it, and hands the intent to it instead of recreating it.
                upIntentToAllRoom.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntentToAllRoom);



                break;
        }
        // After navigating up, the home case still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showParticipants(final List<Participant> participants) {
        // Posts the work to the UI thread so the presenter can call from any thread; each call
        // replaces the adapter with a new one built over the given list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                participantsAdapter = new ParticipantListAdapter(RoomInfoActivity.this, participants);
                recyclerView.setAdapter(participantsAdapter);

                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                progressDialog.dismiss();
            }
        });
       
    }

    /**
     * Empty: progress requests from the presenter are ignored, and the activity uses its own
     * progressDialog instead.
     */
    @Override
    public void showProgressDialog(String content) {
    }

    @Override
    public void hideProgressDialog() {

    }



    @Override
    public void showToast(final String message) {
        // Posted to the UI thread for the same reason as showParticipants, so the presenter can
        // report messages from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RoomInfoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
}
