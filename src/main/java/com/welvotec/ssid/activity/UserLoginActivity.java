/*
 * Runs the scanner-user login screen that sits after the active directory sign-in. On creation it
 * first checks the local system_user table and, if a row exists, goes straight to ScannerActivity.
 * Otherwise the login button checks connectivity and the two fields, then POSTs the typed name and
 * password, with the stored active directory username in the query string. On success it saves a
 * SystemUser locally and opens ScannerActivity after a short delay; every failure path puts the
 * form back and shows a snackbar. The logout link clears the stored active directory user and
 * returns to ADLoginActivity.
 */
package com.welvotec.ssid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welvotec.ssid.AppController;
import com.welvotec.ssid.ConnectivityReceiver;
import com.welvotec.ssid.DatabaseConnection;
import com.welvotec.ssid.R;
import com.welvotec.ssid.model.ActiveDirectoryUser;
import com.welvotec.ssid.model.SystemUser;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are filled once in onCreate and read later by click listeners and Volley callbacks,
 * which Volley delivers on the main thread, so they can touch the views directly.
 */
public class UserLoginActivity extends AppCompatActivity {
    EditText etUsername, etPassword;
    Button btnLogin;
    TextInputLayout textFieldUsername, textFieldPassword;
    LinearLayout layoutMain, llFields, llLogo;
    TextView tvLogoutAdUser;
    ProgressBar loading;
    /**
     * Single local database handle used here to check system_user, clear active_directory_users,
     * read the stored active directory credentials and insert the logged-in SystemUser.
     */
    DatabaseConnection connection;

    Context context;
    /**
     * Only used to build the login URL from apiURL(); the request is queued through
     * AppController.getInstance() directly.
     */
    AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        // instantiation
        textFieldUsername = findViewById(R.id.textFieldUsername);
        textFieldPassword = findViewById(R.id.textFieldPassword);
        etUsername = findViewById(R.id.etUsernameMaterialDesign);
        etPassword = findViewById(R.id.etPasswordMaterialDesign);
        btnLogin = findViewById(R.id.btnLogin);
        layoutMain = findViewById(R.id.layoutMain);
        tvLogoutAdUser = findViewById(R.id.tvLogoutAdUser);
        loading = findViewById(R.id.loading_spinner);
        llFields = findViewById(R.id.llFields);
        llLogo = findViewById(R.id.llLogo);

        // set global variables
        appController = AppController.getInstance();
        context = this;

        // instantiate database connection
        connection = new DatabaseConnection(context, null, null, 1);

        // A stored scanner user means login already happened, so the activity hands over to
        // ScannerActivity and calls finish() so Back does not return here; onCreate still runs to
        // the end after finish(), wiring listeners on a finishing activity.
        if (!connection.isTableEmpty("system_user")) {
            startActivity(new Intent(UserLoginActivity.this, ScannerActivity.class));
            finish();
        }

        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clears the error as soon as the user types, so a message set by validateFields
                // or by a rejected login disappears on the first edit; disabling it also removes
                // the space the error text took.
                textFieldUsername.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same clearing as the username watcher, for the password field.
                textFieldPassword.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage("Logging in...");

        // Shows the spinner and slides the logo down 500 px and the fields 10000 px (far
        // off-screen), then empties active_directory_users so the active directory login must be
        // repeated before this screen can be reached again through ADLoginActivity.
        tvLogoutAdUser.setOnClickListener(v -> {
            loading.setVisibility(View.VISIBLE);
            llLogo.animate().translationY(500);
            llFields.animate().translationY(10000);

            // delete active directory user in local database
            connection.emptyTable("active_directory_users");

            startActivity(new Intent(UserLoginActivity.this, ADLoginActivity.class));
            finish();
        });

