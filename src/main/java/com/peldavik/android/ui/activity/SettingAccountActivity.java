/*
 * Shows and edits the signed-in user's profile: display name, email, password and avatar. The
 * views start blank and are filled from events: onCreate registers subscribers with the
 * application's EventPublisher and then calls user.checkAboutMe. When the profile check succeeds,
 * the subscriber fills in the name and email and starts an avatar load, and Picasso draws the
 * result. Name and password edits go through dialogs whose results are handed to the User object,
 * and the request, success and failure events show or hide a shared progress dialog and show
 * toasts. An avatar change runs a gallery pick, a square crop, a local decode and rotation, then
 * user.changeAvatar, and every subscriber is unregistered in onDestroy.
 */
package com.peldavik.android.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.User;
import us.calnerio.model.event.active.ParticipantAvatarLoadFailed;
import us.calnerio.model.event.active.ParticipantAvatarLoadSucceeded;
import us.calnerio.model.event.active.UserAvatarChangeFailed;
import us.calnerio.model.event.active.UserAvatarChangeRequested;
import us.calnerio.model.event.active.UserAvatarChangeSucceeded;
import us.calnerio.model.event.active.UserNameChangeFailed;
import us.calnerio.model.event.active.UserNameChangeRequested;
import us.calnerio.model.event.active.UserNameChangeSucceeded;
import us.calnerio.model.event.active.UserPasswordChangeFailed;
import us.calnerio.model.event.active.UserPasswordChangeRequested;
import us.calnerio.model.event.active.UserPasswordChangeSucceeded;
import us.calnerio.model.event.active.UsernameVisualCheckFailed;
import us.calnerio.model.event.active.UsernameVisualCheckRequested;
import us.calnerio.model.event.active.UsernameVisualCheckSuceeded;

public class SettingAccountActivity extends AppCompatActivity {


    /**
     * The signed-in user taken from the application; every name, password, avatar and profile
     * request on this screen is made through it.
     */
    private User user;
    private PeldavikApplication app;
    /**
     * Every subscriber registered through addEventSubscriber, kept so removeEventSubscribers can
     * unregister exactly those in onDestroy.
     */
    private final List<EventSubscriber<?>> subscribers = new ArrayList<>();
    /**
     * Shared by the name change, password change and profile check flows; each handler shows it
     * only when hidden and dismisses it only when showing, so overlapping requests never stack
     * dialogs.
     */
    private ProgressDialog progressDialog;

    private EditText editTextUsername;
    private EditText editTextPassword;
    private CircleImageView imageViewPicture;
    private ImageButton imageButtonEditPic;
    /**
     * Spinner over the avatar, shown while a profile check or avatar change is running and hidden
     * by the avatar load and avatar change outcome handlers.
     */
    private ProgressBar progressLoadAvatar;

    private TextView textViewEditPic;
    private TextView textView_editName;
    private TextView textViewEditEmail;
    private TextView textViewChangePassword;


    /**
     * Bitmap put back into the avatar view when an avatar change fails; while it is null, the
     * default user drawable is shown instead.
     */
    private Bitmap currentAvatar;

