/*
 * STAND-IN for Facebook's old Android SDK (com.facebook.android.Facebook). The real SDK signs a
 * user in against Facebook's service, which cannot be reached here. This stand-in signs one test
 * user in at once, with no dialog, and answers the Graph calls that the app makes.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	/** The stand-in's one test user. */
	public static final String TEST_USER_ID = "100000000000001";

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize shows no dialog, so there is nothing to finish.
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			return "{\"error\":{\"message\":\"An active access token is required.\"}}";
		}
		if (graphPath.equals("/me") && httpMethod.equals("GET")) {
			return "{\"id\":\"" + TEST_USER_ID + "\"}";
		}
		// Clears the session locally and makes no network call; the SDK's request only sends the
		// HTTP request and leaves the stored token alone.
		if (graphPath.equals("/me/permissions") && httpMethod.equals("DELETE")) {
			// Withdrawing the app's grant ends the session it gave.
			accessToken = null;
			accessExpires = 0;
			return "true";
		}
		return "{\"error\":{\"message\":\"Unknown path " + httpMethod + " " + graphPath + "\"}}";
	}

	/**
	 * Ignores the context and sends nothing; the SDK's logout also asks the service to expire the
	 * session and clears the web cookies.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
