/*
 * Covers the scanner login screen. A good login stores the user the API returns and opens the
 * scanner after a delay. Empty or refused input shows errors on the fields, no network shows a
 * snackbar and sends nothing, and a stored user skips the form. The splash screen's hand-off to
 * this screen is timed here too. Each test starts with a directory account stored, as after the
 * directory sign-in.
 */
package com.welvotec.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.textfield.TextInputLayout;
import com.welvotec.ssid.activity.ScannerActivity;
import com.welvotec.ssid.activity.SplashScreen;
import com.welvotec.ssid.activity.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserLoginTest extends AppTestCase {
    /**
     * The screen under test, set by each test before error is called.
     */
    private UserLoginActivity activity;

    @Before
    public void signedInToTheDirectory() {
        storeDirectoryAccount("ana.reyes@welvotec.example.com");
    }

    /**
     * The field's error text, or null when the field shows none.
     */
    private CharSequence error(int field) {
        return ((TextInputLayout) activity.findViewById(field)).getError();
    }

    @Test
    public void loginStoresTheScannerUserAndOpensScannerAfterItsDelay() throws Exception {
        // The username is typed as an email; the stored name and id come from the API's answer.
        activity = submitLogin("guard1@welvotec.example.com", "gate-pass-1");
        waitFor(() -> !database().isTableEmpty("system_user"));
        // The user is stored before any navigation: right after storing, no screen has been
        // started yet.
        assertNull(nextStarted(activity));
        assertEquals("Juan Dela Cruz", database().getSystemUserCredentials().getName());
        assertEquals(7, database().getSystemUserCredentials().getId());
        // the password is kept out of the request's address and out of the database
        assertFalse(api.requested.toString().contains("gate-pass-1"));
        assertFalse(database().getSystemUserCredentials().getPassword().contains("gate-pass-1"));
        // 1.3 s of looper time later the scanner is started.
        idleFor(1300);
        assertEquals(ScannerActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        activity = submitLogin("", "");
        assertEquals("Enter username / email.", error(R.id.textFieldUsername));
        assertEquals("Enter password.", error(R.id.textFieldPassword));
        // Each call opens a new screen, so a null error means no error was set on that screen, not
        // that an earlier one was cleared.
        activity = submitLogin("guard1", "");
        assertNull(error(R.id.textFieldUsername));
        assertEquals("Enter password.", error(R.id.textFieldPassword));
        activity = submitLogin("", "gate-pass-1");
        // The test expects the exact text the screen sets in each case.
        assertEquals("Enter username/email.", error(R.id.textFieldUsername));
        assertNull(error(R.id.textFieldPassword));
    }

    @Test
    public void offlineShowsTheSnackbarUntilTheDeviceIsOnline() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored later in the same test.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is what ConnectivityReceiver.isConnected counts as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        activity = submitLogin("guard1", "gate-pass-1");
        // The snackbar shows after only 10 ms of looper time, and nothing is stored.
        idleFor(10);
        assertTrue(shows(activity.getWindow().getDecorView(), "Please connect to wifi or data to login."));
        assertTrue(database().isTableEmpty("system_user"));

        shadowOf(network).setActiveNetworkInfo(online);
        // Same screen and same typed fields; once back online, a second click goes through to a
        // stored user.
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> !database().isTableEmpty("system_user"));
    }

    @Test
    public void refusedLoginShowsTheFieldErrors() throws Exception {
        activity = submitLogin("guard1", "wrong-password");
        // Both errors are set when the refusal arrives, so waiting on the password error is
        // enough.
        waitFor(() -> error(R.id.textFieldPassword) != null);
        // Both fields get an error, so the screen does not tell which of the two was wrong.
        assertEquals("Either username/email is incorrect.", error(R.id.textFieldUsername));
        assertEquals("Either password is incorrect.", error(R.id.textFieldPassword));
        assertTrue(database().isTableEmpty("system_user"));
    }

    @Test
    public void storedScannerUserOpensScannerAtOnce() {
        storeScannerUser();
        activity = launch(UserLoginActivity.class);
        // With a scanner user stored, the scanner is started during setup and the login screen
        // finishes.
        assertEquals(ScannerActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashOpensUserLoginAfterThreeSeconds() {
        SplashScreen splash = launch(SplashScreen.class);
        // Nothing after 2.9 s and the login screen by 3.1 s, so the delay falls between the two.
        idleFor(2900);
        assertNull(nextStarted(splash));
        idleFor(200);
        Intent next = nextStarted(splash);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
