/*
 * Covers the directory sign-in screen, plus the sign-out link and the exit dialog on both login
 * screens. The account a sign-in should come back with is set in the "directory.account" system
 * property, which the test base class clears after each test. An account the API verifies is
 * stored and leads to the scanner login; an unknown account is only logged. Tests that skip the
 * sign-in store the account in the database directly.
 */
package com.welvotec.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.welvotec.ssid.activity.ADLoginActivity;
import com.welvotec.ssid.activity.UserLoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends AppTestCase {
    private static final String ACCOUNT = "ana.reyes@welvotec.example.com";

    @Test
    public void directorySignInStoresTheVerifiedAccountAndOpensUserLogin() throws Exception {
        // The account this sign-in is expected to come back with.
        System.setProperty("directory.account", ACCOUNT);
        ADLoginActivity activity = launch(ADLoginActivity.class);
        Intent[] next = new Intent[1];
        // Sign-in and verification finish on the looper; the wait ends at the first screen
        // started.
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(UserLoginActivity.class.getName(), next[0].getComponent().getClassName());
        // The verified account is stored under its username.
        assertEquals(ACCOUNT, database().getActiveDirectoryUserCredentials().getUsername());
    }

    @Test
    public void accountUnknownToTheApiIsNotStored() throws Exception {
        System.setProperty("directory.account", "visitor@elsewhere.example.com");
        ADLoginActivity activity = launch(ADLoginActivity.class);
        // The only trace of the refusal is the "verification" log tag, so the test waits for its
        // "Error message" entry to know the answer has been handled.
        waitFor(() -> ShadowLog.getLogsForTag("verification").stream()
                .anyMatch(log -> log.msg.startsWith("Error message")));
        assertNull(nextStarted(activity));
        assertTrue(database().isTableEmpty("active_directory_users"));
    }

    @Test
    public void storedAccountOpensUserLoginAtOnce() {
        storeDirectoryAccount(ACCOUNT);
        // With an account already stored, the scanner login is started while the screen is set up,
        // so no wait is needed.
        Intent next = nextStarted(launch(ADLoginActivity.class));
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signOutLinkEmptiesTheAccountAndOpensDirectorySignIn() {
        storeDirectoryAccount(ACCOUNT);
        UserLoginActivity activity = launch(UserLoginActivity.class);
        // The link empties the account table, starts the directory sign-in and finishes this
        // screen, so back cannot return to it.
        activity.findViewById(R.id.tvLogoutAdUser).performClick();
        assertTrue(database().isTableEmpty("active_directory_users"));
        assertEquals(ADLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksToExitAndYesGoesHome() {
        storeDirectoryAccount(ACCOUNT);
        for (Activity activity : new Activity[]{launch(ADLoginActivity.class), launch(UserLoginActivity.class)}) {
            // Takes off the queue any screen started while the activity was set up; with an
            // account stored, the sign-in screen starts the scanner login.
            nextStarted(activity);
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to exit this application?", shadowOf(dialog).getMessage());
            // The negative button only closes the dialog and starts nothing.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleFor(10);
            assertFalse(dialog.isShowing());
            assertNull(nextStarted(activity));

            activity.onBackPressed();
            // The positive button starts the home screen intent, leaving the app for the launcher.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(10);
            Intent home = nextStarted(activity);
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        }
    }
}
