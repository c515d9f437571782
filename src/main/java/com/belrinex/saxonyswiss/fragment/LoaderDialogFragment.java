/*
 * Builds an indeterminate progress dialog with the wait-for-major-event text; newInstance needs no
 * arguments because the text comes from resources.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belrinex.saxonyswiss.R;

/**
 * The progress dialog shown while something loads.
 */
public class LoaderDialogFragment extends SherlockDialogFragment {

	public static LoaderDialogFragment newInstance() {
		return new LoaderDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getText(R.string.waitForMajorEvent));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
