// Stand-in for Google Play services sign-in: no real OAuth. A token is handed out for a Google
// account that is on the phone (AccountManager); any other name is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    /** Tokens start with this; the Drive stand-in accepts no others. */
    public static final String TOKEN_PREFIX = "local-token-";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    public static void invalidateToken(Context context, String token) {
        // Tokens here never expire, so there is nothing to drop.
    }
}
