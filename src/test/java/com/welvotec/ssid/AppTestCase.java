package com.welvotec.ssid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.welvotec.ssid.activity.UserLoginActivity;
import com.welvotec.ssid.model.ActiveDirectoryUser;
import com.welvotec.ssid.model.SystemUser;

import api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs each test as the host runs the app, with the company API stand-in listening. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer api;

    @Before
    public void startHost() throws IOException {
        api = new ApiServer(Path.of("stubs/api"), ApiServer.PORT);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.welvotec.ssid.com.squareup.picasso");
        // Android signs every installed app; the host here does not
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.welvotec.ssid").signatures = new Signature[]{new Signature("0a")};
    }

    @After
    public void stopHost() throws ReflectiveOperationException {
        api.stop();
        // Android starts the app in a new process, with a new Picasso; this host keeps static state
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        System.clearProperty("directory.account");
    }

    /** Runs the loopers, where Volley and Picasso answer, until the condition holds; at most 5 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(10);
            Thread.sleep(10);
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view below root that shows the text, e.g. in a snackbar; else null. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        View found = null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    protected static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    protected static DatabaseConnection database() {
        return new DatabaseConnection(RuntimeEnvironment.getApplication(), null, null, 1);
    }

    protected static void storeDirectoryAccount(String username) {
        ActiveDirectoryUser user = new ActiveDirectoryUser();
        user.setUsername(username);
        database().insertActiveDirectoryUser(user);
    }

    /** What the app stores at guard1's scanner login; the API stand-in knows of no such login. */
    protected static void storeScannerUser() {
        SystemUser user = new SystemUser();
        user.setId(7);
        user.setUsername("guard1");
        user.setPassword("gate-pass-1");
        user.setName("Juan Dela Cruz");
        user.setIsSystemUser("false");
        database().insertSystemUser(user);
    }

    /** Opens the scanner login screen, fills it in and submits it. */
    protected static UserLoginActivity submitLogin(String username, String password) {
        UserLoginActivity login = launch(UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsernameMaterialDesign)).setText(username);
        ((EditText) login.findViewById(R.id.etPasswordMaterialDesign)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }
}
