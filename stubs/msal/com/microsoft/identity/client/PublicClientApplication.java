/* Stand-in for the directory sign-in library (the sign-in service can't be had here): only what the app calls.
 * It reads the app's sign-in configuration and signs in, without asking, the account that the system
 * property "directory.account" names; with none named, the sign-in reports a cancel. */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static final List<IAccount> signedIn = new ArrayList<>();
    private final String authority;
    private final String tenantId;

    private PublicClientApplication(JSONObject authorityConfig) throws JSONException {
        authority = authorityConfig.getString("authority_url");
        tenantId = authorityConfig.getJSONObject("audience").getString("tenant_id");
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                    IMultipleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            listener.onCreated(new PublicClientApplication(config.getJSONArray("authorities").getJSONObject(0)));
        } catch (IOException | JSONException e) {
            listener.onError(new MsalClientException("Invalid configuration: " + e.getMessage()));
        }
    }

    @Override
    public void getAccounts(LoadAccountsCallback callback) {
        callback.onTaskCompleted(new ArrayList<>(signedIn));
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        String username = System.getProperty("directory.account", "");
        if (username.isEmpty()) {
            callback.onCancel();
            return;
        }
        String id = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
        String idToken = UUID.randomUUID().toString();
        IAccount account = new IAccount() {
            public String getId() { return id; }
            public String getUsername() { return username; }
            public String getAuthority() { return authority; }
            public String getIdToken() { return idToken; }
            public String getTenantId() { return tenantId; }
        };
        signedIn.add(account);
        callback.onSuccess(() -> account);
    }
}
