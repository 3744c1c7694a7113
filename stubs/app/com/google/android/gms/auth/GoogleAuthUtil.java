// Stand-in for Google Play services sign-in: no real OAuth. A token is handed out for a Google
// account that is on the phone (AccountManager); any other name is refused. As on a phone, the
// same token is handed out until it is invalidated.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    /** Tokens start with this; the Drive stand-in accepts no others. */
    public static final String TOKEN_PREFIX = "local-token-";

    /** The current token of each account that had one. */
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                if (!tokens.containsKey(accountName)) {
                    tokens.put(accountName, TOKEN_PREFIX + accountName + "-" + System.nanoTime());
                }
                return tokens.get(accountName);
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    /** Drops the token, so that the next getToken hands out a new one. */
    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
