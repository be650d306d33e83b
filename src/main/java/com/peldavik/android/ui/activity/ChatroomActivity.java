/*
 * Shows one chat room: a left sliding menu of topics, a right menu of files and links, the
 * comments of the selected topic, a comment box with emoji and mention completion, and two reveal
 * panels for room actions and attachments. onCreate reads the room, topic, comment and share
 * extras from the launching intent and builds every view and adapter in setupView. It then asks
 * the presenter to select the room, or to load it from a mention. The presenter answers through
 * the ChatroomView methods, and most of those post their view work with runOnUiThread. The user's
 * Selected object is state shared by the adapters, the click handlers and the presenter. Download
 * and upload progress reaches the list rows through view tags stored on TopicFile and
 * TopicFileCandidate objects.
 */
package com.peldavik.android.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.fragment.RightMenuFragment;
import com.peldavik.android.ui.presenter.ChatroomPresenter;
import com.peldavik.android.ui.presenter.ChatroomPresenterImpl;
import com.peldavik.android.ui.utils.MenuAttachment;
import com.peldavik.android.ui.utils.SoftKeyboardUtils;
import com.peldavik.android.ui.view.ChatroomView;
import com.peldavik.android.ui.viewadapter.CommentBoxAdapter;
import com.peldavik.android.ui.viewadapter.CommentListAdapter;
import com.peldavik.android.ui.viewadapter.TopicListAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import io.codetail.animation.SupportAnimator;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.Comment;
import us.calnerio.model.CommentCandidate;
import us.calnerio.model.Mention;
import us.calnerio.model.Room;
import us.calnerio.model.Topic;
import us.calnerio.model.TopicCandidate;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.TopicFileUploadAgent;
import us.calnerio.model.User;

/**
 * The presenter drives this screen through the ChatroomView methods. MenuAttachment delivers its
 * item clicks through onItemAttachmentClicked. The presenter is created in onCreate with this
 * activity passed as both its context and its view.
 */
