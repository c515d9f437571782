/*
 * Shows a dialog with one On/Off toggle per map category and keeps the set of enabled categories
 * as an int bit mask. The mask lives in the fragment's arguments Bundle while the dialog is open.
 * onCreateDialog loads it from SharedPreferences, each toggle click updates it, OK passes it to
 * the hosting activity, and onDismiss writes it back to SharedPreferences. When nothing is stored
 * yet, the mask with every category enabled is used.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class FilterDialogFragment extends SherlockDialogFragment {

	/**
	 * Host activity, cast in onAttach; OK reports the chosen mask to it.
	 */
	FilterDialogFragmentListener mListener;
	public static final String FRAGMENT_TAG = "filter_dialog";
	/**
	 * Name of the SharedPreferences file holding the mask under "enabledCategoriesMask";
	 * LocationCategoriesListFragment writes to the same file and key.
	 */
	public static final String SETTING_KEY = "Citymap:Categories";
	AQuery aq;

	public interface FilterDialogFragmentListener {
		public void onApplyFilter(int enabledCategoriesMask);
	}

	public static FilterDialogFragment newInstance() {
		FilterDialogFragment f = new FilterDialogFragment();
		Bundle args = new Bundle();
		args.putString("FragmentTag", FRAGMENT_TAG);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement FilterDialogFragmentListener; if it does not, attaching
		// fails with a ClassCastException naming the activity.
		try {
			mListener = (FilterDialogFragmentListener) this
					.getSherlockActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListItemSelectListener");
		}
	}

	/**
	 * Shared by all toggles: reads the current mask from the arguments, sets or clears the toggled
	 * category's bit, and stores the result back.
	 */
	final View.OnClickListener listenerTogglePrefButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ToggleButton tgbt = (ToggleButton) v;
			int enabledCategoriesMask = getArguments().getInt(
					"enabledCategoriesMask",
					CommonUtils.getBitMaskFullEnabledCategories());

			AQUtility.debug("MASK BEFORE", enabledCategoriesMask);
			
			// Each toggle's view id was set to its Const.bits value, so this maps the clicked
			// button back to its category label.
			String label = Const.cat.get(tgbt.getId());
			AQUtility.debug("label", label);
			
			if (tgbt.isChecked()) {
				// add to categoriesmask
				enabledCategoriesMask = CommonUtils.enableCategorie(
						label, enabledCategoriesMask);

			} else {
				// remove from categoriesmask
				enabledCategoriesMask = CommonUtils.disableCategorie(
						label, enabledCategoriesMask);
			}

			AQUtility.debug("CHECKED CATS MASK", enabledCategoriesMask);

			// A negative result is not stored, so the previously stored mask stays in effect.
			if (enabledCategoriesMask >= 0) {
				getArguments().putInt("enabledCategoriesMask",
						enabledCategoriesMask);
			}
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Must run before the mask is read below, so the toggles start from the stored preference
		// rather than from an older arguments value.
		initPreferences();

		int enabledCategoriesMask = getArguments().getInt(
				"enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());

		View view = LayoutInflater.from(getSherlockActivity()).inflate(
				R.layout.fragment_dialog_filter, null);

		aq = new AQuery(getSherlockActivity(), view);

		AQUtility.debug("MASK BEFORE onCreateDialog", enabledCategoriesMask);
		
		LinearLayout ll = (LinearLayout) aq.id(R.id.FilterDialogLL).getView();

		// Builds one row per Const.bits entry: a category label with its marker on the left and a
		// toggle on the right.
		for (byte i = 0; i < Const.bits.length; i++) {

			RelativeLayout rl = new RelativeLayout(getSherlockActivity());

			rl.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			CheckedTextView ctv = new CheckedTextView(getSherlockActivity());
			// The label is not clickable, so only the toggle changes the row's state.
			ctv.setClickable(false);
			ctv.setGravity(Gravity.CENTER_VERTICAL);
			ctv.setText(Const.cat.get(Const.bits[i]));
			ctv.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			// Category label with its marker on the left
			RelativeLayout.LayoutParams params_ctv = (RelativeLayout.LayoutParams) ctv
					.getLayoutParams();
			params_ctv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ctv.setLayoutParams(params_ctv);
			ctv.setCompoundDrawablePadding(8);

			ctv.setCompoundDrawablesWithIntrinsicBounds(
					CommonUtils.getMarkerForCategorie(Const.bits[i]), 0, 0, 0);

			rl.addView(ctv);

			ToggleButton tb = new ToggleButton(getSherlockActivity());
			tb.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			RelativeLayout.LayoutParams params_tb = (RelativeLayout.LayoutParams) tb
					.getLayoutParams();
			params_tb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tb.setLayoutParams(params_tb);

			tb.setTextOn(getSherlockActivity().getText(R.string.On));
			tb.setTextOff(getSherlockActivity().getText(R.string.Off));

			// The category bit doubles as the view id; listenerTogglePrefButton depends on this
			// mapping.
			tb.setId(Const.bits[i]);

			// Checked when the category's bit is set in the mask loaded above.
			boolean isChecked = CommonUtils.isCategorieEnabled(
					Const.cat.get(Const.bits[i]), enabledCategoriesMask);

			aq.id(tb).checked(isChecked).clicked(listenerTogglePrefButton);

			rl.addView(tb);

			ll.addView(rl);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSherlockActivity());

		builder.setView(view);
		// Toggles already wrote to the arguments, so OK only forwards the current mask; the dialog
		// has no cancel button.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int enabledCategoriesMask = getArguments().getInt(
						"enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());

				AQUtility.debug("onClick Filter OK",
						enabledCategoriesMask);
				
				mListener.onApplyFilter(enabledCategoriesMask);
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setTitle("Filter");

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FRAGMENT_TAG);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, with or without OK, so toggled choices are saved even when
		// onApplyFilter was not called.
		int enabledCategoriesMask = getArguments().getInt(
				"enabledCategoriesMask", CommonUtils.getBitMaskFullEnabledCategories());
		
		SharedPreferences settings = getSherlockActivity().getSharedPreferences(
				SETTING_KEY, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("enabledCategoriesMask", enabledCategoriesMask);
		editor.commit();
		super.onDismiss(dialog);
	}

	/**
	 * Copies the stored mask, or the full mask if none is stored, into the arguments, replacing
	 * any value already there.
	 */
	private void initPreferences() {
		SharedPreferences settings = getSherlockActivity().getSharedPreferences(
				SETTING_KEY, Context.MODE_PRIVATE);
		int enabledCategoriesMask = settings.getInt("enabledCategoriesMask",
				CommonUtils.getBitMaskFullEnabledCategories());
		getArguments().putInt("enabledCategoriesMask", enabledCategoriesMask);
	}
}
