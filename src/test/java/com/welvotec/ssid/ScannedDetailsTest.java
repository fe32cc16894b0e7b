/*
 * Checks the screen that shows one contractor after a scan. The screen is opened with the
 * contractor id and expiry date as extras, asks the company API for the details, and shows them
 * once the answer is run on the main looper. Its status strip is painted green or red by the
 * expiry date. The tests cover a valid card, an expired card, an unknown id or an unreachable API,
 * and the back button.
 */
package com.welvotec.ssid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotec.ssid.activity.ScannedDetailsActivity;
import com.welvotec.ssid.activity.ScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScannedDetailsTest extends AppTestCase {
    /**
     * Expected both when the API has no such contractor and when the API cannot be reached.
     */
    private static final String FAILED = "Getting contractor details failed. Try again.";

    /**
     * Runs before each test so that the screen opens in the state it would have after both the
     * directory sign-in and the scanner login.
     */
    @Before
    public void loggedIn() {
        storeDirectoryAccount("ana.reyes@welvotec.example.com");
        storeScannerUser();
    }

    /**
     * Uses the same two extras that the scanner puts on its intent, then runs the screen through
     * to resumed.
     */
    private static ScannedDetailsActivity open(String id, String expiryDate) {
        return Robolectric.buildActivity(ScannedDetailsActivity.class,
                new Intent().putExtra("id", id).putExtra("expiry_date", expiryDate)).setup().get();
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /**
     * The resource id the strip's background was created from, which is how green and red are told
     * apart.
     */
    private static int statusBackground(Activity activity) {
        return shadowOf(activity.findViewById(R.id.llScannedDetailStatus).getBackground()).getCreatedFromResId();
    }

    @Test
    public void validCardShowsTheContractorInGreenWithPhoto() throws Exception {
        ScannedDetailsActivity activity = open("C-1001", "2099-12-31");
        // The name stays empty until the API answer has been applied, so waiting on it waits for
        // the whole response.
        waitFor(() -> !text(activity, R.id.tvScannedDetailName).isEmpty());
        assertEquals("Pedro Santos", text(activity, R.id.tvScannedDetailName));
        assertEquals("ID:CN-2026-1001", text(activity, R.id.tvScannedDetailEmployeeId));
        assertEquals("Valid until: 2099-12-31", text(activity, R.id.tvScannedDetailValidationDate));
        assertEquals("VALID", text(activity, R.id.tvScannedDetailStatus));
        assertEquals("Acme Builders Inc.", text(activity, R.id.tvScannedDetailCompany));
        assertEquals("02-8123-4567/0917-555-0101", text(activity, R.id.tvScannedDetailContactNo));
        assertEquals("Electrician", text(activity, R.id.tvScannedDetailDesignation));
        assertEquals("N01-23-456789", text(activity, R.id.tvScannedDetailLicense));
        // This date comes from the API answer; the expiry passed as an extra shows only in the
        // "Valid until" line.
        assertEquals("2030-06-30", text(activity, R.id.tvScannedDetailExpiryDate));
        assertEquals(R.drawable.green_fill_color_with_border, statusBackground(activity));

        ImageView photo = activity.findViewById(R.id.imgScannedDetail);
        // The photo is loaded by Picasso after the text, so it is waited for on its own; a decoded
        // bitmap exactly 100 pixels wide must be shown.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 100);
    }

    @Test
    public void expiredCardIsPaintedRed() throws Exception {
        // An expiry already past turns the status to EXPIRED; only that prefix of the status text
        // is checked.
        ScannedDetailsActivity activity = open("C-1002", "2025-01-31");
        waitFor(() -> !text(activity, R.id.tvScannedDetailStatus).isEmpty());
        assertTrue(text(activity, R.id.tvScannedDetailStatus).startsWith("EXPIRED"));
        assertEquals(R.drawable.red_fill_color_with_border, statusBackground(activity));
    }

    @Test
    public void unknownContractorOrFailedCallShowsTheSnackbar() throws Exception {
        // The API has no record of this id.
        ScannedDetailsActivity unknown = open("C-9999", "2099-12-31");
        waitFor(() -> shows(unknown.getWindow().getDecorView(), FAILED));
        // With the server stopped, the next request fails to connect; it must show the same
        // snackbar and leave every field empty.
        api.stop();
        ScannedDetailsActivity offline = open("C-1001", "2099-12-31");
        waitFor(() -> shows(offline.getWindow().getDecorView(), FAILED));
        assertTrue(text(offline, R.id.tvScannedDetailName).isEmpty());
    }

    @Test
    public void backReturnsToTheScannerAndClosesTheScreensAboveIt() {
        ScannedDetailsActivity activity = open("C-1001", "2099-12-31");
        // Back does not just close this screen: it starts the scanner with CLEAR_TOP, so the
        // screens above the scanner in the task are closed.
        activity.onBackPressed();
        Intent next = nextStarted(activity);
        assertEquals(ScannerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
