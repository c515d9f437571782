// Stand-in for the Facebook SDK's ShareDialog: logs the content it would share (tag "ShareDialog")
// and posts nothing.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

	private ShareDialog() {
	}

	public static void show(Fragment fragment, ShareLinkContent content) {
		Log.i("ShareDialog", "shared " + content);
	}
}
