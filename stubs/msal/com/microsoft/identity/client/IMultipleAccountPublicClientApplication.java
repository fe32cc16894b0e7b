/* Stand-in for the directory sign-in library (the sign-in service can't be had here): only what the app calls. */
package com.microsoft.identity.client;

import android.app.Activity;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void getAccounts(LoadAccountsCallback callback);

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}