    /**
     * Request codes for runtime permission prompts; only WRITESTORAGE is handled in
     * onRequestPermissionsResult, and the others come back to the default branch.
     */
    static final int READSTORAGE = 100;
    static final int WRITESTORAGE = 200;
    static final int CAMERA = 300;
    static final int READCONTACTS = 400;
    static final int GETACCOUNTS = 500;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);

        toolbarTitle.setText("Profile");
        toolbarTitle.setTextSize(22);
        toolbarSubtitle.setVisibility(View.GONE);


        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        }


        // The application supplies the signed-in user, the event publisher, the storage policy and
        // the avatar load agent used later on this screen.
        app = (PeldavikApplication) getApplication();
        user  = app.getSignedInUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");

        editTextUsername = (EditText) findViewById(R.id.editUsername);
        editTextPassword = (EditText) findViewById(R.id.editPassword);
        imageViewPicture = (CircleImageView) findViewById(R.id.imageViewEditPic);
        imageButtonEditPic = (ImageButton) findViewById(R.id.imageButtonEditPic);
        progressLoadAvatar = (ProgressBar) findViewById(R.id.progressAvatarDownloading);
        textViewEditPic = (TextView) findViewById(R.id.textViewEditPic);
        textView_editName = (TextView) findViewById(R.id.textView_editName);
        textViewEditEmail = (TextView) findViewById(R.id.textViewEditEmail);
        textViewChangePassword = (TextView) findViewById(R.id.textViewChangePassword);

        // The edit fields and the name and email labels start empty; the name and email are filled
        // only when a UsernameVisualCheckSuceeded event arrives.
        editTextUsername.setText("");
        editTextPassword.setText("");

        textView_editName.setText("");
        textViewEditEmail.setText("");




        // Tapping this label opens ChangePasswordActivity, while tapping the password field below
        // opens showEditPasswordDialog instead.
        textViewChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingAccountActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        // The username field and its label both open the same name dialog.
        editTextUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditUsernameDialog();
            }
        });

        textView_editName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditUsernameDialog();
            }
        });

        editTextPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPasswordDialog();
                // The keyboard is forced up for the dialog's input; hideKeyboard, called from both
                // dialog buttons, takes it down again.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });





        textViewEditPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On API levels above 21 the storage permission prompt is raised, and the gallery
                // opens once it is granted.
                if (Build.VERSION.SDK_INT > 21) {
                    checkPermission(SettingAccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITESTORAGE);
                } else {
                    openGAllery();
                }
            }
        });

        // The avatar image and the edit button below take the same route as the edit label above.
        imageViewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > 21) {
                    checkPermission(SettingAccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITESTORAGE);
                } else {
                    openGAllery();
                }
            }
        });

        imageButtonEditPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT > 21) {
                    checkPermission(SettingAccountActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITESTORAGE);
                } else {
                    openGAllery();
                }
            }
        });






        // Subscribers are registered before checkAboutMe is called, so any events it publishes
        // already have handlers on this screen.
        setupEventSubscribers();

        user.checkAboutMe();
    }


    /**
     * Registers one handler for each request, success and failure event of the name change,
     * password change, avatar change, profile check and avatar load flows. Each handler moves its
     * work onto the main thread with runOnUiThread because it touches views, dialogs or toasts,
     * which Android allows only on that thread.
     */
    private void setupEventSubscribers() {

        addEventSubscriber(new EventSubscriber<UserNameChangeRequested>() {
            @Override
            public void handleEvent(UserNameChangeRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserNameChangeSucceeded>() {
            @Override
            public void handleEvent(final UserNameChangeSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Both the editable field and its label take the new name from the event.
                        editTextUsername.setText(event.usernameVisual);
                        textView_editName.setText(event.usernameVisual);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "Username changed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserNameChangeFailed>() {
            @Override
            public void handleEvent(UserNameChangeFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getApplicationContext(), "Change username failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserPasswordChangeRequested>() {
            @Override
            public void handleEvent(UserPasswordChangeRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserPasswordChangeSucceeded>() {
            @Override
            public void handleEvent(UserPasswordChangeSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "Password changed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserPasswordChangeFailed>() {
            @Override
            public void handleEvent(UserPasswordChangeFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getApplicationContext(), "Change password failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserAvatarChangeRequested>() {
            @Override
            public void handleEvent(UserAvatarChangeRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLoadAvatar.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserAvatarChangeSucceeded>() {
            @Override
            public void handleEvent(UserAvatarChangeSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new avatar is already on screen from onActivityResult, so success
                        // only hides the spinner and confirms with a toast.
                        progressLoadAvatar.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(), "Avatar changed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserAvatarChangeFailed>() {
            @Override
            public void handleEvent(UserAvatarChangeFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLoadAvatar.setVisibility(View.GONE);

                        // The view is cleared first, then the previous avatar or the default
                        // drawable replaces the cropped image that onActivityResult showed before
                        // the upload finished.
                        imageViewPicture.setImageBitmap(null);

                        if (currentAvatar != null) {
                            imageViewPicture.setImageBitmap(currentAvatar);
                        } else {
                            imageViewPicture.setImageResource(R.drawable.user);
                        }

                        Toast.makeText(getApplicationContext(), "Change avatar failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UsernameVisualCheckRequested>() {
            @Override
            public void handleEvent(UsernameVisualCheckRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both indicators come up for the profile check; the avatar spinner stays
                        // up until an avatar load outcome handler hides it.
                        progressLoadAvatar.setVisibility(View.VISIBLE);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UsernameVisualCheckSuceeded>() {
            @Override
            public void handleEvent(final UsernameVisualCheckSuceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editTextUsername.setText(event.participant.userName);
                        textView_editName.setText(event.participant.userName);
                        textViewEditEmail.setText(event.participant.userEmail);
                        // Starts the avatar load for the checked participant through the
                        // application's load agent; the ParticipantAvatarLoad handlers below hide
                        // the avatar spinner when it ends.
                        user.loadMyAvatars(event.participant, app.getParticipantAvatarLoadAgent());

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UsernameVisualCheckFailed>() {
            @Override
            public void handleEvent(UsernameVisualCheckFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<ParticipantAvatarLoadSucceeded>() {
            @Override
            public void handleEvent(final ParticipantAvatarLoadSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLoadAvatar.setVisibility(View.GONE);
                        // NO_CACHE and NO_STORE make Picasso neither read nor write its memory
                        // cache, so the image at userAvatarUrl is fetched again rather than taken
                        // from a copy held in memory; the default user drawable shows until it
                        // arrives.
                        Picasso.with(SettingAccountActivity.this)
                                .load(event.participant.userAvatarUrl)
                                .placeholder(R.drawable.user)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .into(imageViewPicture);
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<ParticipantAvatarLoadFailed>() {
            @Override
            public void handleEvent(ParticipantAvatarLoadFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLoadAvatar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "load avatar failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * The anonymous subscribers hold a reference to this activity, so unregistering them keeps the
     * application-wide publisher from calling into this activity or holding on to it after
     * destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeEventSubscribers();
    }


    /**
     * Request code for the gallery pick; the crop step reports back under Crop.REQUEST_CROP
     * instead.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Path of the crop destination file, written when the gallery pick returns and read when the
     * crop result arrives in a later onActivityResult call; empty until then.
     */
    String outputPath = "";

    /**
     * Handles both steps of an avatar change. A picked image is sent to a square crop written to
     * the storage policy's profile picture file. The crop result is then decoded, rotated and
     * shown, and that same file is passed to user.changeAvatar. Any result other than RESULT_OK,
     * such as a cancelled pick or crop, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImage = data.getData();
                String selectedImagePath = FileUtils.getPath(this, selectedImage);
                System.out.println(selectedImagePath);
                PeldavikApplication app = (PeldavikApplication) getApplication();
                File file = app.getStoragePolicy().getProfilePicture();
                // The profile picture's folders are created first so the crop has a place to write
                // its output.
                file.getParentFile().mkdirs();
                outputPath = file.getPath();

                // asSquare fixes the crop frame to a 1:1 ratio; the crop activity answers through
                // onActivityResult with Crop.REQUEST_CROP.
                Crop.of(selectedImage, Uri.fromFile(file))
                        .asSquare()
                        .start(this);
            }else if(requestCode == Crop.REQUEST_CROP) {
                String outputPathChoosenImage = outputPath;
                // Decoding only affects the preview: RGB_565 uses 2 bytes per pixel instead of 4,
                // and inSampleSize 2 halves each side, so a 1000 by 1000 crop decodes to 500 by
                // 500, a quarter of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inTempStorage=new byte[16*1024];
                options.inSampleSize=2;
                Uri uri = Uri.fromFile(new File(outputPathChoosenImage));
                ContentResolver cr = getContentResolver();

                Bitmap bitmap = null;
                try {
                    // The orientation tag is read from the cropped file so the preview can be
                    // turned upright; a missing tag gives a degree of 0 and no rotation.
                    ExifInterface ei = new ExifInterface(uri.getPath());
                    String name = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                    InputStream stream = cr.openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    if(bitmap != null){
                        float degree = getDegree(name);
                        if(degree != 0){
                            bitmap = createRotatedBitmap(bitmap, degree);
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }
                // If reading or decoding failed, bitmap is still null and the view is cleared; the
                // upload below runs either way with the full file, not the downsampled preview.
                imageViewPicture.setImageBitmap(bitmap);
                user.changeAvatar(new File(outputPathChoosenImage));
            }
        }

    }

    /**
     * Maps the EXIF orientation attribute, which is stored as a decimal string, to a clockwise
     * rotation by comparing it with each ROTATE constant turned into a string; a null, normal or
     * mirrored value gives 0.
     */
    private float getDegree(String name){
        float degree = 0;
        if ((""+ExifInterface.ORIENTATION_ROTATE_90).equals(name)){
            degree = 90;
        }else if((""+ExifInterface.ORIENTATION_ROTATE_180).equals(name)){
            degree = 180;
        }else if((""+ExifInterface.ORIENTATION_ROTATE_270).equals(name)){
            degree = 270;
        }
        return degree;
    }

    /**
     * Returns a new, filtered bitmap turned by degree; for a degree of 0 it returns null, so
     * callers pass only a non-zero degree, as onActivityResult does.
     */
    private Bitmap createRotatedBitmap(Bitmap bm, float degree){
        Bitmap result = null;
        if(degree != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(degree);
            result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return result;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of the first row;
     * when the query gives no cursor the URI's own path is used, and a null URI gives null.
     */
    private String getPath(Uri uri) {
        String result = null;
        if(uri!=null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if(cursor!=null){
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            } else {
                result = uri.getPath();
            }
        }
        return result;
    }


    /**
     * Opens the password dialog; on confirm the result string is split into the current and new
     * passwords and passed to user.changePassword, and either button hides the keyboard raised by
     * the field's click handler.
     */
    protected void showEditPasswordDialog() {

        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        final PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_SETTING_PASSWORD_CHANGE,null);

        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {

            @Override
            public void onClickedPositiveButton(String result) {
                // The dialog returns the current password's length and ';', then both passwords,
                // current first, so a ';' in either stays in it.
                int start = result.indexOf(';') + 1;
                // Example: result "3;a;bxyz" gives start 2 and end 5, so currentPwd is "a;b" and
                // newPwd is "xyz". A prefix that is not a number throws NumberFormatException.
                int end = start + Integer.parseInt(result.substring(0, start - 1));
                String currentPwd = result.substring(start, end);
                String newPwd = result.substring(end);
                hideKeyboard();
                user.changePassword(currentPwd, newPwd);
            }

            @Override
            public void onClickedNegativeButton() {
                hideKeyboard();
            }
        });

        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    /**
     * Hides the keyboard that the password field's click handler raised once the dialog closes;
     * a keyboard already hidden stays hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }


    /**
     * Opens the name dialog and passes its confirmed text unchanged to user.changeName; cancelling
     * does nothing.
     */
    protected void showEditUsernameDialog() {

        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        final PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_SETTING_USERNAME_CHANGE,null);

        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {


                user.changeName(result);
            }

            @Override
            public void onClickedNegativeButton() {

            }
        });

        dialog.showPeldavikDialog(getSupportFragmentManager());
    }


    /**
     * Registers the subscriber with the application's publisher and records it, so each one added
     * here is later removed by removeEventSubscribers.
     */
    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    private void removeEventSubscribers() {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
        }
        // Clearing the list means a second call unregisters nothing.
        subscribers.clear();
    }


    /**
     * Requests the permission whether or not it is already granted, so the gallery opens only
     * through onRequestPermissionsResult; for a permission already held, the system reports it as
     * granted there without asking the user.
     */
    private void checkPermission(Context ctx, String permission, int requestcode) {

        int check = ContextCompat.checkSelfPermission(this, permission);

        if (check != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{permission}, requestcode);
        }else {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission}, requestcode);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only WRITESTORAGE, the request of the avatar buttons, opens the gallery on grant.
        switch (requestCode) {
            case WRITESTORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGAllery();
                    Log.d("cek", "open");
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * Starts a content picker for images, wrapped in a chooser titled Select Picture; the pick
     * comes back to onActivityResult under SELECT_PICTURE.
     */
    private void openGAllery() {
        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Select Picture");
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PICTURE);
    }

}