        // underline tvLogoutAdUser textView
        tvLogoutAdUser.setPaintFlags(tvLogoutAdUser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        btnLogin.setOnClickListener((View v) -> {
            // Hidden first so the keyboard does not cover the snackbar or the field errors shown
            // below.
            hideSoftKeyboard(UserLoginActivity.this);

            // When offline, nothing is queued; the user only gets a snackbar and the form stays as
            // it is.
            if (!ConnectivityReceiver.isConnected()) {
                Snackbar snackbar = Snackbar.make(v, "Please connect to wifi or data to login.", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#565656"));
                snackbar.setActionTextColor(Color.parseColor("#000000"));
                snackbar.show();
                btnLogin.setEnabled(true);

            } else {
                // checks if etUsername and etPassword fields are empty
                if (!validateFields()) {
                    btnLogin.setEnabled(true);

                } else {
                    // show loading spinner
                    loading.setVisibility(View.VISIBLE);
                    // Same slide-away as the logout link; every failure path below slides both
                    // layouts back to 0 and hides the spinner, so these three steps must be kept
                    // in step with those.
                    llLogo.animate().translationY(500);
                    llFields.animate().translationY(10000);

                    // The stored active directory account supplies the username query parameter,
                    // so the server sees it paired with the scanner account typed here.
                    ActiveDirectoryUser adUser = connection.getActiveDirectoryUserCredentials();

                    // Captured as final locals so the response lambda, which runs later, saves
                    // exactly the values that were sent even if the fields are edited while
                    // waiting.
                    final String USERNAME = etUsername.getText().toString();
                    final String PASSWORD = etPassword.getText().toString();

                    // Both names pass through Uri.encode so spaces, '&', '=' or '@' cannot split
                    // the query; for example "a b&c" becomes "a%20b%26c".
                    String url = appController.apiURL() + "mobile/scanner/login?" +
                            "username=" + Uri.encode(adUser.getUsername()) + "&uname=" + Uri.encode(USERNAME);

                    Log.i("verification", "AD Username: " + adUser.getUsername() + "\nScanner Username: " + etUsername.getText().toString());

                    // new JSONObject(params) gives a body like {"uname":"bob","password":"x"};
                    // uname travels in both the query and the body, the password only in the body.
                    Map<String, String> params = new HashMap<>();
                    params.put("uname", USERNAME);
                    params.put("password", PASSWORD);

                    JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
                            response -> {
                                try {
                                    // log response and insert user record to local database
                                    Log.i("verification", "Response: " + response.toString());
                                    // getBoolean, getInt and getString throw JSONException when a
                                    // key is missing or of the wrong type, so any malformed reply
                                    // ends in the catch branch below rather than a crash.
                                    if (response.getBoolean("success")) {
                                        SystemUser systemUser = new SystemUser();

                                        // populate record for insertion
                                        systemUser.setId(response.getInt("id"));
                                        // Username and password come from the typed values, while
                                        // id, name and the system-user flag come from the server
                                        // reply.
                                        systemUser.setUsername(USERNAME);
                                        systemUser.setPassword(PASSWORD);
                                        systemUser.setName(response.getString("name"));
                                        systemUser.setIsSystemUser(response.getString("is_system_user"));

                                        // check if insertion is success
                                        if (connection.insertSystemUser(systemUser)) {
                                            // direct to scanner activity with 1.25 second delay
                                            new CountDownTimer(1250, 1000) {
                                                // Fires at least once right after start(), disabling
                                                // the button for the roughly 1.25 s wait so a second
                                                // tap cannot send another login.
                                                public void onTick(long millisUntilFinished) {
                                                    // disables button during timer
                                                    btnLogin.setEnabled(false);
                                                }

                                                // Opens ScannerActivity without finishing this one,
                                                // so unlike the startup path this screen stays
                                                // beneath it in the back stack.
                                                public void onFinish() {
                                                    // enables btnLogin button on timer finish
                                                    btnLogin.setEnabled(true);

                                                    // redirect to scanner page
                                                    Intent intent = new Intent(UserLoginActivity.this, ScannerActivity.class);
                                                    startActivity(intent);
                                                }
                                            }.start();

                                        } else {

                                            // The server accepted the login but the local save
                                            // failed; the form is put back so the user can tap
                                            // login again, which repeats the whole request.
                                            Log.i("verification", "Insert User failed.");

                                            // show snackbar
                                            Snackbar snackbar = Snackbar.make(v, "Inserting user to local database. Login failed, please try again.", Snackbar.LENGTH_LONG);
                                            snackbar.getView().setBackgroundColor(Color.parseColor("#565656"));
                                            snackbar.setActionTextColor(Color.parseColor("#000000"));
                                            snackbar.show();

                                            llLogo.animate().translationY(0);
                                            llFields.animate().translationY(0);
                                            loading.setVisibility(View.GONE);
                                        }
                                    } else {

                                        // The reply does not say which value was wrong, so both
                                        // fields are flagged; the text watchers clear each error
                                        // once that field is edited.
                                        Log.i("verification", "Response: " + response.toString());

                                        llLogo.animate().translationY(0);
                                        llFields.animate().translationY(0);
                                        loading.setVisibility(View.GONE);
                                        btnLogin.setEnabled(true);

                                        textFieldUsername.setErrorEnabled(true);
                                        textFieldUsername.setError("Either username/email is incorrect.");
                                        textFieldPassword.setErrorEnabled(true);
                                        textFieldPassword.setError("Either password is incorrect.");
                                        Snackbar snackbar = Snackbar.make(v, "Either username/email or password is incorrect.", Snackbar.LENGTH_LONG);
                                        snackbar.getView().setBackgroundColor(Color.parseColor("#565656"));
                                        snackbar.setActionTextColor(Color.parseColor("#000000"));
                                        snackbar.show();

                                    }
                                } catch (JSONException e) {

                                    // Reached when the reply lacks one of success, id, name or
                                    // is_system_user, or holds a value of the wrong type.
                                    Snackbar snackbar = Snackbar.make(v, "Login failed. Try again.", Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(Color.parseColor("#565656"));
                                    snackbar.setActionTextColor(Color.parseColor("#000000"));
                                    snackbar.show();

                                    Log.i("catch", "User Login Catch error: " + e.getMessage());
                                    btnLogin.setEnabled(true);

                                    llLogo.animate().translationY(0);
                                    llFields.animate().translationY(0);
                                    loading.setVisibility(View.GONE);
                                }
                            },
                            error -> {
                                // The form is restored before any logging, so the screen recovers
                                // the same way for every error class, including ones not matched
                                // below.
                                llLogo.animate().translationY(0);
                                llFields.animate().translationY(0);
                                loading.setVisibility(View.GONE);
                                btnLogin.setEnabled(true);

                                // NoConnectionError is a subclass of Volley's NetworkError, so it
                                // is caught here and logged as a timeout before the NetworkError
                                // branch is reached; an error of any other class is not logged but
                                // still gets the snackbar.
                                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    Log.i("volley", "Timeout Error " + error.getMessage() + "\n" + String.valueOf(error.networkResponse));
                                } else if (error instanceof AuthFailureError) {
                                    Log.i("volley", "AuthFailure Error " + error.getMessage() + "\n" + String.valueOf(error.networkResponse));
                                } else if (error instanceof ServerError) {
                                    // TODO server error
                                    Log.i("volley", "Server Error " + error.getMessage() + "\n" + String.valueOf(error.networkResponse));
                                } else if (error instanceof NetworkError) {
                                    // TODO network error
                                    Log.i("volley", "Network Error " + error.getMessage() + "\n" + String.valueOf(error.networkResponse));
                                } else if (error instanceof ParseError) {
                                    // TODO parse error
                                    Log.i("volley", "Parse Error " + error.getMessage() + "\n " + String.valueOf(error.networkResponse));
                                }

                                // The user sees one message whatever the error class; the class
                                // only changes the log tag text.
                                Snackbar snackbar = Snackbar.make(v, "Connecting to server failed. Try again.", Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(Color.parseColor("#565656"));
                                snackbar.setActionTextColor(Color.parseColor("#000000"));
                                snackbar.show();
                            }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<>();
                            params.put("Content-Type", "text/html");
                            params.put("charset", "utf-8");

                            return params;
                        }
                    };

                    // Adding request to request queue
                    strReq.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    ));
                    // The policy set just above gives a 10 s timeout with zero retries, so a slow
                    // server yields one TimeoutError rather than a second login POST.
                    AppController.getInstance().addToRequestQueue(strReq);
                }
            }
        });

    }

    /**
     * Compares trimmed text, so whitespace-only input counts as empty; for example username "bob"
     * with password "   " takes the second branch, flags only the password and returns false.
     * Returns true only when both are non-empty, and never clears errors itself, leaving that to
     * the text watchers.
     */
    public boolean validateFields() {
        // check if both fields are empty
        if (etUsername.getText().toString().trim().isEmpty() && etPassword.getText().toString().trim().isEmpty()) {
            textFieldUsername.setErrorEnabled(true);
            textFieldUsername.setError("Enter username / email.");
            textFieldPassword.setErrorEnabled(true);
            textFieldPassword.setError("Enter password.");
            return false;

            // etUsername is not empty but etPassword is empty
        } else if (!etUsername.getText().toString().trim().isEmpty() && etPassword.getText().toString().trim().isEmpty()) {
            textFieldPassword.setErrorEnabled(true);
            textFieldPassword.setError("Enter password.");
            return false;

            // etPassword is not empty but etUsername is empty
        } else if (etUsername.getText().toString().trim().isEmpty() && !etPassword.getText().toString().trim().isEmpty()) {
            textFieldUsername.setErrorEnabled(true);
            textFieldUsername.setError("Enter username/email.");
            return false;
        }
        return true;

    }

    /* Use on the activity to enable the users to hide the softkeyboard when
    touching anywhere other than ui thats uses focus: onCreate() setupUI() methods. */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Only the view passed in gets the listener, not its children; returning false leaves
            // the touch unconsumed, so the view still receives its normal click handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(UserLoginActivity.this);
                    return false;
                }
            });
        }
    }

    /**
     * A focused view is needed for its window token; with no focus nothing happens.
     * HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed(){
        // Replaces the default Back behaviour without calling super, so Back never finishes this
        // activity. "Yes" sends a HOME intent, moving the task to the background instead of
        // destroying it; "No", or tapping outside since the dialog is cancelable, just dismisses
        // it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(UserLoginActivity.this);
        builder.setMessage("Do you want to exit this application?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // leave this activity and return user to home screen if Yes is clicked
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(
                "No",
                (dialog, id) -> dialog.cancel());

        final AlertDialog alert = builder.create();
        alert.show();
    }
}
