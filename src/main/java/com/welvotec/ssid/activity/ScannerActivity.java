/*
 * Runs the scanner's home screen: a toolbar and drawer with a live greeting clock, a
 * password-confirmed logout, and a QR scanner that hands decoded contractor data to
 * ScannedDetailsActivity. onCreate requests permissions, loads the stored system user, wires the
 * logout dialog and starts a thread that posts a clock update to the UI each second. scanQRCode
 * replaces the content view with a ZXingScannerView whose results reach handleResult, and onResume
 * and onPause drive that camera once it exists. Logout posts to the server, wipes the local tables
 * on success and opens SplashScreen two seconds later. onDestroy interrupts the clock thread.
 */
package com.welvotec.ssid.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.welvotec.ssid.AppController;
import com.welvotec.ssid.DatabaseConnection;
import com.welvotec.ssid.R;
import com.welvotec.ssid.model.ActiveDirectoryUser;
import com.welvotec.ssid.model.SystemUser;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * This activity will provide the main interface of the app since it's the main function is to
     * scan the QR Code on the identification cards of the contractors.
     * This activity will initialize the scanner module of the ZXing Scanner library to this app.
     */

    RequestQueue queue;
    /**
     * Null until scanQRCode first runs, which is why onResume and onPause check it before touching
     * the camera.
     */
    ZXingScannerView scannerView;
    /**
     * Request code handed to requestPermissions for the camera and storage request made at the
     * start of onCreate.
     */
    static final Integer ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1;
    Context context;
    AppController app;
    DatabaseConnection connection;
    /**
     * Runs the greeting clock loop. Its own interrupted flag ends the loop, and onDestroy sets
     * that flag.
     */
    Thread clockThread;
    /**
     * Day name recomputed on the UI thread before each clock update; it stays empty only if
     * DAY_OF_WEEK matched none of the seven cases.
     */
    String dayToday;
    Button btnLogout;
    public DrawerLayout mDrawerLayout;
    /**
     * Anchor for this screen's snackbars, alongside the drawer layout that the toolbar's home
     * button opens.
     */
    public CoordinatorLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Permissions are requested first. This call does not wait for the user's answer, so the
        // rest of onCreate runs at once.
        askForCameraAndGallery(); // Request for permissions.
        app = AppController.getInstance();
        // This activity's own Volley queue, stopped in onDestroy; the logout request below goes to
        // the AppController queue instead.
        queue = Volley.newRequestQueue(ScannerActivity.this);
        context = this;
        mainLayout = findViewById(R.id.main_content);
        Toolbar toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("EHS SSID");
        mDrawerLayout = findViewById(R.id.drawer_layout);
        btnLogout = findViewById(R.id.btnLogout);
        // Optional text from the starting intent, shown once as a snackbar; null or empty shows
        // nothing.
        final String message = getIntent().getStringExtra("message");

        if (message != null && !message.equals("")){
            Snackbar snackbar = Snackbar.make(mDrawerLayout,message, Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            view.setBackgroundColor(Color.parseColor("#565656"));
            snackbar.setActionTextColor(Color.parseColor("#000000"));
            snackbar.show();
        }

        connection = new DatabaseConnection(this,null,null,1);
        // Read once and captured as final by the logout handler and the clock thread, which both
        // keep using this one instance.
        final SystemUser user = connection.getSystemUserCredentials();

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A fresh dialog is built on every tap. Because it is not cancelable, back or an
                // outside touch will not close it. It is dismissed by Cancel, by a non-success
                // reply or by a request error.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.custom_logout);
                dialog.setCancelable(false);

                final TextInputLayout textFieldLogout = dialog.findViewById(R.id.textFieldLogout);
                final EditText etLogoutPassword = dialog.findViewById(R.id.etLogoutPassword);
                Button btnLogout = dialog.findViewById(R.id.btnLogout);
                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                final ProgressBar loading_spinner = dialog.findViewById(R.id.loading_spinner);
                final LinearLayout llLogout = dialog.findViewById(R.id.llLogout);

                etLogoutPassword.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence value, int i, int i1, int i2) {
                        // Any keystroke clears the error set by a failed attempt below.
                        textFieldLogout.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btnLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        hideSoftKeyboard(ScannerActivity.this);
                        // The form is swapped for the spinner before the password check, so the
                        // else branch for a wrong password has to swap them back.
                        llLogout.setVisibility(View.GONE);
                        loading_spinner.setVisibility(View.VISIBLE);
                        loading_spinner.animate().translationY(10);
                        llLogout.animate().translationY(50);

                        // The typed text is checked locally against the stored password by
                        // DatabaseConnection.passwordMatches; the server is contacted only on a
                        // match.
                        if (DatabaseConnection.passwordMatches(etLogoutPassword.getText().toString(), user.getPassword())){

                            try {

                                int scanner_type;

                                // Same mapping as in ScannedDetailsActivity: only the exact string
                                // "false" gives 2, and anything else gives 1.
                                if (user.getIsSystemUser().equals("false")){
                                    scanner_type = 2;
                                }else{
                                    scanner_type = 1;
                                }

                                final ActiveDirectoryUser ad_user = connection.getActiveDirectoryUserCredentials();
                                // The parameters travel in the query string of a POST with no
                                // body, and only the username is encoded.
                                String url = app.apiURL() + "mobile/scanner/logout?" +
                                        "username="+Uri.encode(ad_user.getUsername())+
                                        "&user_id="+user.getId()+
                                        "&scanner_type="+scanner_type;

                                final JsonObjectRequest logoutUserRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jResponse) {
                                        try{
                                            Log.i("verification","Response: " + jResponse.toString());
                                            if (jResponse.getBoolean("success")){
                                                // Local tables are dropped as soon as the server
                                                // confirms, before the two-second delay. The dialog
                                                // is not dismissed on this path and keeps showing
                                                // the spinner until SplashScreen starts.
                                                app.dropTables(connection);
                                                // count down timer
                                                CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {

                                                    }

                                                    // After 2000 ms onFinish opens SplashScreen; onTick
                                                    // is empty because only the end of the wait matters.
                                                    @Override
                                                    public void onFinish() {
                                                        Intent splashScreenIntent = new Intent(ScannerActivity.this,SplashScreen.class);
                                                        startActivity(splashScreenIntent);
                                                    }
                                                };
                                                countDownTimer.start();

                                            }else{
                                                Log.i("verification","Response: " + jResponse.toString());
                                                // On a false success flag the server's own message
                                                // is shown; a missing message key throws into the
                                                // catch below, which shows a generic text instead.
                                                Snackbar snackbar = Snackbar.make(mDrawerLayout,jResponse.getString("message"), Snackbar.LENGTH_LONG);
                                                View view = snackbar.getView();
                                                view.setBackgroundColor(Color.parseColor("#565656"));
                                                snackbar.setActionTextColor(Color.parseColor("#000000"));
                                                snackbar.show();
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {
                                            Snackbar snackbar = Snackbar.make(mDrawerLayout,"Logout failed. Try again.", Snackbar.LENGTH_LONG);
                                            View view = snackbar.getView();
                                            view.setBackgroundColor(Color.parseColor("#565656"));
                                            snackbar.setActionTextColor(Color.parseColor("#000000"));
                                            snackbar.show();
                                            Log.i("catch", "User Login Catch error: " + e.getMessage());
                                            dialog.dismiss();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        dialog.dismiss();
                                        // In Volley, NoConnectionError is a NetworkError subclass,
                                        // so it is matched here before the NetworkError branch.
                                        // These branches only choose the log line, and the same
                                        // snackbar follows for every type.
                                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                            Log.i("volley","Timeout Error " + error.getMessage() + "\n"+ error.networkResponse);
                                        }else if (error instanceof AuthFailureError) {
                                            Log.i("volley","AuthFailure Error " + error.getMessage() + "\n"+ error.networkResponse);
                                        }else if (error instanceof ServerError) {
                                            Log.i("volley","Server Error " + error.getMessage() + "\n"+ error.networkResponse);
                                        }else if (error instanceof NetworkError) {
                                            Log.i("volley","Network Error " + error.getMessage() + "\n"+ error.networkResponse);
                                        }else if (error instanceof ParseError) {
                                            Log.i("volley","Parse Error " + error.getMessage() + "\n "+ error.networkResponse);
                                        }
                                        Snackbar snackbar = Snackbar.make(mDrawerLayout,"Connecting to server failed. Try again.", Snackbar.LENGTH_LONG);
                                        View view = snackbar.getView();
                                        view.setBackgroundColor(Color.parseColor("#565656"));
                                        snackbar.setActionTextColor(Color.parseColor("#000000"));
                                        snackbar.show();
                                    }
                                }){
                                    // Sends fixed Content-Type text/html and charset headers with
                                    // the request.
                                    @Override
                                    public Map<String, String> getHeaders()  {
                                        Map<String, String> headers = new HashMap<>();
                                        headers.put("Content-Type", "text/html");
                                        headers.put("charset", "utf-8");
                                        return headers;
                                    }
                                };

                                int socketTimeout = 10000;
                                // One attempt of up to 10000 ms with zero retries. A slow server
                                // therefore yields a TimeoutError after about ten seconds rather
                                // than a repeated POST.
                                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                logoutUserRequest.setRetryPolicy(policy);
                                AppController.getInstance().addToRequestQueue(logoutUserRequest);


                            } catch (Exception e) {
                                // Any exception while building or queuing the request is only
                                // logged.
                                Log.i("catch","Logout catch error: " + e.getMessage());
                            }

                        }else{
                            // For a wrong or empty password, the spinner and form are restored and
                            // the field error is set; the TextWatcher above clears it on the next
                            // keystroke.
                            loading_spinner.animate().translationY(0);
                            loading_spinner.setVisibility(View.GONE);
                            llLogout.animate().translationY(0);
                            llLogout.setVisibility(View.VISIBLE);
                            textFieldLogout.setErrorEnabled(true);

                            // An empty field gets a prompt instead of the incorrect-password
                            // message.
                            if (etLogoutPassword.getText().toString().isEmpty()){
                                textFieldLogout.setError("Enter password to proceed.");
                            }else{
                                textFieldLogout.setError("Password is incorrect.");
                            }
                        }
                    }
                });
                dialog.show();
            }
        });

        clockThread = new Thread(){
            @Override
            public void run() {

                try {
                    // The flag is checked only between ticks. An interrupt during sleep throws
                    // InterruptedException instead, which ends the loop through the catch below.
                    while (!clockThread.isInterrupted()) {
                        Thread.sleep(1000);
                        // Views may only be changed on the UI thread, so each tick posts its work
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday, and the
                                // switch maps it to the English day name.
                                int dayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                dayToday = "";
                                switch (dayOfTheWeek) {
                                    case Calendar.SUNDAY:
                                        dayToday = "Sunday";
                                        break;
                                    case Calendar.MONDAY:
                                        dayToday = "Monday";
                                        break;
                                    case Calendar.TUESDAY:
                                        dayToday = "Tuesday";
                                        break;
                                    case Calendar.WEDNESDAY:
                                        dayToday = "Wednesday";
                                        break;
                                    case Calendar.THURSDAY:
                                        dayToday = "Thursday";
                                        break;
                                    case Calendar.FRIDAY:
                                        dayToday = "Friday";
                                        break;
                                    case Calendar.SATURDAY:
                                        dayToday = "Saturday";
                                        break;
                                }
                                // This function is called once per second.
                                TextView tvTime = findViewById(R.id.tvLoginDetails); // Find a piece of text
                                long dateTimeLong = System.currentTimeMillis(); // Read the clock
                                // The "hh" and "a" fields give a 12-hour clock with an AM/PM
                                // marker, formatted in the device's default locale. The greeting
                                // reads "Welcome <name>. ", then a line break, then "Today is
                                // <day>, <time>".
                                String time = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(dateTimeLong); // Get the current time to string in the format MMM dd, yyyy hh:mm:ss a
                                // After scanQRCode replaces the content view, the greeting view is
                                // no longer in the hierarchy and findViewById returns null, so
                                // updates are skipped while the camera is shown.
                                if ( tvTime != null ) {
                                    tvTime.setText("Welcome " + user.getName() + ". \nToday is " + dayToday +  ", " + time); // Set text
                                }
                            }
                        });
                    }
                }catch (InterruptedException e) {
                    Log.i("catch", "Date and time interruption error: " + e.getMessage());
                }

            }
        };
        // Started once per onCreate and stopped only by the interrupt in onDestroy.
        clockThread.start(); // Run updated date time

    }

    /**
     * Hides the keyboard attached to whichever view has focus; with no focused view there is no
     * window token, and nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentView = activity.getCurrentFocus();
        if (currentView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Takes a View, matching the click handler signature, and builds a new scanner view on every
     * call.
     */
    public void scanQRCode(View view){

        scannerView = new ZXingScannerView(ScannerActivity.this);
        scannerView.setAspectTolerance(0.5f);
        // The scanner becomes the entire content view, so the toolbar, drawer and greeting are
        // gone until onCreate runs again.
        setContentView(scannerView);
        // The handler is set before startCamera, so decoded results reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    // Breakdown code results from scanned contractor's QR Code.
    @Override
    public void handleResult(Result result) {
        // Receives the result of the scanned code.

        Log.i("verification", "Result: " + result.getText());

        try {
            // The QR text must itself be a JSON object; plain text or a URL fails here and gets
            // the invalid-code toast.
            JSONObject qrCodeValue = new JSONObject(result.getText());
            // This log reads id, success and expiry_date with getString. A code missing any of
            // them throws here and is treated as invalid before the success flag is checked.
            Log.i("verification", "ID: "+ qrCodeValue.getString("id") + "\nSuccess: " + qrCodeValue.getString("success") + "\nExpiration Date: " + qrCodeValue.getString("expiry_date"));

            // For example, a code {"id":"17","success":true,"expiry_date":"E"} opens
            // ScannedDetailsActivity with extras id "17" and expiry_date "E". The preview is not
            // resumed on this path, and onPause stops the camera as the new screen opens.
            if (qrCodeValue.getBoolean("success")){
                Intent contractordetails = new Intent(ScannerActivity.this,ScannedDetailsActivity.class);
                contractordetails.putExtra("id",qrCodeValue.getString("id"));
                contractordetails.putExtra("expiry_date",qrCodeValue.getString("expiry_date"));
                startActivity(contractordetails);
            }else{

                Toast.makeText(context,"Scanning QR Code failed. Please try again.",Toast.LENGTH_LONG).show();
                // The scanner stops its preview after delivering a result, so both failure paths
                // resume it with this activity as handler to allow another scan.
                scannerView.resumeCameraPreview(ScannerActivity.this);
            }

        } catch (JSONException e) {
            Log.i("catch", "Scan QR Catch Exception Error: " + e.getMessage());
            Toast.makeText(context,"Invalid QR Code. Scan a valid contractor QR code to proceed.",Toast.LENGTH_LONG).show();
            scannerView.resumeCameraPreview(ScannerActivity.this);
        }
    }

    // Code for permissions.
    public void askForCameraAndGallery() {

        // Both permissions go in one request with the same request code. requestPermissions
        // returns at once, and the answer arrives later through the activity's callbacks.
        requestPermissions(new String[]{android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
        Log.i("verification", "Request queued");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the navigation drawer when the home button is tapped.

        if (item.getItemId() == android.R.id.home) {
            // The home button opens the drawer from the start edge, and the item is still passed
            // to super afterwards.
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // scannerView is set only by scanQRCode, so before the first scan there is no camera to
        // start or stop.
        if (scannerView != null) {
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the clock loop, either at the next flag check or by waking its sleep.
        // Stopping the queue halts this activity's own Volley queue.
        clockThread.interrupt();
        queue.stop();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the app does not close here. ScannerActivity is started
        // again with FLAG_ACTIVITY_CLEAR_TOP, which under the default launch mode finishes this
        // instance and creates a new one. That brings back the navigation layout after a scan.
        Intent scannerIntent = new Intent(this,ScannerActivity.class);
        scannerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(scannerIntent);
    }
}
