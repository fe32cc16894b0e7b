package com.welvotec.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.welvotec.ssid.activity.ADLoginActivity;
import com.welvotec.ssid.activity.UserLoginActivity;

import org.junit.Test;

public class SignInTest extends AppTestCase {

    @Test
    public void directorySignInStoresTheVerifiedAccountAndOpensUserLogin() throws Exception {
        System.setProperty("directory.account", "ana.reyes@welvotec.example.com");
        ADLoginActivity activity = launch(ADLoginActivity.class);
        waitFor(() -> activity.isFinishing() || org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = nextStarted(activity);
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ana.reyes@welvotec.example.com",
                new DatabaseConnection(activity, null, null, 1).getActiveDirectoryUserCredentials().getUsername());
    }
}
