/*
 * Tests the community screen's three login toggles and the blog message form against the stub
 * server. These cover the service login through a confirm and a login dialog, its failure and
 * logout, the Facebook toggle, and the Twitter OAuth exchange with and without consent. A message
 * with rating and photo is sent to all three targets. Results are read from toasts, two preference
 * files, the stored session, the statuses the stub server records and the Facebook share log. The
 * helpers at the end navigate through the menu, answer dialogs, fake the camera result and fetch
 * the stub server's pages directly.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTLocationMessage;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 13: community logins (service, Facebook, Twitter) and writing a blog message. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void serviceLoginThroughTheConfirmAndLoginDialogsOpensTheProfile() throws IOException {
		MainActivity a = AppRun.start().get();
		View screen = community(a).getView();
		ToggleButton ct = (ToggleButton) screen.findViewById(R.id.tbt_ct);
		assertFalse(ct.isChecked());
		assertFalse(screen.findViewById(R.id.bt_ct_profil).isShown());

		// The tap only opens a confirm prompt; the toggle stays off until the login succeeds.
		tap(ct);
		assertEquals("Jetzt bei CYBERTICKER anmelden!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(ct.isChecked());
		// The positive answer leads on to the login dialog.
		answer(DialogInterface.BUTTON_POSITIVE);
		login("anna", "anna123");
		// The login runs asynchronously, so the test waits for the toggle to turn on.
		AppRun.until("logged in", () -> ct.isChecked());
		assertEquals("Du bist jetzt bei CITYPORTAL angemeldet", ShadowToast.getTextOfLatestToast());
		assertNotNull(CommonUtils.restoreCTSession(a));
		assertTrue(screen.findViewById(R.id.bt_ct_profil).isShown());
		assertFalse(screen.findViewById(R.id.bt_ct_register).isShown());

		// The profile dialog's web view loads nothing here, so its URL is fetched directly and
		// must show the logged-in user's profile.
		String profile = webDialog(screen.findViewById(R.id.bt_ct_profil), "Dein CYBERTICKER Profil");
		assertTrue(profile, fetch(profile, true).contains("Profil von Anna Berger"));
	}

	@Test
	public void aWrongPasswordFailsAndSwitchingOffLogsOut() throws IOException {
		MainActivity a = AppRun.start().get();
		CommunityFragment community = community(a);
		View screen = community.getView();
		ToggleButton ct = (ToggleButton) screen.findViewById(R.id.tbt_ct);
		// The tests read the service user name from this file, while the Twitter tokens are read
		// under Const.PREFERENCE_NAME.
		SharedPreferences settings = a.getSharedPreferences("settings-saxony-switzerland", Context.MODE_PRIVATE);

		// the prompt left with Back is gone, so it can't come back with a new activity
		tap(ct);
		// Cancelling acts like Back on the confirm prompt.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppRun.settle(0);
		assertNull(community.getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.FragmentTag));

		tap(ct);
		answer(DialogInterface.BUTTON_POSITIVE);
		login("anna", "wrong");
		// A wrong password ends with the failure toast, the toggle off, no stored user name and no
		// session.
		AppRun.until("the failure toast", () -> "Anmeldung bei CITYPORTAL ist leider fehlgeschlagen".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ct.isChecked());
		assertNull(settings.getString("cyberticker_username", null));
		assertNull(CommonUtils.restoreCTSession(a));

		tap(ct);
		answer(DialogInterface.BUTTON_POSITIVE);
		login("ben", "ben123");
		AppRun.until("logged in", () -> ct.isChecked());
		assertEquals("ben", settings.getString("cyberticker_username", null));

		// Tapping the checked toggle logs out at once, with no dialog, and swaps the profile
		// button for the register button.
		tap(ct);
		assertFalse(ct.isChecked());
		assertNull(CommonUtils.restoreCTSession(a));
		assertNull(settings.getString("cyberticker_username", null));
		assertTrue(screen.findViewById(R.id.bt_ct_register).isShown());
		assertFalse(screen.findViewById(R.id.bt_ct_profil).isShown());

		String register = webDialog(screen.findViewById(R.id.bt_ct_register), "CYBERTICKER - Registrierung");
		assertTrue(register, fetch(register, true).contains("<h1>Registrierung</h1>"));
	}

	@Test
	public void facebookToggleLogsInAndOut() {
		MainActivity a = AppRun.start().get();
		ToggleButton fb = (ToggleButton) community(a).getView().findViewById(R.id.tbt_fb);
		assertFalse(fb.isChecked());

		tap(fb);
		// The Facebook login completes asynchronously, so the static check is polled.
		AppRun.until("logged into Facebook", CommunityFragment::isLoggedIntoFB);
		// a new community screen shows the state
		fb = (ToggleButton) community(a).getView().findViewById(R.id.tbt_fb);
		assertTrue(fb.isChecked());

		tap(fb);
		// Logging out takes effect at once, both in the static state and on the toggle.
		assertFalse(CommunityFragment.isLoggedIntoFB());
		assertFalse(fb.isChecked());
	}

	@Test
	public void twitterToggleConnectsThroughOAuthAndDisconnects() throws IOException {
		MainActivity a = AppRun.start().get();
		CommunityFragment screen = community(a);
		ToggleButton tw = (ToggleButton) screen.getView().findViewById(R.id.tbt_tw);
		SharedPreferences prefs = a.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);

		tap(tw);
		consentTwitter(screen, true);
		// Consent stores both the token and its secret.
		assertNotNull(prefs.getString("oauth_token", null));
		assertNotNull(prefs.getString("oauth_token_secret", null));
		assertTrue(((ToggleButton) community(a).getView().findViewById(R.id.tbt_tw)).isChecked());

		tw = (ToggleButton) community(a).getView().findViewById(R.id.tbt_tw);
		// A second tap disconnects and clears both token entries.
		tap(tw);
		assertFalse(tw.isChecked());
		assertNull(prefs.getString("oauth_token", null));
		assertNull(prefs.getString("oauth_token_secret", null));
	}

	@Test
	public void aTwitterTokenIsStoredWhenTheDialogIsGoneBeforeTheExchangeEnds() throws IOException {
		MainActivity a = AppRun.start().get();
		CommunityFragment screen = community(a);
		// Opens the OAuth dialog, hands its client the callback, then dismisses the dialog before
		// the token exchange is known to be done.
		tap(screen.getView().findViewById(R.id.tbt_tw));
		OAuthDialogFragment dialog = (OAuthDialogFragment) screen.getChildFragmentManager().findFragmentByTag("OAuthDialogFragment");
		WebView web = (WebView) dialog.getView().findViewById(R.id.web_oauth);
		AppRun.until("the authentication page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Without redirects, fetch returns the authentication page's Location, which is the
		// callback URL; true means the client takes over its handling.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, fetch(shadowOf(web).getLastLoadedUrl(), false)));
		dialog.dismiss();
		// Removes the dialog fragment at once, so the exchange ends with no dialog attached.
		screen.getChildFragmentManager().executePendingTransactions();
		SharedPreferences prefs = a.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The token must still reach the preferences.
		AppRun.until("the token is stored", () -> prefs.getString("oauth_token", null) != null);
	}

	@Test
	public void aRefusedTwitterConsentLeavesTheToggleOff() throws IOException {
		MainActivity a = AppRun.start().get();
		CommunityFragment screen = community(a);
		ToggleButton tw = (ToggleButton) screen.getView().findViewById(R.id.tbt_tw);

		tap(tw);
		consentTwitter(screen, false);
		assertFalse(tw.isChecked());
		assertNull(a.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("oauth_token", null));
	}

	@Test
	public void aBlogMessageWithRatingAndPhotoReachesTheServiceFacebookAndTwitter() throws IOException {
		MainActivity a = AppRun.start().get();
		// Logging into Facebook first makes its box start ticked on the write form.
		tap(community(a).getView().findViewById(R.id.tbt_fb));
		AppRun.until("logged into Facebook", CommunityFragment::isLoggedIntoFB);

		AddBlogMessageFragment write = writeMessage(a, 1);
		View v = write.getView();
		assertEquals("Berggasthof Basteiblick", ((TextView) v.findViewById(R.id.text)).getText().toString());
		// The boxes start out mirroring the logins: only Facebook is on.
		CheckBox ct = (CheckBox) v.findViewById(R.id.checkBoxCT), tw = (CheckBox) v.findViewById(R.id.checkBoxTW);
		assertFalse(ct.isChecked());
		assertTrue(((CheckBox) v.findViewById(R.id.checkBoxFB)).isChecked());
		assertFalse(tw.isChecked());

		// As on the community screen, ticking the service box while logged out asks first and
		// ticks only after the login.
		tap(ct);
		assertFalse(ct.isChecked());
		answer(DialogInterface.BUTTON_POSITIVE);
		login("clara", "clara123");
		AppRun.until("logged in", () -> ct.isChecked());
		tap(tw);
		assertEquals("Jetzt bei Twitter anmelden!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Twitter consent runs in the write form's own OAuth dialog; the box still needs a tap of
		// its own afterwards.
		consentTwitter(write, true);
		tap(tw);
		assertTrue(tw.isChecked());

		takePhoto(a, v);
		((RatingBar) v.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) v.findViewById(R.id.ownmessage)).setText("Blick bis nach Böhmen");
		tap(v.findViewById(R.id.buttonSendMessage));

		AppRun.until("the service answer", () -> a.getString(R.string.isSendToCT).equals(ShadowToast.getTextOfLatestToast()));
		// The stub server records each posted status; the tweet is the message plus a fixed via
		// suffix with a link.
		AppRun.until("the tweet", () -> !StubServer.statuses().isEmpty());
		assertEquals("Blick bis nach Böhmen\n via 'Sächsische Schweiz' http://www.guide-site.example", StubServer.statuses().get(0));
		// The Facebook share is checked through the first log entry under the ShareDialog tag,
		// which names the link, title, description and image.
		String shared = ShadowLog.getLogsForTag("ShareDialog").get(0).msg;
		assertTrue(shared, shared.contains("link http://www.service-host.example/location_detail/?id=1 "));
		assertTrue(shared, shared.contains("title 'Berggasthof Basteiblick an der Basteibrücke'"));
		// The description joins the message and the location's text with the platform line
		// separator.
		assertTrue(shared, shared.contains("description 'Blick bis nach Böhmen" + System.getProperty("line.separator") + "Gasthof mit Terrasse"));
		assertTrue(shared, shared.endsWith("image http://www.service-host.example/img/upload/locations/1/location.png"));

		// back on the location, its blog tab shows the message with its photo
		a.onBackPressed();
		AppRun.settle(200);
		LocationDetailsPagerFragment details = (LocationDetailsPagerFragment) content(a);
		ViewPager pager = (ViewPager) details.getView().findViewById(R.id.viewpager);
		int tab = 0;
		while (!"Blog".equals(pager.getAdapter().getPageTitle(tab)))
			tab++;
		pager.setCurrentItem(tab);
		ListView blog = ((BlogListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab)).getListView();
		AppRun.until("the blog is loaded", () -> blog.getCount() > 0);
		CTLocationMessage first = (CTLocationMessage) blog.getItemAtPosition(0);
		assertEquals("Blick bis nach Böhmen", first.getMessage());
		assertEquals("Clara Vogel", first.getUserName());
		// The rating shows only in the raw JSON of the message.
		assertTrue(first.getRawJSON(), first.getRawJSON().contains("\"rating\":4"));
		// The uploaded photo must be served with a non-empty body.
		assertTrue(first.getImageUrl(), fetch(first.getImageUrl(), false).length() > 0);

		// the Facebook login outlives the activity: log out through the app's toggle
		tap(community(a).getView().findViewById(R.id.tbt_fb));
		assertFalse(CommunityFragment.isLoggedIntoFB());
	}

	@Test
	public void blogMessageChecksLoginsAndTargetsAndTheImageCanBeDeleted() {
		MainActivity a = AppRun.start().get();
		// Location 3, with no login active.
		AddBlogMessageFragment write = writeMessage(a, 3);
		View v = write.getView();
		CheckBox fb = (CheckBox) v.findViewById(R.id.checkBoxFB);
		CheckBox tw = (CheckBox) v.findViewById(R.id.checkBoxTW);

		// Sending with no target ticked is refused with the noSend toast.
		tap(v.findViewById(R.id.buttonSendMessage));
		assertEquals(a.getString(R.string.noSend), ShadowToast.getTextOfLatestToast());

		// The Facebook box refuses to tick while logged out and says why.
		tap(fb);
		assertFalse(fb.isChecked());
		assertEquals("Bitte logge dich bei Facebook ein, um etwas zu posten.", ShadowToast.getTextOfLatestToast());
		tap(tw);
		assertFalse(tw.isChecked());
		assertEquals("Jetzt bei Twitter anmelden!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Declining the Twitter prompt leaves its box off.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tw.isChecked());

		// ticking a box first must not keep the photo from showing
		takePhoto(a, v);
		// Deleting hides the photo and its delete button, shows the capture button again and
		// clears the capturedImage argument.
		tap(v.findViewById(R.id.btPhotoDelete));
		assertFalse(v.findViewById(R.id.photo).isShown());
		assertFalse(v.findViewById(R.id.btPhotoDelete).isShown());
		assertTrue(v.findViewById(R.id.btPhotoCapture).isShown());
		assertNull(write.getArguments().getString("capturedImage"));
	}

	// ---- the user's part

	private static Fragment content(MainActivity a) {
		// The fragment now in the content frame, which changes with each menu or list step.
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static CommunityFragment community(MainActivity a) {
		// Switches the content frame through the menu; the cast fails if another fragment ends up
		// there.
		AppRun.menu(a, R.id.bt_navi_community);
		return (CommunityFragment) content(a);
	}

	/** Opens a location's details from the locations list and taps "write a message". */
	private static AddBlogMessageFragment writeMessage(MainActivity a, int locationId) {
		AppRun.menu(a, R.id.bt_navi_locations);
		// Taps the first category with a null view, then waits for that category's locations.
		ListView categories = ((LocationCategoriesListFragment) content(a)).getListView();
		categories.performItemClick(null, 0, 0);
		AppRun.settle(100);
		ListView list = ((LocationsListFragment) content(a)).getListView();
		AppRun.until("the locations are listed", () -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++)
			if (((CTLocation) list.getItemAtPosition(i)).getId() == locationId)
				list.performItemClick(null, i, 0);
		AppRun.settle(100);
		// The add-message menu item must be handled by the activity.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_add_message));
		AppRun.settle(100);
		return (AddBlogMessageFragment) content(a);
	}

	/** Taps the capture button and answers the camera intent with a picture. */
	private static void takePhoto(MainActivity a, View v) {
		tap(v.findViewById(R.id.btPhotoCapture));
		// The capture intent is only recorded; its result is sent back by hand.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// A 640 by 480 blue bitmap goes back under the data extra, where ACTION_IMAGE_CAPTURE
		// returns its thumbnail.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		AppRun.settle(50);
		// With a photo shown, only the delete button is offered.
		assertTrue(v.findViewById(R.id.photo).isShown());
		assertFalse(v.findViewById(R.id.btPhotoCapture).isShown());
		assertTrue(v.findViewById(R.id.btPhotoDelete).isShown());
	}

	private static void tap(View view) {
		view.performClick();
		// Runs what the click posted to the main looper before the caller looks at the result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void answer(int button) {
		// Answers the newest alert dialog, then lets the follow-up settle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppRun.settle(50);
	}

	private static void login(String user, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fills in and submits the login dialog without waiting; callers wait for the outcome.
		assertEquals("CYBERTICKER - LOGIN", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the button and returns the URL its web dialog loads. */
	private static String webDialog(View button, String title) {
		// The dialog shown before the tap is kept so the new web dialog can be spotted by
		// identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(button);
		AppRun.until("the web dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// Returns the URL the dialog's web view was told to load, without it being fetched.
		return shadowOf(AppRun.first(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}

	/**
	 * The OAuth dialog's WebView doesn't fetch here: follows the stand-in's answer to the
	 * authentication URL (with or without consent) and hands the callback to the dialog's client.
	 */
	private static void consentTwitter(Fragment host, boolean consent) throws IOException {
		// The OAuth dialog is looked up in the host's child fragments, so this works for the
		// community screen and the write form alike.
		OAuthDialogFragment dialog = (OAuthDialogFragment) host.getChildFragmentManager().findFragmentByTag("OAuthDialogFragment");
		WebView web = (WebView) dialog.getView().findViewById(R.id.web_oauth);
		AppRun.until("the authentication page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Fetching without redirects yields the Location the server sends back, the app's callback
		// URL.
		String callback = fetch(shadowOf(web).getLastLoadedUrl(), false);
		assertTrue(callback, callback.startsWith("oauth://saxonyswiss?"));
		if (!consent)
			callback = "oauth://saxonyswiss?denied=" + callback.replaceFirst(".*oauth_token=([^&]+).*", "$1");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		// Done once the dialog is gone or hidden.
		AppRun.until("the dialog closes", () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
	}

	/** GET without following redirects: the body, or the Location of a redirect. */
	private static String fetch(String url, boolean text) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 3xx answer hands back its Location instead of a body.
		c.setInstanceFollowRedirects(false);
		// Any status of 400 or more fails with the URL as the message.
		assertTrue(url, c.getResponseCode() < 400);
		// Integer division picks the 3xx range: 302 / 100 is 3.
		if (c.getResponseCode() / 100 == 3)
			return c.getHeaderField("Location");
		try (InputStream in = c.getInputStream()) {
			// Pages are read as UTF-8, other data as ISO-8859-1, which maps each byte to one char,
			// so the length equals the byte count.
			return new String(in.readAllBytes(), text ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		}
	}
}
