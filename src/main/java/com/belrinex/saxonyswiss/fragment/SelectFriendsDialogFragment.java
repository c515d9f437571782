/*
 * Lets the user pick one friend from a list inside a dialog and reports the choice to the host
 * activity. newInstance packs the friends into the arguments, and onAttach requires the activity
 * to implement OnFriendsSelectedListener. onCreateDialog builds an AlertDialog around a ListView
 * backed by FriendListAdapter. A tap on a row closes the dialog and passes the chosen CTUser to
 * the listener.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.adapter.FriendListAdapter;
import com.belrinex.saxonyswiss.model.CTUser;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.ArrayList;

public class SelectFriendsDialogFragment extends SherlockDialogFragment
        implements AdapterView.OnItemClickListener {

	public static final String FRAGMENT_TAG = "SelectFriendsDialogFragment";

	/**
	 * Contract the host activity must implement; it is called with the friend whose row was
	 * tapped.
	 */
	public interface OnFriendsSelectedListener {
		public void onFriendsSelected(CTUser friend);
	}

	private OnFriendsSelectedListener mOnFriendsSelectedListener;

	public static SelectFriendsDialogFragment newInstance(
			ArrayList<CTUser> friends) {
        SelectFriendsDialogFragment fragment = new SelectFriendsDialogFragment();
		Bundle args = new Bundle();

		args.putString("FragmentTag", FRAGMENT_TAG);
		args.putParcelableArrayList("friends", friends);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time with a clearer message if the host lacks the listener, instead of
		// failing later on the first tap.
		try {
			this.mOnFriendsSelectedListener = (OnFriendsSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFriendsSelectedListener");
		}

	}

	@SuppressLint("InflateParams")
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = this.getSherlockActivity()
				.getLayoutInflater();

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.fragment_dialog_select_friend, null);
		// Read from the arguments so the list survives recreation of the dialog.
		ArrayList<CTUser> friends = getArguments().getParcelableArrayList(
				"friends");

		ListView friendlist_view = (ListView) view
				.findViewById(R.id.friendListView);

		FriendListAdapter adapter = new FriendListAdapter(this
				.getSherlockActivity().getApplicationContext());
		friendlist_view.setAdapter(adapter);
		// The dialog fragment itself handles row taps through onItemClick.
		friendlist_view.setOnItemClickListener(this);

		adapter.setFriends(friends);

		AlertDialog.Builder builder = new AlertDialog.Builder(
	            this.getSherlockActivity());

		builder.setView(view);
		builder.setTitle(R.string.recipient);
		// The listener does nothing, and the AlertDialog closes itself when the button is pressed.
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		         // User cancelled the dialog
		     }
		});

		CommonUtils.hitAnalytics(
                (MyApplication)getSherlockActivity().getApplication(), FRAGMENT_TAG);
        return builder.create();
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> adapterView,
			View view, int position, long id) {

		ListView friendlist_view = (ListView) adapterView;
		FriendListAdapter adapter = (FriendListAdapter) friendlist_view
				.getAdapter();
		// Looks the friend up by row id rather than by position, so the result depends on the ids
		// that FriendListAdapter reports.
		CTUser friend = adapter.getFriend(id);

		AQUtility.debug(friend);
		Toast.makeText(getSherlockActivity().getApplicationContext(),
				"Freund ausgew\u00e4hlt", Toast.LENGTH_SHORT).show();
		
		// Closes the dialog, then hands the friend to the host stored in onAttach.
		this.dismiss();
		this.mOnFriendsSelectedListener.onFriendsSelected(friend);
	}

}
