package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belrinex.saxonyswiss.model.CTUser;

/**
 * Asks whether to send a user a friendship request; "Ja" hands the user to the host activity.
 */
public class YesNoFriendshipQuestionDialogFragment extends SherlockDialogFragment {

	public static String FragmentTag = "YesNoFriendshipQuestionDialogFragment";

	public interface OnFriendshipQuestionListener {
		public void onFriendshipQuestionYes(CTUser user);
	}

	private OnFriendshipQuestionListener	mListener;

	public static YesNoFriendshipQuestionDialogFragment newInstance(CTUser user) {
		YesNoFriendshipQuestionDialogFragment f = new YesNoFriendshipQuestionDialogFragment();

		Bundle b = new Bundle();
		b.putString("FragmentTag", FragmentTag);
		b.putParcelable("user", user);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFriendshipQuestionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFriendshipQuestionListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CTUser user = getArguments().getParcelable("user");

		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage("M\u00f6chtest du " + user.getName() + " eine Freundschaftsanfrage senden?");
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onFriendshipQuestionYes(user);
			}
		});
		builder.setNegativeButton("Nein", null);
		return builder.create();
	}
}
