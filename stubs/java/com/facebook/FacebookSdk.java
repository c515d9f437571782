// Stand-in for the Facebook SDK's FacebookSdk: the stand-in sign-in talks to no server, so there is
// nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
	}
}
