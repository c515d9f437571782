/*
 * Shows a yes or no dialog that asks the user to log in to one community, chosen by a code in the
 * fragment arguments, and passes the answer to the host activity. The activity is cast to
 * ConfirmDialogFragmentListener in onAttach, before the dialog is built. onCreateDialog picks the
 * message from the code and calls the listener from each button with the dialog and that code.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class ConfirmDialogFragment extends SherlockDialogFragment { 
	
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmDialogFragmentListener {
        public void onConfirmDialogPositiveClick(DialogFragment dialog, int community);
        public void onConfirmDialogNegativeClick(DialogFragment dialog, int community);
    }
    
    /**
     * Community codes stored under the "community" argument and switched on in onCreateDialog.
     */
    public static final int FB = 1;
    public static final int TW = 2;
    public static final int CT = 3;
    public static final String FragmentTag = "ConfirmDialogFragment";
    
    /**
     * The host activity, set in onAttach; the button handlers call it.
     */
    ConfirmDialogFragmentListener mListener;
    
    AQuery aq;
    
    public static ConfirmDialogFragment newInstance(int flag, String callingFragment) {
    	ConfirmDialogFragment f = new ConfirmDialogFragment();
    	
        Bundle args = new Bundle();
        args.putInt("community", flag);
        args.putString("callingFragment", callingFragment);
        args.putString("FragmentTag", ConfirmDialogFragment.FragmentTag);
        // Arguments kept in a Bundle survive when the system recreates the dialog.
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
    	
		AQUtility.debug("CONFIRMDIALOG onAttach");

        // Verify that the host activity implements the callback interface
        try {           
        	// Instanciate the ConfirmDialogFragmentListener so we can send events to the host
            mListener = (ConfirmDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnListItemSelectListener");
        }
    }
    
    @Override
    public void onResume() {
    	AQUtility.debug("CONFIRMDIALOG onResume");
            super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	AQUtility.debug("CONFIRMDIALOG onDismiss");
    	super.onDismiss(dialog);
    }
	
    @SuppressLint("NewApi")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AQUtility.debug("CONFIRMDIALOG onCreateDialog");
		// Final, so the button listeners can capture it and report the same code.
		final int whichCommunity = getArguments().getInt("community");
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		
		switch (whichCommunity) {
		case FB:
			builder.setMessage("Jetzt bei Facebook anmelden!");
			break;
		case TW:
			builder.setMessage("Jetzt bei Twitter anmelden!");
		break;		
		case CT:
			builder.setMessage("Jetzt bei CYBERTICKER anmelden!");
		break;
		default:
			// Any code other than FB, TW or CT makes onCreateDialog return null, and no dialog is
			// built.
			return null;
		}
		
		// Both buttons pass this fragment and the community code to the host listener.
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onConfirmDialogPositiveClick(ConfirmDialogFragment.this, whichCommunity);
			}
		}).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mListener.onConfirmDialogNegativeClick(ConfirmDialogFragment.this, whichCommunity);
			}
		});

		// Sends an analytics hit each time the dialog is built.
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
