// Stand-in for the Facebook SDK's LoginManager: a plain sign-in with no server. A login grants the
// permissions asked for and reports success to the registered callback on the main thread, as the
// real login does once its screen closes; logOut only logs, as no session is kept. Both are logged
// (tag "LoginManager").
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.LinkedHashSet;

public class LoginManager {

	private static LoginManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
		final LoginResult result = new LoginResult(new LinkedHashSet<String>(permissions));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("LoginManager", "logged in: " + result);
				if (callback != null) {
					callback.onSuccess(result);
				}
			}
		});
	}

	public void logOut() {
		Log.i("LoginManager", "logged out");
	}
}
