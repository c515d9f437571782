package com.belrinex.saxonyswiss.fragment;

import com.belrinex.saxonyswiss.model.CTUser;

/**
 * Holds the listener for a yes to a friendship request, which the host activity implements.
 */
public class YesNoFriendshipQuestionDialogFragment {

	public interface OnFriendshipQuestionListener {
		public void onFriendshipQuestionYes(CTUser user);
	}
}
