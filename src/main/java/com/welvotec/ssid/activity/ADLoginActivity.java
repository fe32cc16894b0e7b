/*
 * Signs the user in with Microsoft Entra ID through MSAL, confirms the account with the app's
 * server, then opens UserLoginActivity. On create it logs a digest of each signing certificate and
 * checks the local Active Directory table. A stored row skips sign-in entirely; an empty table
 * starts MSAL client creation, account loading and interactive token acquisition, each step
 * running in the callback of the one before. A successful sign-in reaches verifyAccount, which
 * stores the account only when the server answers "success". Back press offers to send the app to
 * the home screen.
 */
package com.welvotec.ssid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.welvotec.ssid.AppController;
import com.welvotec.ssid.DatabaseConnection;
import com.welvotec.ssid.R;
import com.welvotec.ssid.model.ActiveDirectoryUser;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ADLoginActivity extends AppCompatActivity {

    TextView scopeTextView;
    private static final String TAG = "ADLoginActivity";
    /**
     * This stays null until the asynchronous onCreated callback sets it.
     */
    private IMultipleAccountPublicClientApplication mMultipleAccountApp;
    private List<IAccount> accountList;
    AppController appController;
    Context context;
    /**
     * Used only for the stored-account check in onCreate; verifyAccount opens its own helper.
     */
    DatabaseConnection conn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        conn = new DatabaseConnection(context,null,null,1);

        // GET SHA-1 KEY
        try {
            // GET_SIGNATURES lists the signing certificates. Base64 DEFAULT ends each logged
            // string with a newline.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The standard name "SHA" selects SHA-1. A new digest is made for each
                // certificate, so each log line covers one certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("verification",Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        // This literal equals DatabaseContract.ActiveDirectoryUser.TABLE_NAME. A row left by an
        // earlier verifyAccount skips MSAL and goes straight to UserLoginActivity.
        if (!conn.isTableEmpty("active_directory_users")){
            startActivity(new Intent(ADLoginActivity.this,UserLoginActivity.class));
        }else {
            // Client creation is asynchronous and reads its settings from the raw resource
            // auth_config_debug_and_release; the rest of sign-in waits for onCreated.
            PublicClientApplication.createMultipleAccountPublicClientApplication(getApplicationContext(),
                    R.raw.auth_config_debug_and_release, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {

                        @Override
                        public void onCreated(IMultipleAccountPublicClientApplication application) {
                            mMultipleAccountApp = application;
                            mMultipleAccountApp.getAccounts(new IPublicClientApplication.LoadAccountsCallback() {
                                @Override
                                public void onTaskCompleted(List<IAccount> result) {
                                    // Interactive acquireToken follows whatever accounts are
                                    // found, so the user is asked to sign in even when cached
                                    // accounts exist.
                                    ADLoginActivity.this.accountList = result;

                                    mMultipleAccountApp.acquireToken(ADLoginActivity.this, getScopes(),
                                            getAuthInteractiveCallback());

                                    Log.i("verification","Result Account size: "+accountList.size());
                                }

                                @Override
                                public void onError(MsalException exception) {
                                    // Errors here and in onCreated are only logged, so sign-in
                                    // stops with nothing shown to the user.
                                    Log.i("exception","MSAL Exception error: "+exception.toString());
                                }
                            });
                        }

                        @Override
                        public void onError(MsalException exception) {
                            Log.i("exception","MSAL Exception error: "+exception.toString());
                        }
                    });
        }


    }

    private String[] getScopes() {
        // The space-separated scope string is lowercased and split, so "user.read" becomes the
        // one-element array {"user.read"}; further scopes can be added with spaces.
        String scopes = "user.read";
        return scopes.toLowerCase().split(" ");
    }

    private SilentAuthenticationCallback getAuthSilentCallback() {
        // Success and every failure type are only logged here; nothing is stored and no screen
        // changes.
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");
            }

            @Override
            public void onError(MsalException exception) {
                Log.d(TAG, "Authentication failed: " + exception.toString());
                Log.i("exception","MSAL Exception error: "+exception.toString());
                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL, more info inside the exception*/
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue*/
                } else if (exception instanceof MsalUiRequiredException) {
                    /* Tokens expired or no session*/
                }
            }
        };
    }

    private AuthenticationCallback getAuthInteractiveCallback() {
        // onSuccess copies the five account fields in the table's column order and hands them to
        // verifyAccount, so nothing is stored before the server agrees. onError and onCancel only
        // log.
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d("verification", "Successfully authenticated");
                Log.d("verification","ID: "+authenticationResult.getAccount().getId()+
                        "\nUsername: "+authenticationResult.getAccount().getUsername()+
                        "\nAuthority: "+authenticationResult.getAccount().getAuthority()+
                        "\nTenant ID: "+authenticationResult.getAccount().getTenantId());
                // Login success

                ActiveDirectoryUser activeDirectoryUser = new ActiveDirectoryUser();

                activeDirectoryUser.setId(authenticationResult.getAccount().getId());
                activeDirectoryUser.setUsername(authenticationResult.getAccount().getUsername());
                activeDirectoryUser.setAuthority(authenticationResult.getAccount().getAuthority());
                activeDirectoryUser.setIdToken(authenticationResult.getAccount().getIdToken());
                activeDirectoryUser.setTenantId(authenticationResult.getAccount().getTenantId());

                verifyAccount(activeDirectoryUser);

            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d("verification", "Authentication failed: " + exception.toString());
                Log.i("verification","MSAL Exception error: "+exception.toString());

                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL, more info inside the exception*/
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS, likely config issue*/
                }
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
            }
        };
    }

    public void verifyAccount(ActiveDirectoryUser activeDirectoryUser){
        appController = AppController.getInstance();
        String verifyURL = appController.apiURL()+"mobile/login_data?username="+Uri.encode(activeDirectoryUser.getUsername());
        Log.i("verification","URL: "+verifyURL);
        final JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                verifyURL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // getString throws JSONException when a key is absent. The success log
                            // also reads id, email and employee_id, so a reply missing any of them
                            // is caught before anything is stored.
                            String msg = response.getString("message");

                            if (msg.equals("success")){
                                Log.i("verification","Verification successfully.\n" +
                                        "ID: "+response.getString("id")+"\n" +
                                        "Email: "+response.getString("email")+"\n" +
                                        "Employee ID: "+response.getString("employee_id")+"\n" +
                                        "Message: "+response.getString("message"));

                                DatabaseConnection conn = new DatabaseConnection(context,null,null,1);
                                // Clearing the table first leaves a single row, and the readers
                                // only ever use the first row.
                                conn.emptyTable("active_directory_users");
                                boolean insertAD = conn.insertActiveDirectoryUser(activeDirectoryUser);

                                if (insertAD){
                                    Intent intent = new Intent(ADLoginActivity.this, UserLoginActivity.class);
                                    startActivity(intent);
                                }else{
                                    Log.i("verification","Insert AD User failed.");
                                }

                            }else {
                                Log.i("verification","Error message: "+response.getString("message"));
                            }
                        }catch (JSONException e){
                            Log.i("catch","Login Catch Error: "+e.getMessage());
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, so the user stays on this screen.
                Log.i("volley","Login Volley Error: "+error.getMessage());
            }
        });

        // The request goes on AppController's shared Volley queue, and Volley delivers both
        // listeners on the main thread.
        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only raises this dialog. The dialog is
        // cancelable, so Back or a tap outside also closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to exit this application?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The HOME intent moves the user to the launcher without finishing this activity,
                // which stays in its task.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
