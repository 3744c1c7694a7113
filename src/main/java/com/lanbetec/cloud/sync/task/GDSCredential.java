/*
 * Extends the Google account credential so that it can drop its cached token and retry failed
 * requests with exponential backoff. usingOAuth2WithBackOff builds the OAuth2 scope string and
 * returns this type. initialize prepares each HTTP request by fetching a token and then adding
 * retry handlers. invalidateToken lets long jobs such as FolderSyncTask force a new token to be
 * fetched.
 */
package com.lanbetec.cloud.sync.task;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;

import java.io.IOException;
import java.util.Collection;

public class GDSCredential extends GoogleAccountCredential implements HttpRequestInitializer {

	/**
	 * Hides the parent's static factory of the same name and returns the backoff-enabled subclass.
	 */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection scopes) {
		return usingOAuth2WithBackOff(context, scopes);
	}

	public GDSCredential(Context context, String string) {
		super(context, string);
	}
	public static GDSCredential usingOAuth2WithBackOff(Context context, Collection<String> scopes) {
		// Throws IllegalArgumentException when scopes is null or empty.
		Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
		String SCOPE_PREFIX = "oauth2: ";
		// For example, scopes "a" and "b" give "oauth2: a b".
		String scopesStr = SCOPE_PREFIX + Joiner.on(' ').join(scopes);
		return new GDSCredential(context, scopesStr);
	}

	public void invalidateToken() {
		try {
			// Fetches the current token and invalidates it in Google's token cache; failures are
			// only logged.
			GoogleAuthUtil.invalidateToken(getContext(), super.getToken());
			Log.i("Token", "Invalidating Token");
		} catch (IOException e) {
			Log.e("Token", e.getMessage());
		} catch (GoogleAuthException e) {
			Log.e("Token", e.getMessage());
		}
	}


	@Override
	public void initialize(HttpRequest request) {
		try {
			// A failure to get the token is only logged, and the request is still initialised.
			super.getToken();
			Log.i("Token", "Token acquired");
		} catch (IOException e) {
			Log.e("Token", e.getMessage());
		} catch (GoogleAuthException e) {
			Log.e("Token", e.getMessage());
		}
		super.initialize(request);
		// Set after super.initialize; the credential's own handler still gets each unsuccessful
		// response first, so a 401 drops the stale token and the request is retried with a new one.
		request.setIOExceptionHandler(
				new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
		// The handler that super.initialize installed, which is the credential itself.
		final HttpUnsuccessfulResponseHandler tokenHandler = request.getUnsuccessfulResponseHandler();
		final HttpUnsuccessfulResponseHandler backOffHandler =
				new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff());
		request.setUnsuccessfulResponseHandler(new HttpUnsuccessfulResponseHandler() {
			public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry)
					throws IOException {
				// Short-circuits, so backoff is consulted only when the token handler declines to
				// retry.
				return tokenHandler.handleResponse(request, response, supportsRetry)
						|| backOffHandler.handleResponse(request, response, supportsRetry);
			}
		});
	} 

}
