/* Stand-in for the directory sign-in library (the sign-in service can't be had here): only what the app calls. */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String message) {
        super(message);
    }
}