public class ChatroomActivity extends AppCompatActivity implements MenuAttachment.onMenuAttachmentClickedListener,
        ChatroomView {
    /**
     * Permission request codes. checkPermission passes them to the platform, and
     * onRequestPermissionsResult acts only on READSTORAGE, which opens the file picker.
     */
    static final int READSTORAGE = 100;
    static final int WRITESTORAGE = 200;
    static final int CAMERA = 300;
    static final int READCONTACTS = 400;
    static final int GETACCOUNTS = 500;

    private static final String COMMENT_BOX_HINT = "Write Your Message Here";
    /**
     * -1 means no starting topic has been chosen yet. setupChatroom replaces it with the room's
     * last active topic, and it is reset to -1 once that topic has been selected.
     */
    private static final int STARTING_TOPIC_ID_SENTINEL_VALUE = -1;
    private static final String TAG = "ChatroomActivity";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult to decide where the
     * file path comes from.
     */
    private static final int UPLOAD_FROM_FILE = 101;
    private static final int UPLOAD_FROM_CAMERA = 102;
    private android.view.ActionMode actionMode;
    private PeldavikApplication app;
    private User user;
    /**
     * Topic to open first: the intent's topicId when one is given, otherwise the sentinel until
     * setupChatroom fills it in.
     */
    private int startingTopicId = STARTING_TOPIC_ID_SENTINEL_VALUE;
    /**
     * Both are read from intent extras, so they are null when the extra is absent. Every use
     * checks for null and for an empty string before acting.
     */
    private String textToShare = "";
    private String imageToShare = "";
    private Room room;

    private ChatroomPresenter chatroomPresenter;

    private ProgressBar progressBarOnTop;
    private ProgressBar progressBarOnTopic;
    private MultiAutoCompleteTextView commentBox;
    private ListView topicListView;
    private TopicListAdapter topicListAdapter;
    private CommentListAdapter commentListAdapter;
    private ListView commentListView;
    /**
     * The user's current room and topic selection. It is taken from the signed-in user in
     * onCreate, handed to the three adapters in setupView, and replaced by putUserSelectedObject.
     */
    private User.Selected selected;

    /**
     * Holds the comment adapter's count as it was just before the last refresh in
     * updateCommentList.
     */
    int countCek;

    // Declare Dialog
    private ProgressDialog progressDialogChatroom;

    private TextView actionBarTitle;
    private TextView actionbarSubTitle;
    private TextView roomTitle;

    /**
     * Delay in milliseconds before the mention banner checks whether it can slide away.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * These static fields are shared by every instance of this screen. avatarRoom comes from the
     * room's "avatar" attribute, and roomNameCompany holds the room name as truncated by
     * setupChatroom.
     */
    public static Boolean avatarRoomTF = false;
    public static String avatarRoom;
    public static String roomNameCompany;

    private View rootView;
    private ImageView emojiBtn;
    private EmojiconsPopup emojiPopup;

    private ImageView roomActionInvite;
    private ImageView roomActionUsers;
    private ImageView roomActionShare;
    private ImageView roomActionLeave;

    private LinearLayout linRoomActionInvite;
    private LinearLayout linRoomActionUsers;
    private LinearLayout linRoomActionShare;
    private LinearLayout linRoomActionLeave;

    private LinearLayout revealAttachmentView;
    private LinearLayout revealRoomActionView;

    //menu attachment in Chat activity
    private ImageView attachPicture;
    private ImageView attachAudio;
    private ImageView attachFile;
    private ImageView attachVideo;

    private LinearLayout linAttachPicture;
    private LinearLayout linAttachAudio;
    private LinearLayout linAttachFile;
    private LinearLayout linAttachVideo;

    private SharedPreferences sharedPreferences;

    private CommentBoxAdapter commentBoxAdapter;
    private int roomId;

    /**
     * Number of mention banners shown whose hide timer has not yet fired. Each
     * showInnerNotification adds one, and each timer removes one.
     */
    private int queueNotif = 0;
    private RelativeLayout innerNotification;

    private ActionBar actionBar;

    private Menu menu_loading;
    private SlidingMenu menu;

    /**
     * Comment list row that is highlighted for a mention. Row 0 is the load-more header, so a
     * comment index is stored plus one.
     */
    private int mentionPosition = 0;

    private MenuAttachment menuDialog;

    private Uri cameraOutputUri;

    ProgressDialog progressDialog;

    /**
     * Remembers which attachment type was tapped, so the permission callback can pick the same
     * MIME filter after the asynchronous request returns.
     */
    private int idClickedOption;

    // Grey action bar and "Connecting..." subtitle while offline
    private ConnectivityStateListener connectvitiyStateListener = new ConnectivityStateListener() {
        @Override
        public void onNetworkDisconnected() {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
            actionbarSubTitle.setText("Connecting...");
        }

        @Override
        public void onNetworkConnected() {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#009688"));
            actionBar.setBackgroundDrawable(colorDrawable);
            // The topic title comes back only if a topic is selected. Otherwise the subtitle keeps
            // showing "Connecting...".
            if (selected != null && selected.getTopic() != null) {
                actionbarSubTitle.setText(selected.getTopic().title);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room);

        // Lays the content out as though the navigation bar were hidden, so the layout can extend
        // under it.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        app = (PeldavikApplication) this.getApplication();

        // The activity expects a signed-in user. selected is captured here, before the presenter
        // or any adapter exists.
        user = app.getSignedInUser();
        selected = user.getSelected();

        chatroomPresenter = new ChatroomPresenterImpl(app, this, this);

        // Load dialog
        progressDialog = new ProgressDialog(ChatroomActivity.this);
        // menu_loading is assigned only in onCreateOptionsMenu, so this call and the one below do
        // nothing until the options menu has been created.
        setRefreshActionButtonState(true);

        if (progressDialog.isShowing()){
            progressDialog.dismiss();
            setRefreshActionButtonState(false);
        }

        // The field starts false and becomes true only when the load-more header is pressed.
        loadMoreChat = false;

        Intent intent = getIntent();
        // The presenter receives the intent and the preferences before any select or load call, so
        // those calls can read them.
        chatroomPresenter.putIntent(intent);

        sharedPreferences = getSharedPreferences("PeldavikPreferences", MODE_PRIVATE);
        // A mention id saved in preferences, with 0 when none is stored. It is passed to
        // loadRoomFromMention.
        final int mention_id = sharedPreferences.getInt("mention_id", 0);
        chatroomPresenter.putSharedPreferences(sharedPreferences);

        try {
            // -1 marks an absent extra. A roomId of -1 ends the screen, and a topicId of -1 leaves
            // the starting topic to setupChatroom.
            int roomId = intent.getIntExtra("roomId", -1);
            final int topicId = intent.getIntExtra("topicId", -1);
            final int commentId = intent.getIntExtra("commentId", -1);

            isFromMention = intent.getBooleanExtra("isFromMention", false);

            textToShare = intent.getStringExtra("textToShare");
            imageToShare = intent.getStringExtra("imageToShare");

            // The room is looked up a second time with 0 as the default id, only to read its
            // avatar. The catch-all below leaves avatarRoom unchanged if the lookup or the
            // attribute read fails.
            int roomIdSelected = getIntent().getIntExtra("roomId",0);
            room = user.getRoom(roomIdSelected);

            user.getSelected();

            try {
                avatarRoom = room.getAttribute("avatar");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (roomId != -1) {
                // setupView has to run before the presenter is asked to select anything. Its
                // callbacks use the title views and adapters that setupView creates, and a
                // runOnUiThread call made on the main thread runs at once.
                setupView(roomId);
                app.getConnectivityStatePublisher().addListener(connectvitiyStateListener);

                if (isFromMention) {
                    try {
                        isInitialFromMention = true;
                        // Opens the room at a mentioned comment rather than at the usual starting
                        // topic. isInitialFromMention stays true until scrollToSpecificPosition
                        // handles the mention.
                        chatroomPresenter.loadRoomFromMention(roomId, topicId, mention_id, isFromMention, commentId);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed selection ends the screen before the starting topic or a shared
                    // image is handled.
                    boolean isSuccess = chatroomPresenter.selectRoom(roomId);
                    if (!isSuccess) {
                        finish();
                        return;
                    }
                }

                startingTopicId = STARTING_TOPIC_ID_SENTINEL_VALUE;
                if (topicId != -1) {
                    startingTopicId = topicId;
                }

                // The field is set only now, and sendSharedImage below reads it. Setting it after
                // that call would upload into the wrong room.
                this.roomId = roomId;

                sendSharedImage();
            } else {
                finish();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads an image path passed in by a share intent. The candidate takes roomId and
     * startingTopicId as they are at this point, so with no topicId extra it carries the sentinel
     * -1. Each upload gets a fresh random UUID.
     */
    private void sendSharedImage() {
        if(imageToShare!=null && !imageToShare.isEmpty()) {
            File toUpload = new File(imageToShare);
            TopicFileUploadAgent uploadAgent = app.getTopicFileUploadAgent();
            TopicFileCandidate tfc = new TopicFileCandidate(roomId, startingTopicId, toUpload, UUID.randomUUID().toString());
            chatroomPresenter.uploadFile(tfc, uploadAgent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate. The listener captures this
        // activity and its views.
        app.getConnectivityStatePublisher().removeListener(connectvitiyStateListener);

        chatroomPresenter.deselectRoomAndTopic();

        // Removing the event subscriber runs on a new thread, so onDestroy returns without waiting
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                chatroomPresenter.removeEventSubscriber();
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop hides the load-more header and onStart shows it again. The header view exists
        // only after setupView has run.
        if (loadMoreView.getVisibility() == LinearLayout.GONE) {
            loadMoreView.setVisibility(LinearLayout.VISIBLE);
        }

        final long dalaySecond = 500;
        Handler h = new Handler(getMainLooper());
        // Half a second after the start, three checks are combined: the room dialog is not already
        // showing, no topic is selected or the selected topic has no comments, and the window is
        // on screen. Only when all three hold is the dialog's "Loading room" message set.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                try{
                    //this for checking if loading activity showed or not
                    boolean showLoadingBoolean = progressDialogChatroom.isShowing();
                    boolean topicValueConditional = false;

                    if(user.getSelected().getTopic() == null || user.getSelected().getTopic().comments_().size() == 0) {
                        topicValueConditional = true;
                    }

                    boolean windowCondition = getWindow().getDecorView().getRootView().isShown();

                    if (!showLoadingBoolean && topicValueConditional && windowCondition) {
                        progressDialogChatroom.setMessage("Loading room");
                    }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }, dalaySecond);
    }

    @Override
    protected void onStop() {
        super.onStop();

        loadMoreView.setVisibility(LinearLayout.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (selected.getTopic() != null) {

                // The application records which topic is in the foreground while this screen is
                // resumed. onPause sets it back to 0.
                app.setCurrentTopicId(selected.getTopic().id);
                actionbarSubTitle.setText(selected.getTopic().title);
            }

            // Both lists are refreshed in case the shared selection changed while the screen was
            // paused.
            commentListAdapter.notifyDataSetChanged();
            topicListAdapter.notifyDataSetChanged();
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // 0 marks that no topic of this screen is in the foreground.
            app.setCurrentTopicId(0);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /*
        Binds the views, listeners and adapters of the room screen.
     */
    private void setupView(final int roomId) {
        progressBarOnTop = (ProgressBar) findViewById(R.id.progressbar);
        // Both the indeterminate and the progress drawables are tinted, so the bar has the same
        // color in either mode.
        progressBarOnTop.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary_dark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        progressBarOnTop.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary_dark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        progressBarOnTop.setIndeterminate(true);
        progressBarOnTop.setVisibility(View.GONE);
        // Starts hidden, which also clears the refresh spinner in the options menu if that menu
        // exists.
        showProgressBarOnTop(false);
        setRefreshActionButtonState(false);

        // Created here, so showProgressDialog, hideProgressDialog and
        // getShowingProgressDialogStatus only work after setupView.
        progressDialogChatroom = new ProgressDialog(ChatroomActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        LinearLayout toolbarParent = (LinearLayout) findViewById(R.id.toolbar_parent);
        actionBarTitle = (TextView) findViewById(R.id.toolbar_title);
        actionbarSubTitle = (TextView) findViewById(R.id.toolbar_subtitle);
        actionBarTitle.setText(Html.fromHtml("<b>q</b>iscus"));
        // Placeholder until onResume, the connectivity listener or setActionbarSubtitleText puts a
        // topic title in.
        actionbarSubTitle.setText("tap here for room info");

        //set chevron after text on toolbar
        Drawable image;
        if (Build.VERSION.SDK_INT >= 21) {
            image = getResources().getDrawable(R.drawable.chevron, this.getTheme());
        } else {
            image = getResources().getDrawable(R.drawable.chevron);
        }
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its intrinsic size first.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        actionBarTitle.setCompoundDrawables(null, null, image, null);
        actionBarTitle.setCompoundDrawablePadding(8);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            // The built-in title is switched off because the custom toolbar TextViews show the
            // room name instead.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_humberger);
        }

        // Tapping anywhere on the toolbar opens or closes the room action panel.
        toolbarParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    showRoomActionDialog();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        });

        //Slide menu and right slide menu
        rootView = findViewById(R.id.RelativeLayout1);
        // LEFT_RIGHT gives two drawers. The primary menu layout holds the topic list, and the
        // secondary one holds the right menu fragment added further down.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(true);
        menu.setFadeDegree(0.1f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menu.setMenu(R.layout.menu);
        menu.setSecondaryMenu(R.layout.right_slide_menu);

        // load files and links of the selected topic when the right menu opens
        menu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {

                try {
                    // nothing to load if no topic is selected yet
                    if(user.getSelected() == null || user.getSelected().getTopic() == null)
                        return;
                    // The presenter is asked for both files and links of the topic that is
                    // selected at the moment the right menu opens.
                    int selectedTopicId = user.getSelected().getTopic().id;
                    chatroomPresenter.loadTopicFiles(selectedTopicId);
                    chatroomPresenter.loadTopicLinks(selectedTopicId);
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

                // hide the keyboard if a view has focus
                View view = ChatroomActivity.this.getCurrentFocus();
                if (view != null) {
                    SoftKeyboardUtils.hideSoftKeyboard(ChatroomActivity.this, view);
                }
            }
        });

        // The left menu hides the keyboard on open, like the right one, so the drawer is not drawn
        // under it.
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // hide the keyboard if a view has focus
                View view = ChatroomActivity.this.getCurrentFocus();
                if (view != null) {
                    SoftKeyboardUtils.hideSoftKeyboard(ChatroomActivity.this, view);
                }
            }
        });

        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
            }
        });

        progressBarOnTopic = (ProgressBar) findViewById(R.id.progressBarTopic);
        emojiBtn = (ImageView) findViewById(R.id.emoji_btn);
        commentBox = (MultiAutoCompleteTextView) findViewById(R.id.editTextPutComment);
        commentBox.setHint(COMMENT_BOX_HINT);

        topicListView = (ListView) findViewById(R.id.lvSlideMenu);
        // Single choice lets the topic list show which topic is checked.
        topicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the topic changes. The list has no header, so the click
                // position indexes the room's topics directly.
                menu.toggle();
                try{
                    int selectedTopicId = selected.getRoom().topics_().get(position).id;
                    // Leaving the mentioned topic clears its highlight and ends the mention state,
                    // so later selection changes do not touch that row.
                    if(isFromMention) {
                        commentListAdapter.selectView(mentionPosition, false);
                        isFromMention = false;
                    }
                    chatroomPresenter.selectTopic(selectedTopicId);
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }


            }
        });
        // long click on a topic asks to delete it
        topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                     // Returning true consumes the long press, so the list does not also deliver a
                     // click that would select the topic.
                     deleteTopicDialog(selected.getRoom().topics_().get(position).title, selected.getRoom().topics_().get(position).id);
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
                return true;
            }
        });

        roomTitle = (TextView) findViewById(R.id.room_title);

        // The topic list stays hidden behind its spinner until the presenter calls
        // hideProgressBarOnTopic.
        showTopicProgressBar(true);

        commentListView = (ListView) findViewById(R.id.CommentListView);
        //For compatible multiple select for Android API 11 and below
        if (!app.isAndroidVersionBelow11()) {
            commentListView.setChoiceMode(commentListView.CHOICE_MODE_MULTIPLE_MODAL);
        } else {
            commentListView.setChoiceMode(commentListView.CHOICE_MODE_MULTIPLE);
        }

        actionMode = null;

        // With stacking from the bottom and normal transcript mode, new comments scroll into view
        // only when the list is already at its end.
        commentListView.setStackFromBottom(true);
        commentListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // while the action mode is active, a click only toggles the selection
                    if (actionMode != null)
                    {

                        try
                        {
                            // actionMode is assigned only by the long-click path used below API
                            // 11. The title is computed before the toggle: with two rows selected,
                            // selecting a third shows "3 selected".
                            if(app.isAndroidVersionBelow11()) {

                                int checkedCount = commentListAdapter.getSelectedCount() + 1;
                                actionMode.setTitle(checkedCount + " selected");

                                commentListAdapter.toggleSelection(position);
                            }

                            return;

                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                        }
                    }

                    // Row 0 is the load-more header, and the list reports a null item for it, so
                    // the null check below skips it.
                    Comment c = (Comment) parent.getItemAtPosition(position);

                    if (c != null && c.isAttachment()) {

                        // request storage permission on API 22 and above
                        if (Build.VERSION.SDK_INT > 21){
                            // The storage request is only started here. The download below goes
                            // ahead without waiting for the answer.
                            checkPermission(ChatroomActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE,WRITESTORAGE);
                        }

                        TopicFile file = selected.getTopic().getTopicFileFromAttachment(c);
                        if (file != null) {
                            // A file with no content has not been downloaded yet. The row is
                            // disabled to block repeated taps, and progress comes back through
                            // showProgressedTopicFileLoad and the other TopicFile callbacks.
                            if (file.getContent() == null) {
                                // file is not yet downloaded
                                if (view.isEnabled()) {
                                    view.setEnabled(false);
                                }
                                selected.getTopic().loadFile(file, app.getTopicFileLoadAgent());
                                // The row stores its info TextView and progress bar as tags on the
                                // file. Without them there is no view to update. This click
                                // already runs on the main thread, so the posted runnable runs at
                                // once.
                                if (file.hasTag("info") && file.hasTag("progressBar")) {
                                    final TextView textInfo = (TextView) file.getTag("info");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textInfo.setText("downloading...");
                                            textInfo.invalidate();
                                        }
                                    });
                                }
                            } else {
                                // the file has already been downloaded
                                String ext = file.getExtension();
                                if (ext != null) {
                                    // launch the file
                                    MimeTypeMap mimetype = MimeTypeMap.getSingleton();
                                    // The MIME type comes only from the extension, for example
                                    // "pdf". An unknown extension gives a null type, which still
                                    // goes into the view intent.
                                    String mime = mimetype.getMimeTypeFromExtension(ext);

                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(file.getContent()), mime);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(ChatroomActivity.this, "No application can handle this file type (" + file.getExtension() + ")",
                                                Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        });

        // Selection handling has to be installed before the list gets its adapter and any rows
        // exist.
        registerMultipleSelect(app);

        // create attachment menu
        registerAttachmentMenu();

        // right slide menu content
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The right drawer's content is a fresh RightMenuFragment placed into its container.
        fragmentManager.beginTransaction().replace(R.id.right_menu_container, new RightMenuFragment()).commit();

        registerForContextMenu(commentListView);

        // The load-more header is built in code: a grey bar with centered white text. It is added
        // as a list header below.
        loadMoreView = new LinearLayout(ChatroomActivity.this);
        loadMoreView.setBackgroundColor(Color.parseColor("#AAAAAAAA"));
        loadMoreView.setOrientation(LinearLayout.HORIZONTAL);
        loadMoreView.setGravity(Gravity.CENTER);
        TextView text = new TextView(ChatroomActivity.this);
        text.setText("Press to load earlier messages..");
        text.setTextColor(Color.WHITE);
        text.setPadding(0,20,0,20);
        loadMoreView.addView(text);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header hides itself first, so a second tap cannot start a second load. It
                // comes back at once when no topic is selected.
                loadMoreView.setVisibility(LinearLayout.GONE);

                // clear the mention highlight before loading older messages
                try{
                    commentListAdapter.selectView(mentionPosition, false);
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }


                if (selected.getTopic() == null) {
                    showLoadMoreView();
                    return;
                }

                loadMoreChat = true;

                try{
                    // The id of the first comment in the topic's list is passed as the boundary
                    // for the older page. A topic with no comments shows a toast instead of
                    // loading.
                    int topicIdToLoad = selected.getTopic().id;

                    if (selected.getTopic().comments_().size() > 0) {
                        int lastCommentId = selected.getTopic().comments_().get(0).getId();
                        chatroomPresenter.loadMoreComments(topicIdToLoad, lastCommentId);
                        hideLoadMoreView();
                    } else {
                        hideLoadMoreView();
                        Toast.makeText(ChatroomActivity.this, "you don't have any message", Toast.LENGTH_SHORT).show();
                    }
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }


            }
        });

        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent for blank text or when no room and topic are selected. "  hi  "
                // is sent as "hi", and "   " is not sent.
                if (!commentBox.getText().toString().trim().isEmpty() && selected.getRoom() != null && selected.getTopic() != null) {
                    try {
                        int roomId = selected.getRoom().id;
                        int topicId = selected.getTopic().id;
                        String message = commentBox.getText().toString().trim();
                        // Each message gets a new random UUID as its unique id.
                        String uniqueId = UUID.randomUUID().toString();
                        chatroomPresenter.postComment(new CommentCandidate(roomId, topicId, message, uniqueId), false);
                        commentBox.setText("");
                        commentListAdapter.notifyDataSetChanged();
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }

                }
            }
        });

        findViewById(R.id.parent_add_topic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTopicDialog();
            }
        });

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try{
            // The header is added before setAdapter below. Older Android versions reject
            // addHeaderView after an adapter has been set.
            commentListView.addHeaderView(loadMoreView);
            hideLoadMoreView();
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }


        // All three adapters read the shared selection object given here. The comment adapter also
        // gets the file load agent for its attachment rows.
        topicListAdapter = new TopicListAdapter(this, R.layout.menu_item, selected);
        topicListView.setAdapter(topicListAdapter);

        commentListAdapter = new CommentListAdapter(this, R.layout.listview_item_row, selected, app.getTopicFileLoadAgent());
        commentListView.setAdapter(commentListAdapter);

        commentBoxAdapter = new CommentBoxAdapter(this, selected);
        commentBox.setAdapter(commentBoxAdapter);
        // The tokenizer makes completion start at the word under the cursor instead of at the
        // whole box.
        commentBox.setTokenizer(new SpaceTokenizer());

        emojiPopup = new EmojiconsPopup(rootView, this);
        // Sizes the popup to match the soft keyboard it replaces.
        emojiPopup.setSizeForSoftKeyboard();

        // If the emoji popup is dismissed, change emojiButton to smiley icon
        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emojiBtn, R.drawable.ic_emoticon);
            }
        });

        // If the text keyboard closes, also dismiss the emoji popup
        emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                if (emojiPopup.isShowing())
                    emojiPopup.dismiss();
            }
        });

        // On emoji clicked add it to editText
        emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                commentBox.append(emojicon.getEmoji());
            }
        });

        // On backspace clicked, emulate the KEYCODE_DEL key event
        emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A KEYCODE_DEL key event is sent to the comment box, so it deletes the character
                // before the cursor the way a hardware backspace would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                commentBox.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
        emojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If popup is not showing => emoji keyboard is not visible, we need to show it
                if (!emojiPopup.isShowing()) {
                    // If keyboard is visible, simply show the emoji popup
                    if (emojiPopup.isKeyBoardOpen()) {
                        emojiPopup.showAtBottom();
                        changeEmojiKeyboardIcon(emojiBtn, R.drawable.ic_hardware_keyboard);
                    }
                    // else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        SoftKeyboardUtils.showSoftKeyboard(getApplicationContext(), commentBox);
                        changeEmojiKeyboardIcon(emojiBtn, R.drawable.ic_hardware_keyboard);
                        emojiPopup.showAtBottomPending();
                    }
                }

                // If popup is showing, simply dismiss it to show the undelying text keyboard
                else {
                    emojiPopup.dismiss();
                }
            }
        });

        // room action reveal view: invite, users, share, leave
        revealRoomActionView = (LinearLayout) findViewById(R.id.reveal_room_action_items);

        // Both reveal panels start invisible. showRoomActionDialog and showAttachmentDialog
        // animate them in and out.
        revealRoomActionView.setVisibility(View.INVISIBLE);

        linRoomActionInvite = (LinearLayout) findViewById(R.id.lin_room_action_invite);
        linRoomActionUsers = (LinearLayout) findViewById(R.id.lin_room_action_users);
        linRoomActionShare = (LinearLayout) findViewById(R.id.lin_room_action_share);
        linRoomActionLeave = (LinearLayout) findViewById(R.id.lin_room_action_leave);

        linRoomActionInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentContact = new Intent(ChatroomActivity.this, ContactActivity.class);
                // The room id comes from the setupView parameter, so the contact screen gets the
                // room this screen was opened for.
                intentContact = intentContact.putExtra("roomId",roomId);
                startActivity(intentContact);
            }
        });

        linRoomActionUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // hand the room id back so the caller opens the room info
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("roomId", roomId);
                    // The caller gets a result code meaning "go to room info" together with the
                    // room id, then this screen closes.
                    setResult(UICodes.ChatRoomResultCode.RESULT_GO_TO_ROOM_INFO.value, returnIntent);
                    finish();

                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
        });

        linRoomActionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });


        linRoomActionLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              leaveDialog();
            }
        });

        // Attachment reveal View
        revealAttachmentView = (LinearLayout) findViewById(R.id.reveal_attachment_items);
        revealAttachmentView.setVisibility(View.INVISIBLE);

        commentListView.setEnabled(true);

        linAttachAudio = (LinearLayout) findViewById(R.id.lin_attach_audio);
        linAttachFile = (LinearLayout) findViewById(R.id.lin_attach_file);
        linAttachPicture = (LinearLayout) findViewById(R.id.lin_attach_picture);
        linAttachVideo = (LinearLayout) findViewById(R.id.lin_attach_video);

        // The ids match those in registerAttachmentMenu: 1 picture, 2 audio, 3 file, 4 video.
        // onItemAttachmentClicked turns them into MIME filters.
        linAttachAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemAttachmentClicked(2);
            }
        });
        linAttachFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemAttachmentClicked(3);
            }
        });
        linAttachPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemAttachmentClicked(1);
            }
        });
        linAttachVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemAttachmentClicked(4);
            }
        });

        // The mention banner that showInnerNotification fills in and slides in and out.
        innerNotification = (RelativeLayout) findViewById(R.id.inner_notification);

        // Runs last, after every view and adapter exists, because its results may update the
        // views.
        chatroomPresenter.loadMentionedComments();
    }

    // moves the mention highlight ten rows further
    private void count(){
        // Moves the highlight forward by ten rows: from row 5 the adapter is asked to highlight
        // row 15.
        mentionPosition += 10;
        Log.d(TAG,"mention position: new pos "+mentionPosition);
        commentListAdapter.selectView(mentionPosition, true);
    }

    // reveal animation state for the room action view
    int cxSRAD, cySRAD;
    int radiusSRAD;
    boolean hidden = true;

    private void showRoomActionDialog() {
        // get the center for the clipping circle
        cxSRAD = (revealRoomActionView.getLeft() + revealRoomActionView.getRight());
        cySRAD = revealRoomActionView.getTop();

        // get the final radius for the clipping circle
        radiusSRAD = Math.max(revealRoomActionView.getWidth(), revealRoomActionView.getHeight());

        // Below API 21 the library's SupportAnimator is used with a 250 ms eased reveal. Its
        // reverse is created up front so the closing animations can reuse it.
        if (Build.VERSION.SDK_INT < 21) {

            SupportAnimator animator =
                    io.codetail.animation.ViewAnimationUtils.createCircularReveal(revealRoomActionView, cxSRAD, cySRAD, 0, radiusSRAD);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(250);

            final SupportAnimator animator_reverse = animator.reverse();


            // When the panel opens, a touch listener goes on the comment list. A press or a
            // release on the list plays the closing animation, and its end hides both panels.
            if (hidden) {
                revealRoomActionView.setVisibility(View.VISIBLE);
                animator.start();
                hidden = false;

                commentListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart() {

                                    }

                                    @Override
                                    public void onAnimationEnd() {
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }

                                    @Override
                                    public void onAnimationCancel() {

                                    }

                                    @Override
                                    public void onAnimationRepeat() {

                                    }
                                });
                                animator_reverse.start();
                                break;
                            case MotionEvent.ACTION_UP:
                                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart() {

                                    }

                                    @Override
                                    public void onAnimationEnd() {
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }

                                    @Override
                                    public void onAnimationCancel() {

                                    }

                                    @Override
                                    public void onAnimationRepeat() {

                                    }
                                });
                                animator_reverse.start();
                                break;
                        }

                        // The event is still passed to the list's own onTouchEvent so scrolling
                        // keeps working. Returning true means the listener has handled it.
                        v.onTouchEvent(event);
                        return true;
                    }
                });

            } else {
                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        revealRoomActionView.setVisibility(View.INVISIBLE);
                        revealAttachmentView.setVisibility(View.INVISIBLE);
                        hidden = true;
                        commentListView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                animator_reverse.start();

            }

        } else if (Build.VERSION.SDK_INT >= 21) {

            // API 21 and above use the platform's circular reveal with its default duration. A new
            // animator is created for every reveal or hide because a platform Animator has no
            // reverse.
            if (hidden) {

                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(revealRoomActionView, cxSRAD, cySRAD, 0, radiusSRAD);
                revealRoomActionView.setVisibility(View.VISIBLE);
                anim.start();
                hidden = false;

                commentListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Shrinks from the full radius to 0, then hides both panels once
                                // it ends.
                                Animator anima = android.view.ViewAnimationUtils.createCircularReveal(revealRoomActionView, cxSRAD, cySRAD, radiusSRAD, 0);
                                anima.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }
                                });
                                anima.start();
                                break;
                            case MotionEvent.ACTION_UP:
                                Animator anime = android.view.ViewAnimationUtils.createCircularReveal(revealRoomActionView, cxSRAD, cySRAD, radiusSRAD, 0);
                                anime.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }
                                });
                                anime.start();
                                break;
                        }
                        v.onTouchEvent(event);
                        return true;
                    }
                });

            } else {
                // Second call while the panel is open: the panel shrinks closed and both panels
                // are reset.
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(revealRoomActionView, cxSRAD, cySRAD, radiusSRAD, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        revealRoomActionView.setVisibility(View.INVISIBLE);
                        revealAttachmentView.setVisibility(View.INVISIBLE);
                        hidden = true;
                        commentListView.setEnabled(true);
                    }
                });
                anim.start();
            }
        }

    }

    private void shareDialog() {
        final Room room = selected.getRoom();
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        // The dialog shows only the part after the last '/': "a/b/XYZ" shows "XYZ", and a value
        // with no '/' is shown whole. The share text below carries the full attribute.
        String showUrl = room.getAttribute("urlSecretCode");
        String showUrlFormated = showUrl.substring(showUrl.lastIndexOf("/") + 1);
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_SECRET_URL, showUrlFormated);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Hi, I'm inviting you to join '" + room.getName() + "' in Peldavik.\nClick on the link below \n" + room.getAttribute("urlSecretCode"));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
            @Override
            public void onClickedNegativeButton() {
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }


    private void leaveDialog() {
        final Room room = selected.getRoom();
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        // On confirm the presenter unfollows the room and this screen closes. Cancel does nothing.
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_UNFOLLOW, room.getName());
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                try{
                    Log.d("id room =", ""+room.id);

                    chatroomPresenter.unfollowRoom(room.id);
                    finish();
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onClickedNegativeButton() {
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());

    }

    /**
     * Shows the topic spinner or the topic list, never both. It runs synchronously, unlike
     * showProgressBarOnTopic and hideProgressBarOnTopic, which post to the UI thread.
     */
    private void showTopicProgressBar(boolean show) {
        if (show) {
            progressBarOnTopic.setVisibility(View.VISIBLE);
            topicListView.setVisibility(View.GONE);
        } else {
            progressBarOnTopic.setVisibility(View.GONE);
            topicListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the icon of the emoji / keyboard toggle button.
     *
     * @param iconTobeChanged button to update
     * @param smiley drawable resource to show
     */
    protected void changeEmojiKeyboardIcon(ImageView iconTobeChanged, int smiley) {

        iconTobeChanged.setImageResource(smiley);
    }


    /**
     * isFromMention is true while a mention highlight may be on screen. A topic click, a selection
     * change or a load-more tap clears it or its highlight. isInitialFromMention is set in
     * onCreate and cleared in scrollToSpecificPosition.
     */
    private boolean isFromMention;
    private boolean isInitialFromMention;

    // Create menu attachment for gallery, audio, file and video
    private void registerAttachmentMenu() {

        // This activity is the menu's listener, so item clicks arrive in onItemAttachmentClicked.
        // The ids here must match the MIME switches there and in onRequestPermissionsResult.
        menuDialog = new MenuAttachment(this);
        menuDialog.setOnMenuClickedListener(this);

        menuDialog.addItemMenu(1, "Gallery", R.drawable.ic_picture);
        menuDialog.addItemMenu(2, "Audio", R.drawable.ic_audio);
        menuDialog.addItemMenu(3, "File", R.drawable.ic_file);
        menuDialog.addItemMenu(4, "Video", R.drawable.ic_video);
    }

    /**
     * Synchronous version of showProgressBarOnTop and hideProgressBarOnTop. It keeps the top bar
     * and the refresh spinner in step.
     */
    private void showProgressBarOnTop(boolean show) {
        if (show) {
            progressBarOnTop.setVisibility(View.VISIBLE);
            setRefreshActionButtonState(true);
        } else {
            progressBarOnTop.setVisibility(View.GONE);
            setRefreshActionButtonState(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_on_chat_activity, menu);
        // Kept so setRefreshActionButtonState can find the refresh item. Before this runs the
        // field is null and that method does nothing.
        this.menu_loading = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The confirmation intent is kept in a field after it has been started.
     */
    Intent i;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        String filePathToUpload = "";

        // A cancelled pick or capture is ignored. For other results the request code decides where
        // the file path comes from.
        if (resultCode != RESULT_CANCELED) {

            if (requestCode == UPLOAD_FROM_FILE){

                if (data == null) {

                    Toast.makeText(getApplicationContext(), "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = data.getData();
                    // The library turns the content URI into a file path. The result may be null,
                    // which the check below handles.
                    filePathToUpload = FileUtils.getPath(ChatroomActivity.this, uri);
                }
            }
            else if (requestCode == UPLOAD_FROM_CAMERA){

                // cameraOutputUri has to be set before a camera capture returns. Without it only a
                // toast is shown.
                if (cameraOutputUri != null){
                    filePathToUpload = FileUtils.getPath(ChatroomActivity.this, cameraOutputUri);

                } else {

                    Toast.makeText(getApplicationContext(), "Unable to take a picture", Toast.LENGTH_SHORT).show();
                }

            }

            // A null or empty path means nothing usable came back, so no confirmation screen is
            // opened.
            if(filePathToUpload != null && !filePathToUpload.isEmpty()) {
                    try{

                    // Picking a file does not upload it here. The confirmation screen gets the
                    // room, the selected topic, any shared text and the path, and does the rest.
                    i = new Intent(ChatroomActivity.this, ShareConfirmationActivity.class);
                    i.putExtra("roomId", roomId);
                    i.putExtra("topicId", selected.getTopic().id);
                    i.putExtra("textToShare", textToShare);
                    i.putExtra("imageToShare", filePathToUpload);
                    startActivity(i);

                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
        }
    }

    private void createTopicDialog() {
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_TOPIC_CREATE, null);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                try{
                    // The new topic takes the current room id, the name typed into the dialog, and
                    // an empty string.
                    chatroomPresenter.createTopic(new TopicCandidate(selected.getRoom().id, result, ""));
                    SoftKeyboardUtils.hideSoftKeyboard(ChatroomActivity.this);
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onClickedNegativeButton() {
                // Cancel hides the keyboard only when it is open in the root view.
                if (SoftKeyboardUtils.isSoftKeyboardShown(ChatroomActivity.this, rootView)) {
                    SoftKeyboardUtils.hideSoftKeyboard(ChatroomActivity.this);
                }
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    private void deleteTopicDialog(String topic_name, final int topic_id) {
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        // The topic id is captured as final, so the confirm callback deletes the topic that was
        // long-pressed even if the list changes while the dialog is open.
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_TOPIC_DELETE, topic_name);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                try{
                    chatroomPresenter.deleteTopic(topic_id);
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    // Asks to delete the selected comments; list positions are offset by the load-more header
    private void deleteMessageDialog(final SparseBooleanArray selected) {


        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_MESSAGE_DEETE, null);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                try {

                    // Entries can stay in the array with false after a row is unchecked, so only
                    // true ones are deleted. With {3: true, 5: false}, only adapter item 2 is
                    // deleted.
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                            Comment selectedComment = (Comment) commentListAdapter.getItem(selected.keyAt(i) - 1);
                            chatroomPresenter.deleteComment(selectedComment.getId());

                        }
                    }
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onClickedNegativeButton() {

            }

        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button opens the left topic drawer. The refresh item only shows the spinner
            // before passing on to the superclass.
            case android.R.id.home:

                menu.showMenu();

                return true;
            case R.id.refresh:
                setRefreshActionButtonState(true);

                return super.onOptionsItemSelected(item);
            case R.id.add_attachment:

                // Show attachment menu to get item menu attachment
                try{
                    // The same button both opens and closes the attachment panel, because
                    // showAttachmentDialog decides by the shared hidden flag.
                    showAttachmentDialog();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                return super.onOptionsItemSelected(item);
            case R.id.action_show_attachments:
                menu.showSecondaryMenu();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
        This function creates "reveal" animation for attachment
     */
    int cx, cy;
    int radius;


    /**
     * Works like showRoomActionDialog on the attachment panel and shares its hidden flag. With the
     * room action panel open, this call takes the closing branch and hides both panels, and a
     * second call opens the attachment panel.
     */
    private void showAttachmentDialog() {
        // get the center for the clipping circle

        cx = (revealAttachmentView.getLeft() + revealAttachmentView.getRight());
        cy = revealAttachmentView.getTop();

        // get the final radius for the clipping circle
        radius = Math.max(revealAttachmentView.getWidth(), revealAttachmentView.getHeight());

        if (Build.VERSION.SDK_INT < 21) {

            SupportAnimator animator =
                    io.codetail.animation.ViewAnimationUtils.createCircularReveal(revealAttachmentView, cx, cy, 0, radius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(250);

            final SupportAnimator animator_reverse = animator.reverse();

            if (hidden) {
                revealAttachmentView.setVisibility(View.VISIBLE);
                animator.start();
                hidden = false;
                // The comment list stays enabled while the panel is open, so touching it can close
                // the panel.
                commentListView.setEnabled(true);

                commentListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart() {

                                    }

                                    @Override
                                    public void onAnimationEnd() {
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }

                                    @Override
                                    public void onAnimationCancel() {

                                    }

                                    @Override
                                    public void onAnimationRepeat() {

                                    }
                                });
                                animator_reverse.start();

                                break;
                            case MotionEvent.ACTION_UP:
                                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart() {

                                    }

                                    @Override
                                    public void onAnimationEnd() {
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }

                                    @Override
                                    public void onAnimationCancel() {

                                    }

                                    @Override
                                    public void onAnimationRepeat() {

                                    }
                                });
                                animator_reverse.start();
                                break;
                        }
                        v.onTouchEvent(event);
                        return true;
                    }
                });

            } else {
                animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {

                    }

                    @Override
                    public void onAnimationEnd() {
                        revealAttachmentView.setVisibility(View.INVISIBLE);
                        revealRoomActionView.setVisibility(View.INVISIBLE);
                        hidden = true;
                        commentListView.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                animator_reverse.start();

            }

        } else if (Build.VERSION.SDK_INT >= 21) {

            if (hidden) {

                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(revealAttachmentView, cx, cy, 0, radius);
                revealAttachmentView.setVisibility(View.VISIBLE);
                anim.start();
                hidden = false;

                commentListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Animator anima = android.view.ViewAnimationUtils.createCircularReveal(revealAttachmentView, cx, cy, radius, 0);
                                anima.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }
                                });
                                anima.start();
                                break;
                            case MotionEvent.ACTION_UP:
                                Animator anime = android.view.ViewAnimationUtils.createCircularReveal(revealAttachmentView, cx, cy, radius, 0);
                                anime.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        revealRoomActionView.setVisibility(View.INVISIBLE);
                                        revealAttachmentView.setVisibility(View.INVISIBLE);
                                        hidden = true;
                                        commentListView.setEnabled(true);
                                    }
                                });
                                anime.start();
                                break;
                        }
                        v.onTouchEvent(event);
                        return true;
                    }
                });

            } else {
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(revealAttachmentView, cx, cy, radius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        revealAttachmentView.setVisibility(View.INVISIBLE);
                        revealRoomActionView.setVisibility(View.INVISIBLE);
                        hidden = true;
                        commentListView.setEnabled(true);
                    }
                });
                anim.start();
            }
        }
    }

    @Override
    public void putUserSelectedObject(final User.Selected selected) {
        // Only this activity's field is replaced. The adapters keep the reference they were given
        // in setupView.
        this.selected = selected;
    }

    @Override
    public void setupChatroom(final User.Selected selected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set room name on top
                Room room = selected.getRoom();
                if (room != null) {

                    String roomName = room.getName();
                    // Long names are cut to 20 characters plus "...". A 25-character name is shown
                    // as its first 20 characters followed by "...", 23 characters in all.
                    if (roomName.length() > 20) {
                        roomName = roomName.substring(0, 20) + "...";
                    }
                    actionBarTitle.setText(roomName);
                    roomTitle.setText(roomName);
                    roomNameCompany = roomName;

                    try{
                        // With no topic given by the intent, the room's last active topic is used.
                        if (startingTopicId == STARTING_TOPIC_ID_SENTINEL_VALUE) {
                            startingTopicId = room.lastActiveTopicId_();
                        }
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }

                    // select the starting topic unless it is already the selected one
                    try{
                        // If the starting topic is already selected, the list only stops showing
                        // its loading state. The shared-text check below can still select it
                        // again.
                        if(selected.getTopic() != null && selected.getTopic().id == startingTopicId){
                            commentListAdapter.markDataSetFinishedLoading();
                            // A topic chosen to share into may have loaded before this screen
                            // heard it: loaded once more, it puts the shared text in the box.
                            if (textToShare != null && !textToShare.isEmpty()) {
                                textToShare = "";
                                chatroomPresenter.selectTopic(startingTopicId);
                            }
                        } else {
                            // The sentinel is restored after selecting, so a later setupChatroom
                            // call falls back to the room's last active topic again.
                            chatroomPresenter.selectTopic(startingTopicId);
                            startingTopicId = STARTING_TOPIC_ID_SENTINEL_VALUE;
                        }
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }

                    // Each topic of the room gets the string tag "isSelected" set to "false".
                    for (Topic topic : room.topics_()) {
                        topic.putTag("isSelected", "false");
                    }
                }
            }
        });
    }

    @Override
    public void updateCommentList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.d(TAG, "get chat count before: " + commentListAdapter.getCount());

                    // The count is taken before notifyDataSetChanged, so countCek holds the count
                    // from before this refresh.
                    countCek = commentListAdapter.getCount();

                    Log.d(TAG, "get chat view type count before: " + commentListAdapter.getViewTypeCount());
                    commentListAdapter.notifyDataSetChanged();
                    Log.d(TAG, "get chat count after: " + commentListAdapter.getCount());
                    Log.d(TAG, "get chat view type count after: " + commentListAdapter.getViewTypeCount());
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void updateTopicList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the presenter may call this from another thread.
                topicListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatroomActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void commentListStartedLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is told that loading has started, and commentListFinishedLoading
                // tells it that loading has ended.
                commentListAdapter.markDataSetStartedLoading();
            }
        });
    }

    @Override
    public void commentListFinishedLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentListAdapter.markDataSetFinishedLoading();
            }
        });
    }

    @Override
    public void showProgressBarOnTop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same effect as showProgressBarOnTop(true), but safe to call from the presenter's
                // threads.
                progressBarOnTop.setVisibility(View.VISIBLE);
                setRefreshActionButtonState(true);
            }
        });
    }

    @Override
    public void hideProgressBarOnTop() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarOnTop.setVisibility(View.GONE);
                setRefreshActionButtonState(false);
            }
        });
    }

    @Override
    public void showProgressBarOnTopic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the topic list behind its spinner. hideProgressBarOnTopic reverses this.
                progressBarOnTopic.setVisibility(View.VISIBLE);
                topicListView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void hideProgressBarOnTopic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarOnTopic.setVisibility(View.GONE);
                topicListView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void showProgressDialog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown only when isIndeterminate() reports true. Otherwise the call
                // changes nothing.
                if (progressDialogChatroom.isIndeterminate()) {
                    progressDialogChatroom.setMessage(text);
                    progressDialogChatroom.show();
                    setRefreshActionButtonState(true);
                }
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed only if it is showing, and only then is the refresh spinner cleared.
                if (progressDialogChatroom.isShowing()) {
                    progressDialogChatroom.dismiss();
                    setRefreshActionButtonState(false);
                }
            }
        });
    }

    @Override
    public boolean getShowingProgressDialogStatus() {
        // Reads the dialog state directly on the calling thread, without posting to the UI thread.
        return progressDialogChatroom.isShowing();
    }


    private LinearLayout loadMoreView;
    /**
     * Boxed Boolean set to false in onCreate and to true when the load-more header is pressed.
     */
    public Boolean loadMoreChat;

    @Override
    public void showLoadMoreView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Used by the presenter to show or hide the load-more header. The header's own
                // click handler also calls these.
                loadMoreView.setVisibility(LinearLayout.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoadMoreView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadMoreView.setVisibility(LinearLayout.GONE);
            }
        });
    }

    @Override
    public void showInnerNotification(Mention mention) {
        final Mention m = mention;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    final int roomId = m.getMentionContent().roomId;
                    final int topicId = m.getMentionContent().topicId;

                    String avatarUrl = m.getMentionContent().avatar;
                    String sender = m.getMentionContent().sender;
                    String roomName = m.getMentionContent().roomName;
                    String message = m.getMentionContent().comment;

                    CircleImageView imageViewAvatar = (CircleImageView) findViewById(R.id.notification_avatar);
                    TextView textViewName = (TextView) findViewById(R.id.notification_name);
                    TextView textViewMessage = (TextView) findViewById(R.id.notification_message);

                    // The sender's avatar loads asynchronously, and the default avatar is shown
                    // while it loads and if it fails.
                    Picasso.with(ChatroomActivity.this)
                            .load(avatarUrl)
                            .placeholder(R.drawable.avatar_default)
                            .error(R.drawable.avatar_default)
                            .into(imageViewAvatar);

                    textViewName.setText(sender + " on " + roomName);
                    textViewMessage.setText(message);

                    // Each banner raises the count and starts its own hide timer. With mentions at
                    // 0 s and 1 s the count goes to 2. At 3 s it drops to 1 and the banner stays.
                    // At 4 s it reaches 0 and the banner slides up, 3 s after the last mention.
                    queueNotif++;

                    // The slide-down animation plays only when the banner is hidden. A later
                    // mention just replaces the text of the visible banner.
                    if (innerNotification.getVisibility() == RelativeLayout.GONE) {
                        Animation slide_down = AnimationUtils.loadAnimation(ChatroomActivity.this,
                                R.anim.slide_down);
                        innerNotification.startAnimation(slide_down);

                        innerNotification.setVisibility(RelativeLayout.VISIBLE);
                    }

                    // hide the banner once the last queued notification has expired
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            if (queueNotif == 1) {
                                Animation slide_up = AnimationUtils.loadAnimation(ChatroomActivity.this,
                                        R.anim.slide_up);
                                innerNotification.startAnimation(slide_up);

                                innerNotification.setVisibility(RelativeLayout.GONE);

                                queueNotif--;
                            }else{

                                queueNotif--;
                            }

                        }
                    }, SPLASH_TIME_OUT);
                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void showRedDottedHamburgerMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A red drawer icon marks unread activity. showNormalHamburgerMenu restores the
                // plain icon.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer_red);
            }
        });
    }

    @Override
    public void showNormalHamburgerMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setHomeAsUpIndicator(R.drawable.icon_humberger);
            }
        });
    }

    @Override
    public void setCommentBoxText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole box text, which a shared text uses to prefill the box.
                commentBox.setText(text);
            }
        });
    }

    @Override
    public void scrollToSpecificPosition(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // highlight and scroll to the mentioned comment
                if(isFromMention){
                    try{

                        isInitialFromMention = false;
                        Log.d(TAG,"mention position: "+mentionPosition);
                        Log.d(TAG,"mention position: cek");
                        // The list row is one more than the comment index because of the header.
                        // Comment 7 is highlighted and scrolled to as row 8.
                        mentionPosition = position + 1;
                        Log.d(TAG,"mention position: cek "+mentionPosition);

                        commentListAdapter.selectView(mentionPosition, true);

                        if( selected.getTopic().comments_().size() != 0 ){
                            commentListView.smoothScrollToPosition(mentionPosition);
                        }


                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                } else {
                    try{
                        // -1 means there is no position to scroll to. Without a mention the row is
                        // only scrolled to, not highlighted.
                        if(position != -1 && selected.getTopic().comments_().size() != 0)
                        {
                            Log.d(TAG,"cek position: "+position+ "size:"+selected.getTopic().comments_().size());
                            commentListView.smoothScrollToPosition(position);
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }


            }
        });
    }

    @Override
    public void setBackgroundDrawableSupportActionBar(final Drawable background) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    getSupportActionBar().setBackgroundDrawable(background);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setClickableLoadMoreView(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets the presenter block taps on the load-more header while a load is running.
                loadMoreView.setClickable(value);
            }
        });
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public boolean getFinishingActivityStatus() {
        // Lets the presenter check whether the screen is closing before it acts.
        return isFinishing();
    }

    @Override
    public void setActionbarSubtitleText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionbarSubTitle.setText(text);
            }
        });
    }

    @Override
    public void showFailedTopicFileLoad(final TopicFile topicFile) {
        // These tags are set by the list row that shows the file. Any of them may be absent, in
        // which case getTag returns null.
        final ImageView img = (ImageView) topicFile.getTag("image");
        final ProgressBar progressbar = (ProgressBar) topicFile.getTag("progressBar");
        final TextView textView = (TextView) topicFile.getTag("info");


        // img is not checked for null here, unlike in showSucceededTopicFileLoad. A bar that a
        // recycled row now shows for another file is left alone.
        if (textView != null && progressbar != null && progressbar.getTag() == topicFile) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText("failed, try again..");
                    textView.invalidate();
                    progressbar.setVisibility(ProgressBar.INVISIBLE);
                    progressbar.invalidate();
                    img.setBackgroundResource(R.drawable.no_image_available);
                    img.invalidate();
                }
            });
        }

    }

    @Override
    public void showProgressedTopicFileLoad(final TopicFile topicFile, final int percentage) {
        // The percentage is stored on the file as a string even when no row shows it.
        topicFile.putAttribute("downloadProgress", String.valueOf(percentage));

        if (topicFile.hasTag("progressBar")) {
            final ProgressBar progressbar = (ProgressBar) topicFile.getTag("progressBar");
            final TextView textView = (TextView) topicFile.getTag("info");

            // The identity check on the bar's tag makes sure the row is still bound to this file
            // before it changes.
            if (textView != null && progressbar != null && progressbar.getTag() == topicFile) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While downloading, the info text makes way for the bar, which shows the
                        // percentage from 0 to 100.
                        textView.setVisibility(TextView.INVISIBLE);
                        progressbar.setVisibility(ProgressBar.VISIBLE);
                        progressbar.setProgress(percentage);
                        progressbar.invalidate();
                    }
                });
            }
        }
    }

    @Override
    public void showSucceededTopicFileLoad(final TopicFile topicFile) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topicFile.hasTag("image")) {
                    ImageView img = (ImageView) topicFile.getTag("image");
                    ProgressBar progressbar = (ProgressBar) topicFile.getTag("progressBar");
                    TextView textView = (TextView) topicFile.getTag("info");

                    if (textView != null && progressbar != null && img != null && progressbar.getTag() == topicFile) {
                        if (topicFile.isImage()) {
                            File file = topicFile.getContent();
                            try {
                                // The whole file is read into memory and decoded once. The 32 KB
                                // temp buffer is scratch space for the decoder. If the bytes
                                // cannot be decoded, the result is null and the view ends up with
                                // no image.
                                byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(file);
                                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                                bfOptions.inDither = false;                     /* Disable Dithering mode */
                                bfOptions.inPurgeable = true;                   /* Tell to gc that whether it needs free memory, the Bitmap can be cleared */
                                bfOptions.inInputShareable = true;              /* Which kind of reference will be used to recover the Bitmap data after being clear */
                                bfOptions.inTempStorage = new byte[32 * 1024];

                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions);
                                // The placeholder image and any failure background are cleared
                                // first, so only the decoded bitmap shows.
                                img.setImageResource(0);
                                img.setBackgroundResource(0);
                                img.setImageBitmap(bmp);

                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }
                        // Non-image files skip decoding but still hide the bar and info text once
                        // the download is done.
                        progressbar.setVisibility(ProgressBar.INVISIBLE);
                        textView.setVisibility(TextView.INVISIBLE);

                        progressbar.invalidate();
                        textView.invalidate();
                        img.invalidate();
                    }
                }
            }
        });
    }

    @Override
    public void showProgressedTopicFileUpload(final TopicFileCandidate candidate, final int percentage) {
        // Upload rows use the tag key "textInfo", while download rows use "info". Without both
        // tags nothing is updated.
        if (candidate.hasTag("textInfo") && candidate.hasTag("progressBar")) {
            final ProgressBar pbar = (ProgressBar) candidate.getTag("progressBar");
            final TextView tInfo = (TextView) candidate.getTag("textInfo");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbar.setVisibility(View.VISIBLE);
                    tInfo.setVisibility(View.INVISIBLE);
                    pbar.setProgress(percentage);
                }
            });
        }
    }

    @Override
    public void showSucceededTopicFileUpload(final TopicFileCandidate candidate) {
        if (candidate.hasTag("textInfo") && candidate.hasTag("progressBar")) {
            final ProgressBar pbar = (ProgressBar) candidate.getTag("progressBar");
            final TextView tInfo = (TextView) candidate.getTag("textInfo");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the bar and info text are removed from the layout entirely.
                    pbar.setVisibility(View.GONE);
                    tInfo.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public int getCommentListCount() {
        // Counts the adapter's own rows, which do not include the load-more header.
        return commentListAdapter.getCount();
    }
    
    private void registerMultipleSelect(PeldavikApplication app) {
        // API 11 and above get the platform's modal multi-choice callbacks. Older devices get a
        // long-click handler that starts ModeCallback.
        if (!app.isAndroidVersionBelow11()) {
            commentListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.multiple_item_selection, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the platform the menu needs no change after creation.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.deleteMultipleSelection:

                            // The delete dialog gets the adapter's selected positions. Deletion
                            // happens only when the dialog is confirmed.
                            final SparseBooleanArray selected = commentListAdapter.getSelectedIds();
                            deleteMessageDialog(selected);

                            break;
                        case R.id.copyMultipleSelection:

                            StringBuilder builder = new StringBuilder();
                            final SparseBooleanArray selected_copy = commentListAdapter.getSelectedIds();

                            // List positions include the header, so each key is reduced by one.
                            // Keys 2 and 4 copy adapter items 1 and 3, each followed by a newline.
                            for (int i = 0; i < selected_copy.size(); i++) {
                                if (selected_copy.valueAt(i)) {
                                    Comment selecteditem = (Comment) commentListAdapter.getItem(selected_copy.keyAt(i) - 1);
                                    builder.append(selecteditem.getMessage() + "\n");
                                }
                            }

                            ClipData clip = ClipData.newPlainText("peldavik", builder.toString());
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(ChatroomActivity.this, "Message(s) copied", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    // Every action item, including unknown ones, ends the mode.
                    // onDestroyActionMode then clears the adapter's selection.
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    commentListAdapter.removeSelection();
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The title uses the list's own checked count. The adapter's selection is
                    // toggled as well, so its ids match the checked rows.
                    final int checkedCount = commentListView.getCheckedItemCount();
                    mode.setTitle(checkedCount + " selected");

                    // clear the mention highlight before changing the selection
                    if (isFromMention) {
                        commentListAdapter.selectView(mentionPosition, false);
                        isFromMention = false;
                    }
                    commentListAdapter.toggleSelection(position);
                }
            });
        } else {
            commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // start the action mode while any item is checked, finish it otherwise
                    SparseBooleanArray checked = commentListView.getCheckedItemPositions();
                    boolean hasCheckedElement = false;
                    for(int i=0; i < checked.size() && !hasCheckedElement; i++)
                    {
                        hasCheckedElement = checked.valueAt(i);
                    }

                    if(hasCheckedElement)
                    {
                        if(actionMode == null){
                            actionMode = startActionMode(new ModeCallback());
                        }
                    } else if(actionMode != null) {
                        actionMode.finish();
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public void onItemAttachmentClicked(int idClicked) {


        // Saved first, because on API 22 and above the picker opens later from
        // onRequestPermissionsResult.
        idClickedOption = idClicked;
        // request storage permission on API 22 and above, the picker opens once it is granted
        if (Build.VERSION.SDK_INT > 21){
            checkPermission(ChatroomActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE,READSTORAGE);
        }
        else {
            // Closing the panel and re-enabling the list before leaving keeps taps on the list
            // working after the picker returns.
            revealAttachmentView.setVisibility(View.INVISIBLE);
            commentListView.setEnabled(true);

            Intent target = FileUtils.createGetContentIntent();
            Intent intent = Intent.createChooser(target, getString(R.string.choose_file));

            // The MIME filter follows the id: 1 images, 2 audio, 3 any type, 4 video. Any other id
            // leaves the type unset.
            switch (idClickedOption){
                case 1: intent.setType("image/*");
                    break;
                case 2: intent.setType("audio/*");
                    break;
                case 3: intent.setType("*/*");
                    break;
                case 4: intent.setType("video/*");
                    break;
            }

            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The pick comes back to onActivityResult under UPLOAD_FROM_FILE.
            startActivityForResult(Intent.createChooser(intent, ""), UPLOAD_FROM_FILE);
        }

    }

    private void checkPermission(Context ctx, String permissionstring, int requestcode){


        // requestPermissions is called in both cases, so onRequestPermissionsResult runs for this
        // request code whether or not the permission was already granted.
        int checkPermission = ContextCompat.checkSelfPermission(ChatroomActivity.this,permissionstring);

        if (checkPermission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(ChatroomActivity.this,new String[]{permissionstring},requestcode);

        } else {
            ActivityCompat.requestPermissions(ChatroomActivity.this,new String[]{permissionstring},requestcode);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case READSTORAGE:



                // An empty result array means the request was interrupted. A denial does nothing,
                // so the picker never opens.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    //put revealAttachment setVisible to false to reflect onclick view after commentlistView
                    revealAttachmentView.setVisibility(View.INVISIBLE);
                    commentListView.setEnabled(true);

                    Intent target = FileUtils.createGetContentIntent();
                    Intent intent = Intent.createChooser(target, getString(R.string.choose_file));

                    // Same id-to-MIME mapping as in onItemAttachmentClicked, driven by the id
                    // saved before the request.
                    switch (idClickedOption){
                        case 1: intent.setType("image/*");
                            break;
                        case 2: intent.setType("audio/*");
                            break;
                        case 3: intent.setType("*/*");
                            break;
                        case 4: intent.setType("video/*");
                            break;
                    }

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, ""), UPLOAD_FROM_FILE);
                }

        }
    }


    // Action mode used for multi-select on devices below API 11
    private class ModeCallback implements android.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            // Inflates the same selection menu that the API 11 and above path uses.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multiple_item_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deleteMultipleSelection:

                    // Below API 11 the delete and copy actions read the same adapter selection as
                    // the modal path.
                    final SparseBooleanArray selected = commentListAdapter.getSelectedIds();
                    deleteMessageDialog(selected);

                    break;
                case R.id.copyMultipleSelection:

                    StringBuilder builder = new StringBuilder();
                    final SparseBooleanArray selected_copy = commentListAdapter.getSelectedIds();

                    for (int i = 0; i < selected_copy.size(); i++) {
                        if (selected_copy.valueAt(i)) {
                            Comment selecteditem = (Comment) commentListAdapter.getItem(selected_copy.keyAt(i) - 1);
                            builder.append(selecteditem.getMessage() + "\n");
                        }
                    }

                    // Before API 11 only the text-only clipboard service exists. From 11 on a
                    // plain-text ClipData is set.
                    if (Build.VERSION.SDK_INT < 11) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(builder.toString());

                    } else {
                        ClipData clip = ClipData.newPlainText("peldavik", builder.toString());
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                    }

                    Toast.makeText(ChatroomActivity.this, "messages copied", Toast.LENGTH_SHORT).show();

                    break;
                default:
                    break;
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {

            commentListAdapter.removeSelection();
            // The field is cleared only if it still points to this mode, so the next long click
            // starts a new one.
            if (mode == actionMode)
                actionMode = null;
        }

    }

    /**
     * While refreshing, the refresh item's icon is replaced by an indeterminate progress layout,
     * and its bar is tinted white. Clearing the action view brings the icon back. With no menu
     * yet, nothing happens.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        if (menu_loading != null) {
            final MenuItem refreshItem = menu_loading.findItem(R.id.refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    ProgressBar progressBarRefresh = (ProgressBar)findViewById(R.id.progressBarRefresh);
                    progressBarRefresh.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    // Splits the comment box text into space separated tokens for mention autocomplete.
    public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        public int findTokenStart(CharSequence text, int cursor) {
            // Scans back from the cursor to just after the previous space, then skips any spaces.
            // For "hi @an" with the cursor at 6 it returns 3, so the token is "@an".
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            // Scans forward to the next space. For "@an there" from 0 it returns 3, and with no
            // space it returns the text length.
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        public CharSequence terminateToken(CharSequence text) {
            // Adds a space after the completed token: "@anna" becomes "@anna ". For spanned text
            // the spans are copied onto the new string, so formatting from the suggestion stays.
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

}
