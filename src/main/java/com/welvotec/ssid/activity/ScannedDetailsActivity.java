/*
 * Shows the details of one scanned contractor by sending the id and expiry date it receives as
 * intent extras to the server, then filling a set of text views and a photo from the JSON reply.
 * The request's credentials come from the local DatabaseConnection: the directory user's username
 * and the system user's id and flag. The flag picks a scanner_type of 1 or 2. All work happens in
 * onCreate, which clears the views and then queues one GET request through the shared
 * AppController. Its listener fills the views, and every failure path shows the same snackbar.
 * Pressing back returns to ScannerActivity.
 */
package com.welvotec.ssid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.welvotec.ssid.model.SystemUser;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannedDetailsActivity extends AppCompatActivity {

    /**
     * Opened once in onCreate and read only there, for the stored directory user and system user
     * records.
     */
    DatabaseConnection connection;
    AppController app;
    Context context;

    TextView tvScannedDetailName;
    TextView tvScannedDetailEmployeeId;
    TextView tvScannedDetailValidationDate;
    TextView tvScannedDetailStatus;
    TextView tvScannedDetailCompany;
    TextView tvScannedDetailContactNo;
    TextView tvScannedDetailDesignation;
    TextView tvScannedDetailLicense;
    TextView tvScannedDetailExpiryDate;

    ImageView imgScannedDetail;
    LinearLayout llDetailLayout;
    LinearLayout llScannedDetailStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_details);
        app = AppController.getInstance();
        context = this;
        connection = new DatabaseConnection(context,null,null,1);
        ActiveDirectoryUser user = connection.getActiveDirectoryUserCredentials();

        // Both extras are put by ScannerActivity.handleResult from the scanned QR JSON, and they
        // go into the query string as given.
        String id = getIntent().getStringExtra("id");
        String expiry_date = getIntent().getStringExtra("expiry_date");

        SystemUser systemUser = connection.getSystemUserCredentials();
        int scanner_type;

        // Only the exact string "false" gives scanner type 2; any other value, in any casing,
        // gives 1.
        if (systemUser.getIsSystemUser().equals("false")){
            scanner_type = 2;
        }else {
            scanner_type = 1;
        }

        // Username, contractor id and expiry date pass through Uri.encode, so spaces or ampersands
        // in them cannot split the query. user_id is appended as is, and scanner_type is the 1 or
        // 2 picked above.
        String URL = app.apiURL() + "mobile/contractor_qrcode/scan?"+
                "username="+Uri.encode(user.getUsername())+
                "&contractor_id="+Uri.encode(id)+
                "&expiry_date="+Uri.encode(expiry_date)+
                "&scanner_type="+scanner_type+
                "&user_id="+systemUser.getId();
        Log.i("verification",URL);

        tvScannedDetailName = findViewById(R.id.tvScannedDetailName);
        tvScannedDetailEmployeeId = findViewById(R.id.tvScannedDetailEmployeeId);
        tvScannedDetailValidationDate = findViewById(R.id.tvScannedDetailValidationDate);
        tvScannedDetailStatus = findViewById(R.id.tvScannedDetailStatus);

        tvScannedDetailCompany = findViewById(R.id.tvScannedDetailCompany);
        tvScannedDetailContactNo = findViewById(R.id.tvScannedDetailContactNo);
        tvScannedDetailDesignation = findViewById(R.id.tvScannedDetailDesignation);
        tvScannedDetailLicense = findViewById(R.id.tvScannedDetailLicense);
        tvScannedDetailExpiryDate = findViewById(R.id.tvScannedDetailExpiryDate);

        imgScannedDetail = findViewById(R.id.imgScannedDetail);
        llDetailLayout = findViewById(R.id.llDetailLayout);
        llScannedDetailStatus = findViewById(R.id.llScannedDetailStatus);

        // Cleared so that no layout text shows while the request is in flight.
        tvScannedDetailName.setText("");
        tvScannedDetailEmployeeId.setText("");
        tvScannedDetailValidationDate.setText("");
        tvScannedDetailStatus.setText("");

        tvScannedDetailCompany.setText("");
        tvScannedDetailContactNo.setText("");
        tvScannedDetailDesignation.setText("");
        tvScannedDetailLicense.setText("");
        tvScannedDetailExpiryDate.setText("");

        // Loads an initial picture into the photo slot at 100 by 100, center-cropped, with the
        // progress animation shown while it downloads. The response handler later loads the
        // contractor's image into the same view with the same settings.
        Picasso.get().load("http://wallpaperget.com/images/blank-white-wallpaper-2.jpg")
                .resize(100, 100)
                .placeholder(R.drawable.progress_animation)
                .centerCrop()
                .into(imgScannedDetail);

        // Volley delivers both listeners on the main thread, which is why they can change views
        // directly.
        final JsonObjectRequest contractorDetails = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jResponse) {
                try{
                    Log.i("verification","Response: " + jResponse.toString());
                    // Reading "success" throws JSONException when the key is missing, which lands
                    // in the catch below with the same message as a false value.
                    if (jResponse.getBoolean("success")){

                        // Fields are set one at a time. A key missing further down throws after
                        // the earlier views are filled, so the screen is left partly filled and
                        // the failure snackbar shows.
                        tvScannedDetailName.setText(jResponse.getString("name"));
                        tvScannedDetailEmployeeId.setText(String.format("ID:%s", jResponse.getString("control_number")));
                        tvScannedDetailValidationDate.setText(String.format("Valid until: %s",jResponse.getString("qr_expiration_date")));
                        tvScannedDetailStatus.setText(jResponse.getString("status_string"));

                        // Only a status_value of exactly 1 gets the green frame; 0, 2 or any other
                        // number gets the red one.
                        int status = jResponse.getInt("status_value");

                        if (status == 1){
                            llScannedDetailStatus.setBackgroundResource(R.drawable.green_fill_color_with_border);
                        }else{
                            llScannedDetailStatus.setBackgroundResource(R.drawable.red_fill_color_with_border);
                        }

                        tvScannedDetailCompany.setText(jResponse.getString("company_name"));
                        // The two numbers are always joined with a slash, so landline "A" and
                        // mobile "B" show as "A/B". If either is empty, the slash still shows.
                        String contactNumber = jResponse.getString("landline_no") + "/" + jResponse.getString("mobile_no");
                        tvScannedDetailContactNo.setText(contactNumber);
                        tvScannedDetailDesignation.setText(jResponse.getString("designation"));
                        tvScannedDetailLicense.setText(jResponse.getString("driver_license"));
                        tvScannedDetailExpiryDate.setText(jResponse.getString("license_expiry_date"));

                        // The image name from the reply is appended to the file-attachment
                        // endpoint without encoding.
                        Picasso.get().load(app.apiURL()+"file-attachment?name="+jResponse.getString("image"))
                                .resize(100, 100)
                                .placeholder(R.drawable.progress_animation)
                                .centerCrop()
                                .into(imgScannedDetail);

                    }else{
                        // The same snackbar, anchored on llDetailLayout, covers a false success
                        // flag, a malformed reply (the catch below) and a network error (the error
                        // listener).
                        Snackbar snackbar = Snackbar.make(llDetailLayout,"Getting contractor details failed. Try again.", Snackbar.LENGTH_LONG);
                        View view = snackbar.getView();
                        view.setBackgroundColor(Color.parseColor("#90C140"));
                        snackbar.setActionTextColor(Color.parseColor("#000000"));
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    Snackbar snackbar = Snackbar.make(llDetailLayout,"Getting contractor details failed. Try again.", Snackbar.LENGTH_LONG);
                    View view = snackbar.getView();
                    view.setBackgroundColor(Color.parseColor("#90C140"));
                    snackbar.setActionTextColor(Color.parseColor("#000000"));
                    snackbar.show();
                    Log.i("catch", "Login Catch Error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Snackbar snackbar = Snackbar.make(llDetailLayout,"Getting contractor details failed. Try again.", Snackbar.LENGTH_LONG);
                View view = snackbar.getView();
                view.setBackgroundColor(Color.parseColor("#90C140"));
                snackbar.setActionTextColor(Color.parseColor("#000000"));
                snackbar.show();
                Log.i("volley","Login Volley Error: " + error.getMessage());
            }
        });
        // Nothing is sent until the request joins the AppController queue; the listeners above run
        // when it completes.
        app.addToRequestQueue(contractorDetails);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so this screen is not simply popped. ScannerActivity is
        // started with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities stacked above an
        // existing ScannerActivity in the task, this one included.
        Intent scannerIntent = new Intent(this,ScannerActivity.class);
        scannerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(scannerIntent);
    }
}
