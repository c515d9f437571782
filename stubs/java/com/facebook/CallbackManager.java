// Stand-in for the Facebook SDK's CallbackManager: the stand-in LoginManager opens no login
// activity, so no result comes back through onActivityResult; it reports to its callback directly.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

	private CallbackManager() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
