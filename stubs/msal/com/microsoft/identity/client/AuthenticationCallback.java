/* Stand-in for the directory sign-in library (the sign-in service can't be had here): only what the app calls. */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
