package com.welvotec.ssid;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Base address of the company API, from the api_url setting
     * @return String
     */
    public String apiURL() {
        return getString(R.string.api_url);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }

    /**
     * Empties the signed-in scanner user, so that the next start asks for the scanner login again
     * @param connection local database
     */
    public void dropTables(DatabaseConnection connection) {
        connection.emptyTable(DatabaseContract.SystemUser.TABLE_NAME);
    }
}
