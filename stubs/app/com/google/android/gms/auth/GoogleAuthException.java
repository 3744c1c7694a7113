// Stand-in for Google Play services auth (not served on Maven Central): the sign-in error.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
