/*
 * Robolectric tests that walk the app's start screens: a main-launcher intent reaches the routing
 * screen, which leads on to login, registration, forgotten password, the intro pager and the rooms
 * screen. The about and privacy policy screens are built directly. Most tests begin with
 * openLogin, which stores the routing screen in a field so that later steps can hand a finished
 * screen's result back to it through routeResult or routeRestart. Forms are driven by typing into
 * fields and calling submit, which waits until the screen finishes or shows a new toast. Outcomes
 * are checked through toast text, result codes, the initializer's status and direct client
 * connections.
 */
package com.peldavik.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.AppHarness;
import com.peldavik.android.app.PeldavikInitializer;
import com.peldavik.android.ui.UICodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import us.calnerio.android.infrastructure.restclient.InvalidCredentialException;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends AppHarness {

    /**
     * Set by openLogin. The routeResult and routeRestart calls below need openLogin to have run
     * earlier in the same test, or they receive a stale or null screen.
     */
    private RoutingActivity routing;

    /**
     * Launches with a main intent and expects the routing screen's next screen to be
     * LoginActivity.
     */
    private LoginActivity openLogin() throws Exception {
        routing = startApp(new Intent(Intent.ACTION_MAIN));
        return next(routing, LoginActivity.class);
    }

    /**
     * Replaces the field's whole text with setText. The id must name a TextView, or the cast
     * throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits until the screen finishes or shows one more toast. */
    private static void submit(final Activity activity, int id) throws Exception {
        // The count is taken before the click, so a toast left over from an earlier step cannot
        // end this wait at once.
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait: the success paths tested here finish the screen,
                // and refusals show a toast. A submit that does neither would leave waitFor
                // without a true result.
                return activity.isFinishing() || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    private IntroActivity signInThroughLogin() throws Exception {
        LoginActivity login = openLogin();
        // The username has leading and trailing spaces, and sign-in is still expected to succeed
        // with them.
        type(login, R.id.editUsername, " alice@example.com ");
        type(login, R.id.editPassword, "alice123");
        submit(login, R.id.btnSubmit);
        // A successful login ends with RESULT_GO_TO_INTRO, and routing, given that result, must
        // open IntroActivity.
        assertEquals(UICodes.LoginResultCode.RESULT_GO_TO_INTRO.value, shadowOf(login).getResultCode());
        return routeResult(routing, login, IntroActivity.class);
    }

    @Test
    public void signedOutTheLoginScreenOpens() throws Exception {
        LoginActivity login = openLogin();
        // On a fresh start the submit button is enabled and the username field is empty.
        assertTrue(login.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("", ((TextView) login.findViewById(R.id.editUsername)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessage() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.editUsername, "alice@example.com");
        type(login, R.id.editPassword, "wrong");
        submit(login, R.id.btnSubmit);

        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btnSubmit).isEnabled());
        // A refused login leaves the initializer unsatisfied, so initialize still reports that its
        // requirements are not met.
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET, app.getInitializer().initialize());
    }

    @Test
    public void theRightPasswordLeadsThroughTheIntroToTheRooms() throws Exception {
        IntroActivity intro = signInThroughLogin();
        Button next = (Button) intro.findViewById(R.id.next);
        // Three clicks take the pager from page 0 to page 3, where the button reads Done. A fourth
        // click ends the intro with RESULT_DONE.
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        assertEquals("Done", next.getText().toString());
        next.performClick();
        assertEquals(UICodes.IntroResultCode.RESULT_DONE.value, shadowOf(intro).getResultCode());

        // The intent returned by routeRestart builds a fresh routing screen, which must go on to
        // HomeActivity once the signed-in user has rooms loaded.
        next(Robolectric.buildActivity(RoutingActivity.class, routeRestart(routing, intro)).setup().get(), HomeActivity.class);
        assertFalse(app.getSignedInUser().getRooms().isEmpty());
    }

    @Test
    public void theRoomsOpenWhenTheyLoadWhileTheRoutingScreenIsStopped() throws Exception {
        signIn("alice@example.com", "alice123");
        ActivityController<RoutingActivity> controller = Robolectric.buildActivity(RoutingActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, RoutingActivity.class.getName())).create().start();
        // The routing screen is created and started but not resumed, and must not have started
        // anything yet. After a stop and a restart through resume it must still reach
        // HomeActivity, so rooms that load while it is stopped are not lost.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        controller.stop();
        controller.restart().start().resume();
        next(controller.get(), HomeActivity.class);
    }

    @Test
    public void theIntroPagesGoNextBackAndSkip() throws Exception {
        IntroActivity intro = signInThroughLogin();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager_default);
        View prev = intro.findViewById(R.id.prev);
        // The prev button is hidden on page 0, shown on page 1, and hidden again after going back
        // to page 0.
        assertEquals(View.INVISIBLE, prev.getVisibility());

        intro.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, prev.getVisibility());

        // Skip ends the intro with RESULT_SKIP, which is handed back through routeRestart just as
        // RESULT_DONE is.
        intro.findViewById(R.id.button_skip).performClick();
        assertEquals(UICodes.IntroResultCode.RESULT_SKIP.value, shadowOf(intro).getResultCode());
        routeRestart(routing, intro);
    }

    @Test
    public void registrationRefusesAnEmptyFormAndATakenEmailAndSignsANewOneIn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.textRegister).performClick();
        RegisterActivity register = routeResult(routing, login, RegisterActivity.class);

        // Submitting with no fields filled draws the empty-form toast.
        submit(register, R.id.buttonRegister);
        assertEquals("Form cannot be empty!", ShadowToast.getTextOfLatestToast());

        type(register, R.id.editUsernameReg, "bob@example.com");
        type(register, R.id.editPasswordReg, "another-password");
        submit(register, R.id.buttonRegister);
        // The toast joins the field name and its error, as in "email: has already been taken". The
        // screen stays open and initialization is still not met.
        assertEquals("email: has already been taken", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET, app.getInitializer().initialize());

        type(register, R.id.editUsernameReg, "dave@example.com");
        type(register, R.id.editPasswordReg, "dave1234");
        submit(register, R.id.buttonRegister);
        // A new email is accepted and the screen finishes with RESULT_GO_TO_LOGIN. Registration
        // also signs dave in, so initialization is already done and a direct connect with dave's
        // credentials returns a token.
        assertEquals(UICodes.RegisterResultCode.RESULT_GO_TO_LOGIN.value, shadowOf(register).getResultCode());
        routeResult(routing, register, LoginActivity.class);
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_ALREADY_DONE, app.getInitializer().initialize());
        assertNotNull(PeldavikClient.connect(app.getConfiguration(), "dave@example.com", "dave1234", app.getHttpClient()).token);
    }

    /** Checks the screen's show-password box and asserts that its field then shows the password as text. */
    private static void assertShownAsText(Activity activity, int box, int field) {
        ((CheckBox) activity.findViewById(box)).setChecked(true);
        // Both parts must match: TYPE_CLASS_TEXT combined with the VISIBLE_PASSWORD variation. A
        // field still set to the hidden password variation fails this check.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((TextView) activity.findViewById(field)).getInputType());
    }

    @Test
    public void theShowPasswordBoxesShowThePasswordsAsText() throws Exception {
        LoginActivity login = openLogin();
        assertShownAsText(login, R.id.seePassword, R.id.editPassword);
        login.findViewById(R.id.textRegister).performClick();
        assertShownAsText(routeResult(routing, login, RegisterActivity.class), R.id.seePasswordReg, R.id.editPasswordReg);
        // alice is signed in before the change-password screen is built, because that screen is
        // opened directly rather than through routing.
        signIn("alice@example.com", "alice123");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertShownAsText(change, R.id.seePasswordOld, R.id.editChange_Password_old);
        assertShownAsText(change, R.id.seePasswordNew, R.id.editChange_Password_New);
    }

    @Test
    public void registrationChecksTheEmailAndPasswordBeforeAsking() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.textRegister).performClick();
        RegisterActivity register = routeResult(routing, login, RegisterActivity.class);

        // "dave@example" has no domain suffix and draws the bad-email toast.
        type(register, R.id.editUsernameReg, "dave@example");
        type(register, R.id.editPasswordReg, "dave1234");
        submit(register, R.id.buttonRegister);
        assertEquals("You incorrectly typed your email.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.editUsernameReg, "dave@example.com");
        // " dave123 " is nine characters but only seven once trimmed, and it is refused as too
        // short. "dave1234" (eight characters) passes in the registration test, so the length
        // check counts the trimmed password.
        type(register, R.id.editPasswordReg, " dave123 ");
        submit(register, R.id.buttonRegister);
        assertEquals("Your password is too short. Try to add more words.", ShadowToast.getTextOfLatestToast());
        // Connecting as dave with "dave123" must throw InvalidCredentialException, which shows
        // that the short-password attempt did not register him.
        app.createConfiguration();
        try {
            PeldavikClient.connect(app.getConfiguration(), "dave@example.com", "dave123", app.getHttpClient());
            fail("dave was registered");
        } catch (InvalidCredentialException expected) {
        }
    }

    @Test
    public void forgottenPasswordShowsTheServersAnswer() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.textForgotPassword).performClick();
        ForgotPasswordActivity forgot = routeResult(routing, login, ForgotPasswordActivity.class);

        type(forgot, R.id.editEmailForgot, "bob@example.com");
        submit(forgot, R.id.btnForgotPassword);
        // The toast joins the answer's status and message with " . ", and the screen then finishes
        // with RESULT_GO_TO_LOGIN.
        assertEquals("success . Instructions to reset the password were sent to bob@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals(UICodes.ForgotPasswordResultCode.RESULT_GO_TO_LOGIN.value, shadowOf(forgot).getResultCode());
        routeResult(routing, forgot, LoginActivity.class);
    }

    @Test
    public void cancellingTheLoginScreenExitsTheApp() throws Exception {
        LoginActivity login = openLogin();
        // Back finishes login. Handing its result to routing through receiveResult must then
        // finish routing too, which closes the app.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        Intent started = shadowOf(routing).peekNextStartedActivityForResult().intent;
        shadowOf(routing).receiveResult(started, shadowOf(login).getResultCode(), null);
        assertTrue(routing.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent().setClassName(app, AboutActivity.class.getName())).setup().get();
        // The version labels add fixed prefixes to the version name and code, and the toolbar
        // title reads About.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textViewVersionName)).getText().toString());
        assertEquals("Version Code 1", ((TextView) about.findViewById(R.id.textViewVersionCode)).getText().toString());
        assertEquals("About", ((TextView) about.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void thePrivacyPolicyClosesOnOk() throws Exception {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent().setClassName(app, PrivacyPolicyActivity.class.getName())).setup().get();
        // OK finishes the policy screen.
        policy.findViewById(R.id.bt_ok_privacy_policy).performClick();
        assertTrue(policy.isFinishing());
    }
}
