/*
 * Shows one location message in a read-only dialog. newInstance stores the message in the fragment
 * arguments, and onCreateDialog reads it back from there. It fills the inflated layout with the
 * message's user name, date, text and image, and wraps it in an AlertDialog with a single OK
 * button.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class BlogMessageDialogFragment extends SherlockDialogFragment {
	public static final String FRAGMENT_TAG = "BlogMessageDialogFragment";

	public BlogMessageDialogFragment() {
	}

	public static BlogMessageDialogFragment newInstance(CTLocationMessage item) {
		BlogMessageDialogFragment f = new BlogMessageDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FRAGMENT_TAG);
		// Keeping the message in the arguments rather than in a field lets it survive the system
		// recreating the dialog.
		bundle.putParcelable("Message", item);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ScrollView view = (ScrollView) getSherlockActivity().getLayoutInflater()
				.inflate(R.layout.fragment_dialog_blogmessage_detail, null);
		CTLocationMessage item = getArguments().getParcelable("Message");
		// AQuery bound to the inflated view looks up each child by id; the image call fetches the
		// picture from the message's image URL.
		AQuery aq = new AQuery(view);
		aq.id(R.id.username).text(item.getUserName());
		aq.id(R.id.datetime).text(item.getFormattedDate());
		aq.id(R.id.message).text(item.getMessage());
		aq.id(R.id.image).image(item.getImageUrl());

		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Use the Builder class for convenient dialog construction
		// hit analytics
		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(), FRAGMENT_TAG);
		return builder
				.setView(view)
				.setTitle(R.string.blog_message)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							// An AlertDialog button dismisses the dialog by itself, so this empty
							// handler just closes it.
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing
							}
						}).create();

	}
}
