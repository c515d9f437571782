/*
 * Shows one user message taken from the arguments bundle in a dialog and reports the user's choice
 * to the hosting activity. newInstance stores the message, and onAttach casts the activity to
 * OnUserMessageReadListener. onCreateDialog fills a custom layout with sender, subject, text, date
 * and time, hiding date and time when absent. The OK, delete and, unless answering is blocked,
 * reply buttons each call the matching listener method. Every dialog creation records an analytics
 * hit under FRAGMENT_TAG.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTUserMessage;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class UserMessageDetailDialogFragment extends SherlockDialogFragment {

    /**
     * Also written into the arguments bundle and used as the analytics screen name.
     */
    public static final String FRAGMENT_TAG = "UserMessageDetailFragment";

    /**
     * Assigned in onAttach, before onCreateDialog installs the button handlers that call it.
     */
    private OnUserMessageReadListener mUserMessageReadListener;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface OnUserMessageReadListener {
        /**
         * Called by the OK button.
         */
        public void onUserMessageRead();

        /**
         * Called by the negative button with the message being shown.
         */
        public void onUserMessageDelete(final CTUserMessage usermessage);

        /**
         * Called by the neutral button with the message being shown, when answering is allowed.
         */
        public void onNewUserMessage(final CTUserMessage usermessage);
    }

    /**
     * onCreateDialog reads the message back from the "Message" argument, so instances must be
     * created here.
     */
    public static UserMessageDetailDialogFragment newInstance(
            final CTUserMessage message) {
        UserMessageDetailDialogFragment fragment = new UserMessageDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FragmentTag",
                UserMessageDetailDialogFragment.FRAGMENT_TAG);
        bundle.putParcelable("Message", message);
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
        // If the host does not implement the listener, attaching fails at once with a message
        // naming the activity, instead of failing later at a button press.
        try {
            mUserMessageReadListener = (OnUserMessageReadListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUserMessageReadListener");
        }
    }

    @SuppressLint({ "InflateParams", "NewApi" })
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog supplies the container through setView.
        LinearLayout dialogcustomview = (LinearLayout) inflater.inflate(
                R.layout.fragment_dialog_usermessage_detail, null);

        CTUserMessage message = getArguments().getParcelable("Message");
        if (message != null) {

            // The message shown here has been marked read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On releases before Jelly Bean, the icon defined in the layout stays unchanged.
                ImageView iv_readflag = (ImageView) dialogcustomview
                        .findViewById(R.id.iv_readflag);
                iv_readflag.setImageResource(R.drawable.ic_stat_notify_message_read);
            }

            TextView tv_senderName = (TextView) dialogcustomview
                    .findViewById(R.id.tv_username);
            // Each text field falls back to an empty string when its value is null.
            tv_senderName
                    .setText(message.getSenderName() != null ? message
                            .getSenderName() : "");

            TextView tv_messageSubject = (TextView) dialogcustomview
                    .findViewById(R.id.tv_subject);
            tv_messageSubject.setText(message.getMessageSubject() != null ? message
                    .getMessageSubject() : "");

            TextView tv_messageText = (TextView) dialogcustomview
                    .findViewById(R.id.tv_message);
            tv_messageText
                    .setText(message.getMessageText() != null ? message
                            .getMessageText() : "");

            TextView tv_messageDate = (TextView) dialogcustomview
                    .findViewById(R.id.tv_date);
            tv_messageDate.setText(message.getDisplayDate() != null ? message
                    .getDisplayDate() : "");
            TextView tv_messageTime = (TextView) dialogcustomview
                    .findViewById(R.id.tv_time);
            tv_messageTime.setText(message.getDisplayTime() != null ? message
                    .getDisplayTime() : "");

            // Date and time views are hidden rather than left blank when their values are null, so
            // they take no space.
            if (message.getDisplayTime() != null) {
                tv_messageTime.setVisibility(View.VISIBLE);
            } else {
                tv_messageTime.setVisibility(View.GONE);
            }
            if (message.getDisplayDate() != null) {
                tv_messageDate.setVisibility(View.VISIBLE);
            } else {
                tv_messageDate.setVisibility(View.GONE);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getSherlockActivity());
        builder.setView(dialogcustomview);
        builder.setTitle(R.string.your_usermessage);
        // Add action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Send the positive button event back to the host activity
                mUserMessageReadListener.onUserMessageRead();
            }
        });
        builder.setNegativeButton("Löschen",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host
                        // activity
                        mUserMessageReadListener.onUserMessageDelete(message);
                    }
                });
        // Only messages whose answering is not blocked get the reply button, so the dialog has
        // either two or three buttons.
        if (message.isAnswerBlocked() == false) {
            builder.setNeutralButton("Antworten",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Send the neutral button event back to the host
                            // activity
                            mUserMessageReadListener.onNewUserMessage(message);
                        }
                    });
        }

        // Counted on every call of onCreateDialog, including when the dialog is recreated.
        CommonUtils.hitAnalytics((MyApplication) getSherlockActivity()
                .getApplication(), UserMessageDetailDialogFragment.FRAGMENT_TAG);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
