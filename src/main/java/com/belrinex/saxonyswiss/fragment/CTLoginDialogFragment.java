package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class CTLoginDialogFragment extends SherlockDialogFragment {
	public static final String FragmentTag = "ct_login_dialog";

	// Use this instance of the interface to deliver action events
	public interface CTLoginDialogFragmentListener {
		public void onCTDialogLoginClick(DialogFragment dialog);

		public void onCTDialogCancelClick(DialogFragment dialog);

		public void onCTLoginProcess(String username, String password);
		
		public void onCTLoginSuccess();
		
		public void onCTLoginFail();
	}

	CTLoginDialogFragmentListener mListener;

	// data
	AQuery aq;

	public static CTLoginDialogFragment newInstance(String callingFragment) {
		CTLoginDialogFragment f = new CTLoginDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("callingFragment", callingFragment);
		bundle.putString("FragmentTag", FragmentTag);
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
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the CTLoginDialogFragmentListener so we can send
			// events to the host
			mListener = (CTLoginDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnListItemSelectListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		View view = LayoutInflater.from(getSherlockActivity()).inflate(
				R.layout.fragment_dialog_ct_login, null);
		// init aquery
		aq = new AQuery(getSherlockActivity(), view);
		// dialogbuilder
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle("CYBERTICKER - LOGIN")
				.setView(view)
				.setPositiveButton("Login",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								EditText edittext_username = (EditText) getDialog()
										.findViewById(R.id.editTextUsername);
								String uname = edittext_username
										.getEditableText().toString();
								EditText edittext_password = (EditText) getDialog()
										.findViewById(R.id.editTextPassword);
								String pwd = edittext_password
										.getEditableText().toString();
								
								// write username and password to shared preferences
								AQUtility.debug("CT Username",uname);
								CommonUtils.saveCTLoginDatas(getSherlockActivity(), uname, pwd);

								// read shared preferences
								SharedPreferences settings = getSherlockActivity()
										.getSharedPreferences(
												"settings-saxony-switzerland",
												Context.MODE_PRIVATE);
								
                                String username = settings.getString("cyberticker_username", null);
                                String password = settings.getString("cyberticker_password", null);

								// fire back to main activity where ct login is
								// performed
								mListener.onCTLoginProcess(username, password);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Send the negative button event back to the host activity
							    mListener.onCTDialogCancelClick(CTLoginDialogFragment.this);
							}
						});
		// hit analytics
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);
		return builder.create();
	}
}
