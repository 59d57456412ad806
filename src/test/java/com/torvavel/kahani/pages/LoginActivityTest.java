/*
 * Drives the app's password flow under Robolectric: the splash screen handing over to the log-in
 * screen, creating a first password, logging in against a stored one, and changing it. Each test
 * builds its activity fresh and types into the EditTexts through small helpers. It then clicks the
 * submit or extra button and reads back toasts, labels, hints, the started intent and the saved
 * password. Tests that need an existing password seed the default SharedPreferences under "pass"
 * before the activity exists, because the screen chooses its mode when it is created.
 */
package com.torvavel.kahani.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvavel.kahani.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Splash, set a password, log in, change password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Works for any TextView subclass the screen uses, including EditText and Button, and returns
     * a String so assertEquals compares values rather than CharSequence instances.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen reports some failures by clearing a field and swapping its hint, so tests read
     * the hint there instead of a toast; a field with no hint would give null and throw on
     * toString().
     */
    private static String hint(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getHint().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Consumes one entry of the shadow's started-activity queue, so a second call sees only a
     * later start; null means nothing was started, which lets tests assert that no navigation
     * happened.
     */
    private static String startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * commit() writes synchronously, so the password is stored before setupActivity runs onCreate
     * and the screen opens straight into log-in mode.
     */
    private static LoginActivity loginWithSavedPassword(String pass) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pass", pass).commit();
        return Robolectric.setupActivity(LoginActivity.class);
    }

    @Test
    public void splashOpensLoginAfterTwoSecondsInSetPasswordMode() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // 1500 ms is short of the splash delay, so nothing has started yet; the next 600 ms brings
        // the total to 2100 ms, just past two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(startedActivity(splash));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Builds the log-in screen from the intent the splash actually sent, so whatever it
        // carries takes effect; with no saved password it opens in set-password mode, whose extra
        // button reads Cancel.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("Set Your Password", text(login, R.id.txt_msg));
        assertEquals("Cancel", text(login, R.id.btn_extra));
    }

    @Test
    public void setPasswordChecksFieldsThenSavesAndSwitchesToLogIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Submitting with both fields empty is the first check, before any comparison of the two
        // entries.
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("Password field empty", ShadowToast.getTextOfLatestToast());

        type(login, R.id.ed_pass, "1234");
        type(login, R.id.ed_confirm, "4321");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("Password not matched", ShadowToast.getTextOfLatestToast());
        // A mismatch must store nothing; with no password saved, getSavedPassword gives an empty
        // string rather than null.
        assertEquals("", login.getSavedPassword());

        type(login, R.id.ed_confirm, "1234");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("New password created", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", login.getSavedPassword());
        // A successful save switches the same activity into log-in mode in place instead of
        // starting a new screen.
        assertEquals("Log In", text(login, R.id.txt_msg));
    }

    @Test
    public void cancelWithoutPasswordOpensStories() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.btn_extra).performClick();
        // Cancelling with no password set goes on to the stories and finishes the log-in screen,
        // so back does not return to it.
        assertEquals(StoryActivity.class.getName(), startedActivity(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInOpensStoriesOnlyWithTheSavedPassword() {
        LoginActivity login = loginWithSavedPassword("1234");
        assertEquals("Log In", text(login, R.id.txt_msg));

        type(login, R.id.ed_pass, "0000");
        login.findViewById(R.id.btn_submit).performClick();
        // A wrong password starts nothing, clears the field and reports the error through its
        // hint.
        assertNull(startedActivity(login));
        assertEquals("", text(login, R.id.ed_pass));
        assertEquals("Wrong Password", hint(login, R.id.ed_pass));

        type(login, R.id.ed_pass, "1234");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals(StoryActivity.class.getName(), startedActivity(login));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndMatchingNewOnes() {
        LoginActivity login = loginWithSavedPassword("1234");
        // In log-in mode the extra button switches to update mode, which uses the old, new and
        // confirm fields.
        login.findViewById(R.id.btn_extra).performClick();
        assertEquals("Update Password", text(login, R.id.txt_msg));

        type(login, R.id.ed_old, "9999");
        type(login, R.id.ed_pass, "5678");
        type(login, R.id.ed_confirm, "5678");
        login.findViewById(R.id.btn_submit).performClick();
        // A wrong old password is reported on the old field's hint, and the stored password stays
        // 1234 even though the new fields match.
        assertEquals("Wrong old password", hint(login, R.id.ed_old));
        assertEquals("1234", login.getSavedPassword());

        type(login, R.id.ed_old, "1234");
        type(login, R.id.ed_confirm, "8765");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("Pasword not matched", ShadowToast.getTextOfLatestToast());

        type(login, R.id.ed_confirm, "5678");
        login.findViewById(R.id.btn_submit).performClick();
        assertEquals("5678", login.getSavedPassword());
        assertEquals("Log In", text(login, R.id.txt_msg));

        // First press enters update mode, second leaves it, so the screen is back at log-in and
        // the activity is not finished by the extra button.
        login.findViewById(R.id.btn_extra).performClick();
        login.findViewById(R.id.btn_extra).performClick();
        assertEquals("Log In", text(login, R.id.txt_msg));
        assertFalse(login.isFinishing());
    }
}
