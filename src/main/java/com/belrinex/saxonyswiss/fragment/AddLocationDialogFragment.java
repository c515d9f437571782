/*
 * Shows a dialog for proposing a new location, prefilled from a geocoded Address, and returns the
 * edited Address to the hosting activity. The activity must implement
 * OnAddLocationToServiceListener, which onAttach checks by casting. The OK button copies the five
 * form fields back into that same Address before calling the listener; Cancel only clears the
 * fields. Without a valid service session a toast is shown and dismiss is called.
 */
package com.belrinex.saxonyswiss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class AddLocationDialogFragment extends SherlockDialogFragment {
	/**
	 * Stored in the arguments and used as the analytics label.
	 */
	public static final String FRAGMENT_TAG = "AddLocationFragment";
	private OnAddLocationToServiceListener mAddLocationToServiceListener;
		// Container Activity must implement this interface
	public interface OnAddLocationToServiceListener {
		/**
		 * Receives the edited Address when OK is pressed; it is null when the dialog was created
		 * without one.
		 */
		public void onAddLocationToService(Address address);

	}

	/**
	 * The address may be null, and then the form starts empty.
	 */
	public static AddLocationDialogFragment newInstance(Address address) {
		AddLocationDialogFragment fragment = new AddLocationDialogFragment();

		// Supply input as an argument.
		final Bundle bundle = new Bundle();
		bundle.putString("FragmentTag", FRAGMENT_TAG);
        bundle.putParcelable("Address",address);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing the cast here gives an error naming the activity as soon as the dialog is
		// attached.
		try {

				mAddLocationToServiceListener = (OnAddLocationToServiceListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAddLocationToServiceListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The form is inflated once, and both button handlers capture it and look up their fields
		// in it.
		final ScrollView scrollview = (ScrollView) getSherlockActivity().getLayoutInflater().inflate(R.layout.fragment_add_location,null);
		final Address address = getArguments().getParcelable("Address");
		CTSession ctsession = CommonUtils
				.restoreCTSession(getSherlockActivity()
						.getApplicationContext());
		boolean isLogin = CommonUtils.isSessionValid(ctsession);
		// dismiss is called here, and the method still goes on to build and return the dialog.
		if (!isLogin) {
			Toast.makeText(getSherlockActivity().getApplicationContext(), "Bitte melde Dich erst an um die Funktion zu nutzen", Toast.LENGTH_SHORT).show();
			dismiss();
		}
		// Fields are prefilled only when an address was given. The OK handler writes into this
		// same address; without one it passes null on, and the listener reports the failure.
		if (address!= null){
		EditText ed_new_title = (EditText) scrollview.findViewById(R.id.newlocation_title);
		EditText ed_new_city = (EditText) scrollview.findViewById(R.id.newlocation_city);
		EditText ed_new_zipcode = (EditText) scrollview.findViewById(R.id.newlocation_zipcode);
		EditText ed_new_street = (EditText) scrollview.findViewById(R.id.newlocation_street);
		EditText ed_new_street_extra = (EditText) scrollview.findViewById(R.id.newlocation_street_extra);
		// The feature name becomes the title only when longer than three characters, e.g. "12"
		// leaves it blank and "Schloss" keeps it; each null part becomes an empty field.
		ed_new_title.setText((address.getFeatureName() != null && address.getFeatureName().length() > 3)?address.getFeatureName():"");
		ed_new_city.setText((address.getLocality() != null)?address.getLocality():"");
		ed_new_zipcode.setText((address.getPostalCode() != null)?address.getPostalCode(): "");
		ed_new_street.setText((address.getThoroughfare() != null)?address.getThoroughfare():"");
		ed_new_street_extra.setText((address.getSubThoroughfare() != null)?address.getSubThoroughfare():"");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(scrollview);
		builder.setTitle(R.string.menu_add_location);
		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   
	        		EditText ed_new_title = (EditText) scrollview.findViewById(R.id.newlocation_title);
	        		EditText ed_new_city = (EditText) scrollview.findViewById(R.id.newlocation_city);
	        		EditText ed_new_zipcode = (EditText) scrollview.findViewById(R.id.newlocation_zipcode);
	        		EditText ed_new_street = (EditText) scrollview.findViewById(R.id.newlocation_street);
	        		EditText ed_new_street_extra = (EditText) scrollview.findViewById(R.id.newlocation_street_extra);
	        		if (address != null) {
	        			// Each ternary yields the field text either way, so the form always
	        			// overwrites the Address, and a cleared field stores "".
	        			address.setFeatureName( (!ed_new_title.getText().toString().isEmpty())? ed_new_title.getText().toString():"");
	        			address.setLocality((!ed_new_city.getText().toString().isEmpty()) ? ed_new_city.getText().toString():"");
	        			address.setPostalCode((!ed_new_zipcode.getText().toString().isEmpty())? ed_new_zipcode.getText().toString(): "");
	        			address.setThoroughfare((!ed_new_street.getText().toString().isEmpty())? ed_new_street.getText().toString():"");
	        			address.setSubThoroughfare((!ed_new_street_extra.getText().toString().isEmpty())?ed_new_street_extra.getText().toString():"");
	        		}
	        		AQUtility.debug("AddLocationParams", address);
	        		mAddLocationToServiceListener.onAddLocationToService(address);
	        		
	        	   
	        	   
	           }
	       });
	        // Clears all five fields; the dialog closes after the click like any AlertDialog
	        // button.
	        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText ed_new_title = (EditText) scrollview.findViewById(R.id.newlocation_title);
	        		EditText ed_new_city = (EditText) scrollview.findViewById(R.id.newlocation_city);
	        		EditText ed_new_zipcode = (EditText) scrollview.findViewById(R.id.newlocation_zipcode);
	        		EditText ed_new_street = (EditText) scrollview.findViewById(R.id.newlocation_street);
	        		EditText ed_new_street_extra = (EditText) scrollview.findViewById(R.id.newlocation_street_extra);
	        		ed_new_title.setText("");
	        		ed_new_city.setText("");
	        		ed_new_zipcode.setText("");
	        		ed_new_street.setText("");
	        		ed_new_street_extra.setText("");
					
				}
			});
	       
		
		 // An analytics hit is recorded each time the dialog is created.
		 CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FRAGMENT_TAG);
		return builder.create();
	}

}
