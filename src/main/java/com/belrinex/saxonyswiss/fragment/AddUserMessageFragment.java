package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTUserMessage;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class AddUserMessageFragment extends SherlockFragment {
	public static final String FRAGMENT_TAG = "AddUserMessageFragment";

	// implemented by the host activity to receive the prepared reply
	public interface OnPrepeareUserMessageReplyListener {
		public void onPrepeareUserMessageReply(CTUserMessage message);
	}

	// data
	private OnPrepeareUserMessageReplyListener mOnUserMessageReplyListener;

	public AddUserMessageFragment() {
	}

	public static AddUserMessageFragment newInstance(CTUserMessage message) {
		AddUserMessageFragment f = new AddUserMessageFragment();
		Bundle bundle=new Bundle();
		bundle.putString("FragmentTag", FRAGMENT_TAG);
		bundle.putParcelable("Message", message);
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
			// Instantiate the OnPrepeareUserMessageReplyListener so we can send
			// events to the host
			mOnUserMessageReplyListener = (OnPrepeareUserMessageReplyListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnPrepeareUserMessageReplyListener");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.fragment_dialog_add_usermessage, null);
		final CTUserMessage old_message = getArguments().getParcelable("Message");
		// correct reference on subject
		if(old_message.getMessageSubject()!=null && !old_message.getMessageSubject().isEmpty())
		{
			EditText ed_subject = (EditText) view.findViewById(R.id.ed_subject);
			ed_subject.setText("Re: "+old_message.getMessageSubject());
		}
		// actionbar title
		getSherlockActivity().getSupportActionBar().setTitle(
				getText(R.string.your_usermessage));
		// actionbar subtitle
		getSherlockActivity().getSupportActionBar().setSubtitle(
				getText(R.string.app_name));
		// init views
		TextView tv_message_to = (TextView) view
				.findViewById(R.id.tv_message_to);
		tv_message_to.setText(old_message.getSenderName()!=null?"An: "+old_message.getSenderName():"An: -");
		// wire up the buttons
		Button sendButton = (Button) view
				.findViewById(R.id.bt_sendUserMessage);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// retrieve logged in CT User Informations
				CTSession ctSession = CommonUtils
						.restoreCTSession(getSherlockActivity()
								.getApplicationContext());

				CTUserMessage new_message = new CTUserMessage();
				EditText ed_message = (EditText) v.getRootView()
						.findViewById(R.id.ed_message);
				EditText ed_subject = (EditText) v.getRootView()
						.findViewById(R.id.ed_subject);
				String messageSubject;
				int sender = ctSession.getUser(); // logged in user shall be
													// sender of the new message
				int receiver = old_message.getSender(); // receiver of the new
														// message shall be the
														// old messages sender
				int refId = old_message.getRefId(); // keep the old message's
													// reference for ordering
													// the threads
				if(old_message.getMessageSubject()!=null && !old_message.getMessageSubject().isEmpty() && ed_subject.getText().toString().isEmpty())
				{
					messageSubject = "Re: "+old_message.getMessageSubject();
				}
				else
				{
					messageSubject = ed_subject.getText().toString();
				}
				String messageText = ed_message.getText().toString();
				new_message.setMessageSubject(messageSubject);
				new_message.setMessageText(messageText);
				new_message.setRefId(refId);
				new_message.setSender(sender);
				new_message.setReceiver(receiver);
				// hand the new message to the host activity
				mOnUserMessageReplyListener
						.onPrepeareUserMessageReply(new_message);
			}
		});
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity()
				.getApplication(), FRAGMENT_TAG);
		return view;
	}
}
