/*
 * Runs the community settings screen: its toggles show and change login state for a CT ticket
 * account, Facebook and Twitter, and its buttons open that account's profile or registration page
 * in a web dialog. onCreateView binds the views and reads the stored state, and onResume reads it
 * again whenever the screen returns. Facebook results arrive through the activity result passed on
 * to callbackManager and land in the callback registered in onCreate, which sets a static flag.
 * Twitter counts as connected when an OAuth token is in the preferences, and the CT state comes
 * from the session kept by CommonUtils.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.model.CTTranskey;
import com.belrinex.saxonyswiss.model.ResponseResultArray;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class CommunityFragment extends SherlockFragment implements View.OnClickListener {

	public static final String FragmentTag = "CommunityFragment";
	/**
	 * Static, so all instances share it; it is rebound to the newest view in each onCreateView,
	 * and the Facebook callbacks use it to reset the toggle.
	 */
	static AQuery aq;
	/**
	 * Assigned in onCreateView, so isTwitterConnected and disconnectTwitter only work after the
	 * first view has been created.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * Kept only in memory: it becomes true on a Facebook login success and false on logout, so
	 * each new process starts with it false.
	 */
	private static boolean loggedIntoFB = false;
	
	/**
	 * Receives the login results that onActivityResult passes on; the LoginManager callback is
	 * registered against it in onCreate.
	 */
	CallbackManager callbackManager = CallbackManager.Factory.create();

	public static CommunityFragment newInstance() {
		CommunityFragment fragment = new CommunityFragment();

		Bundle args = new Bundle();
		// The tag is also put in the arguments, so it survives when the system recreates the
		// fragment.
		args.putString("FragmentTag", CommunityFragment.FragmentTag);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised before LoginManager is used for the callback registration below.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
            public void onSuccess(LoginResult loginResult) {
				loggedIntoFB = true;
				System.out.println("FB success");
            }
			
            @Override
            public void onCancel() {
            	System.out.println("FB cancelled");
            	// The user checked the toggle to start the login, so a cancel has to uncheck it
            	// again.
            	aq.find(R.id.tbt_fb).checked(false);
            }

            @Override
            public void onError(FacebookException exception) {
            	System.out.println("FB error");
            	Toast.makeText(getActivity().getApplicationContext(), "Fehler beim Facebook-Login!", Toast.LENGTH_LONG).show();
                exception.printStackTrace();
                aq.find(R.id.tbt_fb).checked(false);
            }
        });

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AQUtility.debug("onCreateView");
		String title = (String) getText(R.string.label_navi_community);
		String subtitle = (String) getText(R.string.app_name);
		getSherlockActivity().getSupportActionBar().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

		// Sends an analytics hit with the fragment tag each time the view is built.
		CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);
		
		mSharedPreferences = getSherlockActivity().getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.fragment_community, container, false);

		aq = new AQuery(getSherlockActivity(), view);

		CTSession ctSession = CommonUtils.restoreCTSession(getSherlockActivity().getApplicationContext());
		// A stored session counts only if CommonUtils finds it valid; that result sets the CT
		// toggle's first state.
		boolean isLogin = CommonUtils.isSessionValid(ctSession);

		aq.find(R.id.tbt_ct).checked(isLogin).clicked(this);
		aq.find(R.id.tbt_fb).checked(isLoggedIntoFB()).clicked(this);
		aq.find(R.id.tbt_tw).checked(isTwitterConnected()).clicked(this);
		aq.find(R.id.bt_ct_profil).clicked(this);
		aq.find(R.id.bt_ct_register).clicked(this);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		aq.find(R.id.tbt_tw).checked(isTwitterConnected());
		// Login dialogs and flows can change the state while this screen is paused, so all three
		// toggles are synced again here.
		aq.find(R.id.tbt_fb).checked(loggedIntoFB);

		CTSession ctSession = CommonUtils.restoreCTSession(getSherlockActivity().getApplicationContext());
		boolean isCTSessionValid = CommonUtils.isSessionValid(ctSession);
		
		// setCTLogin also shows either the profile button or the register button to match the
		// session.
		setCTLogin(isCTSessionValid);

	}
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AQUtility.debug("onAttach");
	}

	@Override
	public void onStart() {
		super.onStart();
		AQUtility.debug("onStart");
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Without this call, the Facebook login result started with this fragment would never reach
       // the callback registered in onCreate.
       callbackManager.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		AQUtility.debug("onViewStateRestored");
	}

	/**
	 * Check whether connected to twitter
	 *
	 * @return true if an OAuth token is stored
	 * @category check twitter
	 */
	private boolean isTwitterConnected() {
		// Only the token is checked; a stored secret alone does not count as connected.
		return mSharedPreferences.getString("oauth_token", null) != null;
	}

	/**
	 * Remove twitter OAuth credentials.
	 *
	 * @category remove twitter credentials
	 */
	private void disconnectTwitter() {
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove("oauth_token");
		e.remove("oauth_token_secret");
		// commit writes synchronously, so a later isTwitterConnected call already sees the keys as
		// removed.
		e.commit();
	}

	/**
	 * Warn the user that he isn't connected to the choosen community
	 *
	 * @param flag
	 * @category warning
	 */
	private void showConfirmDialog(int flag) {

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Any fragment already held under this tag is removed in the same transaction before the
		// new dialog is added.
		Fragment prev = getChildFragmentManager().findFragmentByTag("AddBlogMessageFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = ConfirmDialogFragment.newInstance(flag, FragmentTag);
		// show commits the transaction; because it was added to the back stack, dismissing the
		// dialog pops it again.
		newFragment.show(ft, "ConfirmDialogFragment");
	}

	/**
	 * Popup AlertDialog to login to CYBERTICKER
	 *
	 * @category cyberticker login dialog
	 */
	public void showCTLoginDialog() {

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// An open confirm dialog is removed in the same transaction, so it does not stay under the
		// login dialog.
		Fragment prev = getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.FragmentTag);
		if (prev != null) {
			ft.remove(prev);
		}

		// Create and show the dialog.
		DialogFragment newFragment = CTLoginDialogFragment.newInstance(FragmentTag);
		newFragment.show(ft, "ct_login_dialog");
	}

	/**
	 * Popup OAuth AlertDialog to connect to Twitter
	 *
	 * @category twitter oauth dialog
	 */
	private void showTwitterOAuthDialog() {

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.FragmentTag);
		if (prev != null) {
			ft.remove(prev);
		}

		// Create and show the dialog.
		DialogFragment newFragment = OAuthDialogFragment.newInstance();
		newFragment.show(ft, "OAuthDialogFragment");
	}

	/**
	 * Reads the stored token again and updates the Twitter toggle to match, so a new connection
	 * made elsewhere shows up without waiting for onResume.
	 */
	public void setTwitterConnectionState() {
		aq.find(R.id.tbt_tw).checked(isTwitterConnected());
	}
	
	public static boolean isLoggedIntoFB() {
	    return loggedIntoFB;
	}

	/**
	 * Needs the view to exist, because getView() is dereferenced. Only one of the profile and
	 * register buttons is visible at a time.
	 */
	public void setCTLogin(boolean isLogin) {
		ToggleButton tgb = (ToggleButton) getView().findViewById(R.id.tbt_ct);
		Button bt_profile = (Button) getView().findViewById(R.id.bt_ct_profil);
		Button bt_register = (Button) getView().findViewById(R.id.bt_ct_register);	
		
		tgb.setChecked(isLogin);

		if (isLogin) {
			bt_profile.setVisibility(View.VISIBLE);
			bt_register.setVisibility(View.GONE);
		} else {
			bt_profile.setVisibility(View.GONE);
			bt_register.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles clicks on the community toggles and the CYBERTICKER buttons
	 *
	 * @category community login
	 */
	@Override
	public void onClick(View view) {

		// For a ToggleButton, isChecked already holds the new state when this runs.
		switch (view.getId()) {
			case R.id.tbt_ct: {
				ToggleButton tbt = (ToggleButton) view;

				CTSession ctSession = CommonUtils.restoreCTSession(getSherlockActivity().getApplicationContext());
				boolean isLogin = CommonUtils.isSessionValid(ctSession);

				// Checking the toggle without a valid session asks first through the confirm
				// dialog and leaves the toggle unchecked. Unchecking it clears both the stored
				// login data and the session.
				if (tbt.isChecked()) {
					if (!isLogin) {
						showConfirmDialog(ConfirmDialogFragment.CT);
						setCTLogin(false);					
					} else {
						setCTLogin(true);			
					}
				} else {
					CommonUtils.clearCTLoginDatas(getSherlockActivity());
					CommonUtils.clearCTSession(getSherlockActivity());
					setCTLogin(false);
				}

				break;
			}
			case R.id.bt_ct_profil: {
				String url = "https://www.cyberticker.com/service/service.php?cmd=prepareSessionTransfer";
				final CTSession ctSession = CommonUtils.restoreCTSession(getSherlockActivity().getApplicationContext());

				// With no valid session the click does nothing, and no request is sent.
				if (CommonUtils.isSessionValid(ctSession)) {
					// appendAuth adds the session's credentials to the command URL before the
					// request is sent.
					url = CommonUtils.appendAuth(url, ctSession);
					aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							CTTranskey ctTranskey = null;
							
							ResponseResultArray response = new ResponseResultArray(json);
							// The transkey is built only when the HTTP code is 200 and the
							// response reports success; the first element of the result array is
							// used.
							if (status.getCode() == 200 && response.isSuccess()) {
								if (ctSession != null) {
									ctTranskey = new CTTranskey(response.getArray().optJSONObject(0));
									/* TEST */AQUtility.debug("Session ID Restore", ctSession.getId());
									
									// When the response carries no session id, the id of the
									// stored session is used so the profile URL still has one.
									if (ctTranskey.getSessionId() == null) {
										/* TEST */AQUtility.debug("TranskeySession JSON", ctTranskey.getSessionId());
										ctTranskey.setSessionId(ctSession.getId());
										/* TEST */AQUtility.debug("TranskeySession JSON", ctTranskey.getSessionId());
									}
								}
							}
							
							/* TEST */ AQUtility.debug("TranskeyObject", ctTranskey);
							
							// On any failure ctTranskey is still null, and no dialog appears.
							if (ctTranskey != null) {
								String profile_url = "https://www.cyberticker.com/mobile/?section=myprofile&transkey=" + ctTranskey.getValue()
										+ "&session=" + ctTranskey.getSessionId() + "&deviceType=android";
								showWebViewDialog(profile_url, "Dein CYBERTICKER Profil");
							}
						}
					});
				}

				break;
			}
			case R.id.bt_ct_register: {
				// No session exists yet, so the transkey and session parameters are sent as the
				// literal text null.
				String register_url = "https://www.cyberticker.com/mobile/?section=register&transkey=null&session=null&deviceType=android";
				showWebViewDialog(register_url, "CYBERTICKER - Registrierung");
				break;
			}
			case R.id.tbt_fb: {
			    // The static flag decides the action, not the toggle's new checked state. Logout
			    // clears the flag at once, while a login sets it only later, in onSuccess.
			    if (isLoggedIntoFB()) {
			        LoginManager.getInstance().logOut();
			        loggedIntoFB = false;
			    } else {
			        // Passing this fragment sends the login result to this fragment's
			        // onActivityResult.
			        LoginManager.getInstance().logInWithPublishPermissions(
			                this, 
			                Arrays.asList("publish_actions"));
			    }
			    break;
			}
			case R.id.tbt_tw: {
				ToggleButton tbt = (ToggleButton) view;
				AQUtility.debug("Twitter Connected", isTwitterConnected());

				// When no token is stored, the toggle keeps the checked state from the click while
				// the OAuth dialog is open; onResume or setTwitterConnectionState syncs it with
				// the stored token later.
				if (isTwitterConnected()) {
					disconnectTwitter();
					tbt.setChecked(false);
				} else {
					showTwitterOAuthDialog();
				}

				break;
			}
		}
	}

	/**
	 * showWebView
	 *
	 * @param url
	 * @param title
	 * @category webview
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	@SuppressWarnings("deprecation")
	private void showWebViewDialog(final String url, final String title) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		alert.setTitle(title);

		// WebView that reports itself as text editor so the soft keyboard can be used in forms
		WebView wv = new WebView(getSherlockActivity(), null, android.R.attr.webViewStyle) {
			@SuppressLint("NewApi")
			@Override
			public boolean onCheckIsTextEditor() {
				return true;
			}
		};
		
		wv.loadUrl(url);
		
		WebSettings settings = wv.getSettings();
		
		// Returning true after loadUrl keeps every link inside this WebView instead of handing it
		// to another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		settings.setUseWideViewPort(true);
		wv.requestFocusFromTouch();
		wv.setFocusable(true);
		wv.setFocusableInTouchMode(true);
		wv.setHapticFeedbackEnabled(true);
		wv.setClickable(true);

		// Asking for focus on touch down and up lets page input fields receive typing inside the
		// dialog; returning false lets the WebView still handle the touch itself.
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		alert.setView(wv);
		// The empty listener is enough, because an AlertDialog button dismisses the dialog after
		// its listener runs.
		alert.setNegativeButton("Schließen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alert.show();
	}

}
