/*
 * Builds a profile dialog for one CTUser passed in through the fragment arguments. onCreateDialog
 * fills an inflated scroll view with the user's name and icon, then adds buttons by the user's
 * flags: send a message when writing is allowed, request friendship when not yet friends, and a
 * close button. Both action buttons hand the user back to MainActivity. An analytics hit tagged
 * with FragmentTag is recorded each time the dialog is created.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class UserProfileDialogFragment extends SherlockDialogFragment {

	public static String FragmentTag = "UserProfileDialogFragment";

	public static UserProfileDialogFragment newInstance(CTUser user) {
		UserProfileDialogFragment f = new UserProfileDialogFragment();

		Bundle b = new Bundle();
		b.putString("FragmentTag", FragmentTag);
		// CTUser is stored as a Parcelable, so it stays in the arguments bundle if the fragment is
		// recreated.
		b.putParcelable("user", user);

		f.setArguments(b);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ScrollView profileview = (ScrollView) getActivity().getLayoutInflater().inflate(
				R.layout.fragment_dialog_user_profile, null);
		final CTUser user = getArguments().getParcelable("user");

		final AQuery aq = new AQuery(profileview);

		// Use the Builder class for convenient dialog construction
		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(R.string.userprofile);

		// With a null user the dialog gets only its title, with no view and no buttons.
		if (user != null) {
			aq.id(R.id.tv_username).text(user.getName());
			String imageurl = user.getImage();

			// AQuery loads the image with memory and file caching at a target width of 72 dp
			// converted to pixels, showing ic_blog_default as the fallback.
			aq.id(R.id.iv_usericon).image(imageurl, true, true,
					AQUtility.dip2pixel(getActivity(), 72), R.drawable.ic_blog_default);

			builder.setView(profileview);

			if (user.isWriteToMe()) {
				builder.setPositiveButton("Nachricht senden", new DialogInterface.OnClickListener() {

					// The cast requires the host activity to be MainActivity.
					public void onClick(DialogInterface dialog, int id) {
						((MainActivity) getActivity()).onFriendsSelected(user);
					}
				});
			}

			if (user.isFriend() == false) {
				builder.setNegativeButton("Freunschaftsanfrage", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						((MainActivity) getActivity()).onFriendshipQuestionYes(user);

					}
				});
			}
			// The listener can stay empty because AlertDialog dismisses itself when any of its
			// buttons is pressed.
			builder.setNeutralButton("Schließen", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		}

		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
