/*
 * Runs the home screen: a toolbar showing the current company, a two-tab pager for rooms and
 * mentions, and a floating button that opens dialogs to create or join a room. onCreate runs the
 * application initializer and builds the views only when initialization neither failed nor missed
 * its requirements. onResume then gives SharedPreferences to HomePresenterImpl and asks it to load
 * companies and the pending-approval status. The presenter answers through the HomeView callbacks
 * (showCompanyList, setUserManagementIcon, setInitialCompanyId), which post their view work with
 * runOnUiThread. The selected tab is recorded on the application object and reselected shortly
 * after each create and resume.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.presenter.HomePresenter;
import com.peldavik.android.ui.presenter.HomePresenterImpl;
import com.peldavik.android.ui.utils.SoftKeyboardUtils;
import com.peldavik.android.ui.view.HomeView;
import com.peldavik.android.ui.viewadapter.FragmentHomePagerAdapter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import me.leolin.shortcutbadger.ShortcutBadger;

import us.calnerio.model.User;

public class HomeActivity extends AppCompatActivity implements HomeView{

    private String TAG = "HomeActivity";

    private SharedPreferences sharedPreferences;
    private PeldavikDialogFactory dialogFactory;

    PeldavikApplication app;
    /**
     * Static so that the static progresHide can reach it without an instance. onResume assigns it
     * only when it is still null, so a dialog created in onCreate is kept.
     */
    static ProgressDialog progressDialog;

    //Toolbar item
    private LinearLayout toolbarParentLayout;
    private CircleImageView toolbarCompanyAvatar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    /**
     * Captured in onCreateOptionsMenu and read by setUserManagementIcon; it stays null until the
     * options menu has been created.
     */
    private Menu menu;

    /**
     * Taken from the application in onCreate; joinToRoom and joinRoomDialog call joinRoom on it.
     */
    private User user;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentHomePagerAdapter adapter;
    private FloatingActionButton homeFab;
    private HomePresenter homePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        app = (PeldavikApplication) getApplication();

        // Every status other than the two rejected below builds the UI. On those two, onCreate
        // finishes the screen, which has nothing to show, so Android neither starts nor resumes it.
        PeldavikInitializer.InitializationStatus status = app.getInitializer().initialize();
        if(status != PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET && status != PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            //Progress
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            // A freshly created dialog is not showing, so the else branch shows it, and the
            // dismiss on the next line closes it straight away.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }else {
                progressDialog.show();
            }
            progressDialog.dismiss();

            // user must be set before joinToRoom, because that method calls user.joinRoom.
            user = app.getSignedInUser();
            joinToRoom();

            setupActionBar();
            // Built here so onResume, which runs after onCreate, can hand it SharedPreferences and
            // start loading.
            homePresenter = new HomePresenterImpl((PeldavikApplication) this.getApplication(), this);

            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);

            // Held in a field so setInitialCompanyId can attach the same adapter again to rebuild
            // the pages.
            adapter = new FragmentHomePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            tabLayout.addTab(tabLayout.newTab().setText("ROOMS").setIcon(R.drawable.room_list));
            tabLayout.addTab(tabLayout.newTab().setText("MENTIONS").setIcon(R.drawable.notification_mention));

            // Keeps the tab indicator in step with swipes; the second listener only toggles the
            // floating button.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The floating button appears only on page 0, the ROOMS tab, and is hidden on
                    // MENTIONS.
                    if(position == 0){
                        // homeFab is assigned further down, but this listener reads it only when a
                        // page changes after onCreate has finished.
                        homeFab.show();
                    }else{
                        homeFab.hide();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Records the tab on the application object; the delayed runnable below
                    // reselects from app.getLatestSelectedTab().
                    app.setSelectedTab(tab.getPosition());
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            homeFab = (FloatingActionButton) findViewById(R.id.home_fab);
            homeFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
                    PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATION, null);
                    dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
                        @Override
                        public void onClickedPositiveButton(String result) {
                            // The room-creation chooser returns "1" for joining by code; any other
                            // result opens the create-room dialog.
                            if (result.equals("1")){
                                createJoinRoomDialog();
                            }else {
                                createRoomDialog();
                            }
                        }

                        @Override
                        public void onClickedNegativeButton() {

                        }
                    });
                    dialog.showPeldavikDialog(getSupportFragmentManager());
                }
            });

            // Removing unread count in badger icon
            ShortcutBadger.with(getApplicationContext()).remove();

            // Restore the last selected tab after a short delay
            new Handler().postDelayed(new Runnable() {
                // Posting with a 10 ms delay makes the selection run after onCreate returns, when
                // both tabs already exist and the listeners above are set.
                @Override
                public void run() {
                    tabLayout.getTabAt(app.getLatestSelectedTab()).select();
                }
            },10);
        } else {
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"on Start...");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // homePresenter stays null when onCreate found the requirements unmet.
        if (homePresenter != null) {
            homePresenter.removeEventSubscriber();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"on Resume...");

        // Commits an empty transaction. commitAllowingStateLoss does not throw if the activity
        // state was already saved.
        if (!this.isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.commitAllowingStateLoss();
        }

        try{
            // sharedPreferences is first assigned here, not in onCreate, so createJoinRoomDialog,
            // createRoomDialog and setInitialCompanyId depend on onResume having run.
            sharedPreferences = getSharedPreferences("PeldavikPreferences", MODE_PRIVATE);
            homePresenter.putSharedPreferences(sharedPreferences);

            homePresenter.loadCompanies();
            homePresenter.loadStatusPendingApproval();

        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // Creates and shows a dialog only when none exists yet; progresHide dismisses it once
        // showCompanyList has filled the toolbar.
        if (progressDialog == null ){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        //Fab Event
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    homeFab.show();
                }else{
                    homeFab.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setOnTabSelectedListener replaces any listener set before, so only one tab handler is
        // active at a time.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                app.setSelectedTab(tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Looks up the same view again and replaces its click handler with one that behaves like
        // the handler set in onCreate.
        homeFab = (FloatingActionButton) findViewById(R.id.home_fab);
        homeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
                PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATION, null);
                dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
                    @Override
                    public void onClickedPositiveButton(String result) {
                        if (result.equals("1")) {
                            createJoinRoomDialog();
                        } else {
                            createRoomDialog();
                        }
                    }

                    @Override
                    public void onClickedNegativeButton() {

                    }
                });
                dialog.showPeldavikDialog(getSupportFragmentManager());
            }
        });

        // Removing unread count in badger icon
        ShortcutBadger.with(getApplicationContext()).remove();

        // Restore the last selected tab after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(app.getLatestSelectedTab()).select();
            }
        }, 10);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"on Restart...");
    }

    private void joinToRoom(){
        // The static joinMode flag is set outside this class. It is cleared after use, so a later
        // onCreate does not join the same room again.
        if (RoomListActivity.joinMode){
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The room code comes from the launching intent's "room_code" extra.
                String roomcode = extras.getString("room_code");
                user.joinRoom(roomcode);

                RoomListActivity.joinMode = false;

                PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
                PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_JOIN_WITH_ROOM_CODE, roomcode);
                dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
                    @Override
                    public void onClickedPositiveButton(String result){

                    }

                    @Override
                    public void onClickedNegativeButton() {

                    }
                });
                dialog.showPeldavikDialog(getSupportFragmentManager());
            }
        }
    }

    private void joinRoomDialog(final String link){
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_JOIN, link);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                // On confirm, the link passed in is used as the join argument, whatever text the
                // dialog returns.
                user.joinRoom(link);
            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbarParentLayout = (LinearLayout) findViewById(R.id.toolbar_parent_layout);
        toolbarCompanyAvatar = (CircleImageView) findViewById(R.id.toolbar_company_avatar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);

        // Shows a bold-prefixed app name until showCompanyList replaces it with the company name.
        toolbarTitle.setText(Html.fromHtml("<b>qis</b>cus"));
        toolbarTitle.setTextSize(20);
        Drawable image;
        // getDrawable(int, Theme) exists from API 21; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image = getResources().getDrawable(R.drawable.chevron, getTheme());
        } else {
            image = getResources().getDrawable(R.drawable.chevron);
        }
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its intrinsic size first.
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        toolbarTitle.setCompoundDrawables(null, null, image, null);
        toolbarTitle.setCompoundDrawablePadding(12);

        toolbarSubtitle.setText("");
        toolbarSubtitle.setTextSize(12);

        // A tap anywhere on the toolbar title area opens CompanyListActivity.
        toolbarParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "go to company list...");

                Intent intent = new Intent(HomeActivity.this, CompanyListActivity.class);
                startActivity(intent);
            }
        });

        setSupportActionBar(toolbar);
    }

    public void changeToReadMentionTabIcon(){
        // Index 1 is MENTIONS, fixed by the order of the addTab calls in onCreate.
        tabLayout.getTabAt(1).setIcon(R.drawable.notification_mention);
    }

    public void changeToUnreadMentionTabIcon(){
        tabLayout.getTabAt(1).setIcon(R.drawable.unread_mentions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_on_room_list_activity, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.user_management:
                Log.d(TAG, "entering user managements...");

                Intent intent = new Intent(this, UserManagementActivity.class);
                this.startActivity(intent);
                break;

            case R.id.settings:
                // Settings are not opened here. The activity returns RESULT_GO_TO_SETTING to its
                // caller and closes.
                setResult(UICodes.RoomListResultCode.RESULT_GO_TO_SETTING.value);
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    private void createJoinRoomDialog(){
        // Falls back to company 1 when no id is stored. It is captured as final for the callback
        // and sent to the presenter as a string.
        final int company_id = sharedPreferences.getInt("company_id", 1);
        Log.d("company_id", company_id + "");
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_JOIN, "");
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton (String result){
                // After asking the presenter to join, opens a second dialog built from the code
                // the user entered.
                homePresenter.joinRoom(result, company_id + "");
                SoftKeyboardUtils.hideSoftKeyboard(HomeActivity.this);

                PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
                PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_JOIN_WITH_ROOM_CODE, result);
                dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
                    @Override
                    public void onClickedPositiveButton(String result) {

                    }

                    @Override
                    public void onClickedNegativeButton() {

                    }
                });
                dialog.showPeldavikDialog(getSupportFragmentManager());


            }

            @Override
            public void onClickedNegativeButton () {
                SoftKeyboardUtils.hideSoftKeyboard(HomeActivity.this);
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
        // Raises the keyboard after the dialog is shown so the user can type the code straight
        // away; both buttons hide it again.
        SoftKeyboardUtils.showSoftKeyboard(getApplicationContext());

    }

    private void createRoomDialog(){
        final int company_id = sharedPreferences.getInt("company_id", 1);
        Log.d("company_id", company_id + "");
        PeldavikDialogFactory dialogFactory = new PeldavikDialogFactory();
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATE, null);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton (String result){
                // Sends the dialog's result string and the stored company id to the presenter,
                // then hides the keyboard.
                homePresenter.addRoom(result, company_id + "");
                SoftKeyboardUtils.hideSoftKeyboard(HomeActivity.this);
            }

            @Override
            public void onClickedNegativeButton () {
                SoftKeyboardUtils.hideSoftKeyboard(HomeActivity.this);
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
        SoftKeyboardUtils.showSoftKeyboard(getApplicationContext());
    }


    @Override
    public void showCompanyList(final String companyAvatarUrl, final String companyName, final int totalCompany, final int countNotif) {

        Log.d(TAG, "company avatar url: " + companyAvatarUrl);
        Log.d(TAG, "company name: " + companyName);
        Log.d(TAG, "total company: " + totalCompany);
        Log.d(TAG, "total mention: " + countNotif);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarCompanyAvatar.setVisibility(View.VISIBLE);
                String avatarUrl = companyAvatarUrl;
                try{
                    // An empty URL becomes null, because Picasso rejects an empty path but loads
                    // nothing for null and shows the placeholder. A null companyAvatarUrl throws
                    // here and is caught, leaving avatarUrl null.
                    if (avatarUrl.isEmpty()) avatarUrl = null;
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                // NO_CACHE and NO_STORE make Picasso skip its memory cache, so a changed company
                // avatar appears on the next load.
                Picasso.with(getApplicationContext())
                        .load(avatarUrl)
                        .placeholder(R.drawable.company_avatar_default)
                        .error(R.drawable.company_avatar_default)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(toolbarCompanyAvatar);
                toolbarTitle.setText(companyName);
                // Picks singular or plural wording. For example, totalCompany 3 and countNotif 1
                // give "3 Companies, 1 Unread Mention", while 0 or 1 companies both use "Company".
                if (totalCompany <= 1) {
                    if (countNotif == 0) {
                        toolbarSubtitle.setText(totalCompany + " Company, No Unread Mention");
                    } else if (countNotif == 1) {
                        toolbarSubtitle.setText(totalCompany + " Company, " + 1 + " Unread Mention");
                    } else {
                        toolbarSubtitle.setText(totalCompany + " Company, " + countNotif + " Unread Mentions");
                    }
                } else {
                    if (countNotif == 0) {
                        toolbarSubtitle.setText(totalCompany + " Companies, No Unread Mention");
                    } else if (countNotif == 1) {
                        toolbarSubtitle.setText(totalCompany + " Companies, " + 1 + " Unread Mention");
                    } else {
                        toolbarSubtitle.setText(totalCompany + " Companies, " + countNotif + " Unread Mentions");
                    }
                }
                // The first company load ends the loading state that onResume started.
                progresHide();

            }
        });
    }

    @Override
    public void setUserManagementIcon(final Boolean statusPendingApproval) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Boolean is unboxed, so it must not be null, and menu must already have been
                // created.
                if (statusPendingApproval) {
                    menu.findItem(R.id.user_management).setIcon(R.drawable.icon_user_management_unread);
                } else {
                    menu.findItem(R.id.user_management).setIcon(R.drawable.icon_user_management);
                }
            }
        });

    }

    @Override
    public void setInitialCompanyId(int companyId) {
        // apply updates the in-memory preferences at once, so the loadCompanies call below already
        // reads the new company_id.
        sharedPreferences.edit().putInt("company_id", companyId).apply();

        homePresenter.putSharedPreferences(sharedPreferences);
        homePresenter.loadCompanies();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting the same adapter again makes the pager rebuild its pages for the new
                // company.
                viewPager.setAdapter(adapter);
            }
        });
    }

    /**
     * Requires progressDialog to be set. dismiss on a dialog that is not showing has no visible
     * effect, so the unconditional call is harmless.
     */
    public static void progresHide(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.dismiss();
    }
}
