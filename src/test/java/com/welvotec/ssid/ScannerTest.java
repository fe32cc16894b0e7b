/*
 * Drives the scanner screen: its title, greeting clock and drawer, QR codes fed to it through a
 * camera set up by the test, and the logout dialog. Camera frames are built by hand in NV21 and
 * passed straight to the scanner view's preview callback, so the view's own decoding runs on them.
 * Each test starts with a directory account stored. The scanner user is either stored directly or
 * logged in through the login screen, which also records the login on the API side. For logout, an
 * empty or wrong password gets a field error, and a right password can still be refused by the
 * API.
 */
package com.welvotec.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvotec.ssid.activity.ScannedDetailsActivity;
import com.welvotec.ssid.activity.ScannerActivity;
import com.welvotec.ssid.activity.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerTest extends AppTestCase {

    /**
     * Every test here needs the directory account; each test sets up the scanner user its own way.
     */
    @Before
    public void signedInToTheDirectory() {
        storeDirectoryAccount("ana.reyes@welvotec.example.com");
    }

    /** Logs guard1 in through the app's login screen. */
    private void loginAsGuard() throws Exception {
        // Goes through the real login screen so that the API records a login; logout needs that,
        // because the API refuses to log out a user that was only stored.
        submitLogin("guard1", "gate-pass-1");
        // The user is stored only once Volley's answer has run on the main looper, so the test
        // polls the table.
        waitFor(() -> !database().isTableEmpty("system_user"));
    }

    @Test
    public void scannerScreenShowsTitleClockDrawerAndMessage() throws Exception {
        storeScannerUser();
        // The screen shows the "message" extra when it opens; the test looks for it as text
        // anywhere in the window.
        ActivityController<ScannerActivity> screen = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("message", "Contractor checked.")).setup();
        ScannerActivity activity = screen.get();
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertEquals("EHS SSID", toolbar.getTitle());
        assertTrue(shows(activity.getWindow().getDecorView(), "Contractor checked."));

        TextView clock = activity.findViewById(R.id.tvLoginDetails);
        // The expected greeting starts with today's weekday in US English. The text after the
        // comma keeps changing, so only the prefix is matched, and the test waits for the first
        // tick to fill it.
        String today = "Welcome Juan Dela Cruz. \nToday is " + new SimpleDateFormat("EEEE", Locale.US).format(new Date()) + ", ";
        waitFor(() -> clock.getText().toString().startsWith(today));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        ArrayList<View> homeButton = new ArrayList<>();
        // The drawer toggle is found through its "Open menu" content description.
        toolbar.findViewsWithText(homeButton, "Open menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        homeButton.get(0).performClick();
        // the host here draws no frames, and the drawer slides open as frames are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // At most 60 frames of 16 ms, about one second of animation; drawing each frame moves the
        // slide forward, and the loop stops as soon as the drawer counts as open.
        for (int frame = 0; frame < 60 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            idleFor(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // the clock stops with the screen
        screen.pause().stop().destroy();
        // Pending work is run once after destroy before the text is cleared; if the clock still
        // ticked, a tick within the next 1.1 s would write the text again.
        Thread.sleep(50);
        idleFor(10);
        clock.setText("");
        Thread.sleep(1100);
        idleFor(10);
        assertEquals("", clock.getText().toString());
    }

    /** The camera that the scanner view holds, or null. */
    private static Camera cameraOf(ZXingScannerView scanner) {
        try {
            // The scanner view keeps its camera in a private field of its library base class, so
            // the field is read by reflection.
            Field held = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            held.setAccessible(true);
            CameraWrapper wrapper = (CameraWrapper) held.get(scanner);
            // A null wrapper means that the view holds no camera at the moment.
            return wrapper == null ? null : wrapper.mCamera;
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or read, the test fails instead of going on without a
            // camera.
            throw new AssertionError(e);
        }
    }

    /**
     * Stands in for the camera: hands the view a preview frame (NV21, at the preview size that the
     * camera reports) that shows a QR code of the text inside the view's framing rect. The view turns
     * each frame once, clockwise: pixel (row, col) of the turned frame is pixel (row, height - 1 - col).
     */
    private static void showQrCode(ZXingScannerView scanner, String text) throws Exception {
        // Returns camera 0 as the test set it up, so the reported preview size is the only one
        // that test offers.
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Width and height are passed swapped because the view turns each frame; for a 640x480
        // preview the view asks for the rect inside a frame 480 wide and 640 high.
        Rect rect = scanner.getFramingRectInPreview(size.height, size.width);
        // A QR code is square, so it takes the shorter side of the framing rect.
        int side = Math.min(rect.width(), rect.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 has a full luma plane of width*height bytes followed by half as many chroma bytes:
        // at 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is set to white; the chroma bytes stay zero.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        for (int row = 0; row < side; row++) {
            for (int col = 0; col < side; col++) {
                // BitMatrix.get takes x before y, so the column comes first.
                if (qr.get(col, row)) {
                    // Undoes the clockwise turn: turned pixel (r, c), with r = rect.top + row and
                    // c = rect.left + col, sits at raw row height - 1 - c and raw column r. With
                    // the rect at (0, 0) in a 640x480 frame, module (0, 0) lands at 0 + 479 * 640
                    // = 306560, the first byte of the last raw row.
                    frame[rect.top + row + (size.height - 1 - rect.left - col) * size.width] = 0;
                }
            }
        }
        // Hands the frame to the view as the camera would; the tests then wait on the looper for
        // its effect.
        scanner.onPreviewFrame(frame, camera);
    }

    @Test
    public void scannedCardOpensItsDetailsAndBadCodesResumeThePreview() throws Exception {
        // the camera, a device: a back camera, turned 90 degrees, with a 640x480 preview
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back camera whose sensor is turned 90 degrees, registered before the screen opens so
        // that the scanner can find it.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters sizes = Shadow.extract(parameters);
        // Starts the supported list anew, so 640x480 is the only preview size offered; showQrCode
        // builds its frames at that size.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(640, 480);
        camera.setParameters(parameters);
        storeScannerUser();
        ActivityController<ScannerActivity> screen = Robolectric.buildActivity(ScannerActivity.class).setup();
        ScannerActivity activity = screen.get();
        // The screen first asks for the camera permission; the host records that request as a
        // started activity, and reading it here takes it off the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity).getAction());
        find(activity.getWindow().getDecorView(), "Scan QR code").performClick();
        // After the click the scanner view is the first child of the content frame.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The view adds its preview child once the camera is open, so no frame is handed over
        // before then.
        waitFor(() -> scanner.getChildCount() > 0);

        // Text that is not a contractor card gives the invalid-code toast.
        showQrCode(scanner, "not a contractor card");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid QR Code. Scan a valid contractor QR code to proceed.", ShadowToast.getTextOfLatestToast());

        // This frame is decoded only because the preview resumed after the first toast;
        // well-formed JSON with success false gives a second, different toast and opens no screen.
        showQrCode(scanner, "{\"id\":\"C-1001\",\"success\":false,\"expiry_date\":\"2099-12-31\"}");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Scanning QR Code failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        // With success true the details screen is opened, carrying the id and expiry from the
        // code.
        showQrCode(scanner, "{\"id\":\"C-1001\",\"success\":true,\"expiry_date\":\"2099-12-31\"}");
        Intent[] next = new Intent[1];
        // nextStarted takes the intent off the queue, so the one-element array keeps the intent
        // that the lambda polled.
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(ScannedDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("C-1001", next[0].getStringExtra("id"));
        assertEquals("2099-12-31", next[0].getStringExtra("expiry_date"));

        // the camera is let go while the details screen covers the scanner, and taken again after
        Camera used = cameraOf(scanner);
        // Pausing must release the held camera, and resuming must give the view a camera again.
        screen.pause();
        assertTrue(Shadows.shadowOf(used).isReleased());
        screen.resume();
        waitFor(() -> cameraOf(scanner) != null);

        // back returns to a fresh scanner screen in place of this one
        activity.onBackPressed();
        Intent fresh = nextStarted(activity);
        assertEquals(ScannerActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, fresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Opens the logout dialog and submits the password. */
    private static Dialog logout(ScannerActivity activity, String password) {
        // The screen's logout button and the dialog's submit button share the id btnLogout; the
        // second lookup is made on the dialog, so it finds the submit button.
        activity.findViewById(R.id.btnLogout).performClick();
        // The dialog opened by the click just above.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etLogoutPassword)).setText(password);
        dialog.findViewById(R.id.btnLogout).performClick();
        return dialog;
    }

    @Test
    public void logoutWithTheStoredPasswordDropsTheScannerUserAndOpensSplash() throws Exception {
        // A real login is needed so that the API accepts the logout.
        loginAsGuard();
        ScannerActivity activity = launch(ScannerActivity.class);
        // Takes the permission request off the queue so that the checks below see only what the
        // logout starts.
        nextStarted(activity); // the camera permission request
        logout(activity, "gate-pass-1");
        waitFor(() -> database().isTableEmpty("system_user"));
        // Logout drops only the scanner user; the directory account stays stored.
        assertFalse(database().isTableEmpty("active_directory_users"));
        // The splash screen is not started at once; it is started after 2 s of looper time.
        assertNull(nextStarted(activity));
        idleFor(2000);
        assertEquals(SplashScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void logoutRefusesWrongPasswordsAndShowsTheApiRefusal() throws Exception {
        storeScannerUser();
        ScannerActivity activity = launch(ScannerActivity.class);
        // The error is checked right after the click with no wait, so an empty password is refused
        // before any answer from the API.
        Dialog dialog = logout(activity, "");
        TextInputLayout field = dialog.findViewById(R.id.textFieldLogout);
        assertEquals("Enter password to proceed.", field.getError());
        dialog.dismiss();
        // A wrong password also gets its error at once, with no wait for the API.
        dialog = logout(activity, "gate-pass-2");
        field = dialog.findViewById(R.id.textFieldLogout);
        assertEquals("Password is incorrect.", field.getError());
        dialog.dismiss();

        // the API has no login of this user: it refuses the logout, and the screen shows why
        Dialog refused = logout(activity, "gate-pass-1");
        waitFor(() -> shows(activity.getWindow().getDecorView(), "User is not logged in."));
        assertFalse(refused.isShowing());
        assertFalse(database().isTableEmpty("system_user"));
    }
}
