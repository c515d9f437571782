/*
 * Robolectric tests cover the sliding menu, static pages fetched from a stub server and loaded
 * into a WebView as Base64 data, the handling of link taps, the feedback form, and the session
 * check that stores unread counts and raises notifications. They also check screen-view logging.
 * The helpers find the content fragment and its WebView, compare loaded HTML with the page files,
 * simulate link taps through the page's WebViewClient and fill in the feedback form. Timed
 * behaviour is driven by idling the main looper for virtual durations. Some tests stop the stub
 * server partway to force failures or to make the server drop its sessions.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTSession;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesFeedbackSessionTest {

	/**
	 * Base address of the app's own pages. Taps on links under it load in place instead of
	 * starting an activity.
	 */
	private static final String SITE = "http://apps.tourguide.example/saxon-bohemian-switzerland/";

	@After
	public void stopServer() {
		StubServer.stop();
	}

	// ---- menu

	@Test
	public void eachMenuEntryOpensItsScreenAndUserMessagesNeedALogin() {
		MainActivity activity = AppRun.start().get();
		// Each pair is a menu id and the fragment class it must put in the content frame.
		Object[][] entries = { { R.id.bt_navi_arrival, StaticWebFragment.class }, { R.id.bt_navi_attractions, StaticWebFragment.class },
				{ R.id.bt_navi_information, StaticWebFragment.class }, { R.id.bt_navi_imprint, StaticWebFragment.class },
				{ R.id.bt_navi_locations, LocationCategoriesListFragment.class }, { R.id.bt_navi_events, EventListPagerFragment.class },
				{ R.id.bt_navi_community, CommunityFragment.class }, { R.id.bt_navi_favourites, FavoriteListPagerFragment.class },
				{ R.id.bt_navi_trails, TrailListFragment.class }, { R.id.bt_navi_near_locations, NearLocationsListFragment.class },
				{ R.id.bt_navi_near_offers, NearOffersMapFragment.class }, { R.id.bt_navi_feedback, FeedbackFragment.class } };
		for (Object[] entry : entries) {
			AppRun.menu(activity, (Integer) entry[0]);
			assertEquals(entry[1], content(activity).getClass());
			// Every choice also closes the sliding menu.
			assertFalse(activity.getSlidingMenu().isMenuShowing());
		}

		AppRun.menu(activity, R.id.bt_navi_usermessages);
		// Without a session, user messages only shows the login hint, and the screen stays on the
		// last one chosen (feedback).
		assertEquals(activity.getString(R.string.please_login_for_more), ShadowToast.getTextOfLatestToast());
		assertEquals(FeedbackFragment.class, content(activity).getClass());

		login(activity, "anna", "anna123");
		AppRun.menu(activity, R.id.bt_navi_usermessages);
		assertEquals(UserMessagesListFragment.class, content(activity).getClass());
	}

	// ---- static pages

	@Test
	public void aStaticPageIsFetchedFollowsALinkInPlaceAndBackGoesBackThenLeaves() throws Exception {
		MainActivity activity = started();
		AppRun.menu(activity, R.id.bt_navi_arrival);
		assertEquals(activity.getString(R.string.label_navi_arrival), activity.getSupportActionBar().getTitle());
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getSubtitle());
		WebView web = web(activity);
		// shown also pushes a history entry, so that the back presses below have something to go
		// back through.
		shown(web, page("arrival.html"));

		tap(web, "attractions.html");
		shown(web, page("attractions.html"));

		// The first back goes back in the WebView's history, once, and stays on the same fragment
		// and title.
		back(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(StaticWebFragment.class, content(activity).getClass());
		assertEquals(activity.getString(R.string.label_navi_arrival), activity.getSupportActionBar().getTitle());

		// With the page history used up, back leaves the page and returns to the start screen.
		back(activity);
		assertEquals(activity.getString(R.string.label_navi_startinfo), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void linksDialMailOpenTheBrowserOrLoadInPlace() throws Exception {
		MainActivity activity = started();
		AppRun.menu(activity, R.id.bt_navi_imprint);
		WebView web = web(activity);
		shown(web, page("imprint.html"));

		// Every tapped URL is claimed by the client (see tap). Each scheme starts its own intent:
		// tel dials, mailto goes through a chooser around SENDTO, and an outside http link opens
		// ACTION_VIEW.
		tap(web, "tel:+493501100100");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+493501100100", dial.getDataString());

		tap(web, "mailto:impressum@guide-site.example");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:impressum@guide-site.example", mail.getDataString());

		tap(web, "http://www.guide-site.example/fahrplan");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.guide-site.example/fahrplan", browser.getDataString());

		// A link under SITE loads in the same WebView, and no activity starts.
		tap(web, SITE + "informations.html");
		shown(web, page("informations.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailedFetchShowsTheErrorPage() throws Exception {
		MainActivity activity = started();
		// With the server down the fetch fails, and the WebView gets the bundled error.html asset
		// instead.
		StubServer.stop();
		AppRun.menu(activity, R.id.bt_navi_information);
		shown(web(activity), new String(Files.readAllBytes(Paths.get("src/main/assets/error.html")), StandardCharsets.UTF_8));
	}

	@Test
	public void aLateAnswerGoesToItsOwnPageAndIsDroppedWhenThePageIsGone() throws Exception {
		ActivityController<MainActivity> controller = AppRun.start();
		MainActivity activity = controller.get();
		shown(web(activity), page("startinfo.html"));
		// Two pages are opened without letting answers in, so both requests are pending together.
		// Each answer must reach its own WebView.
		WebView arrival = open(activity, StaticWebFragment.WEB_ARRIVAL);
		WebView attractions = open(activity, StaticWebFragment.WEB_ATTRACTIONS);
		shown(attractions, page("attractions.html"));
		shown(arrival, page("arrival.html"));

		// the screen turns while a failing load runs
		StubServer.stop();
		open(activity, StaticWebFragment.WEB_IMPRINT);
		// Recreating destroys the imprint page while its failing load runs. The check then asks
		// AppRun whether any callback failed once the page was gone.
		controller.recreate();
		AppRun.settle(500);
		assertFalse(AppRun.callbackFailed());
	}

	// ---- feedback

	@Test
	public void aValidFeedbackIsSentAndTheScreenGoesBack() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_feedback);
		send(activity, "gast@example.org", "Schöne App & gute Wege");
		AppRun.until("the answer", () -> "Feedback erfolgreich versendet.".equals(ShadowToast.getTextOfLatestToast()));
		// StubServer.feedback lists the bodies the server received; the sender and message appear
		// in the JSON as typed, umlaut and "&" included.
		List<String> stored = StubServer.feedback();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0), stored.get(0).contains("\"from\":\"gast@example.org\""));
		assertTrue(stored.get(0), stored.get(0).contains("\"message\":\"Schöne App & gute Wege\""));
		// On success the form closes and a static page is the content again.
		AppRun.until("the screen went back", () -> content(activity) instanceof StaticWebFragment);

		// the answer comes after the user has left the form
		AppRun.menu(activity, R.id.bt_navi_feedback);
		send(activity, "gast@example.org", "Noch eins");
		// Back is pressed before the answer arrives. Waiting 300 ms after the server stored the
		// message lets the late answer come in, and the screen must not change again.
		activity.onBackPressed();
		AppRun.until("the second is stored", () -> StubServer.feedback().size() == 2);
		AppRun.settle(300);
		assertTrue(content(activity) instanceof StaticWebFragment);
	}

	@Test
	public void anIncompleteFormSendsNothingAndAnErrorAnswerIsShown() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_feedback);
		// Each row holds a sender, a message and the expected toast. These are rejected before
		// sending: exactly one toast and nothing stored.
		String[][] forms = { { "gast@example.org", "", "Bitte geben Sie eine Nachricht ein." },
				{ "", "Hallo", "Bitte geben Sie eine (gültige) Absender-Mail-Adresse an." },
				{ "gast@example", "Hallo", "Bitte geben Sie eine (gültige) Absender-Mail-Adresse an." } };
		for (String[] form : forms) {
			ShadowToast.reset();
			send(activity, form[0], form[1]);
			AppRun.settle(300);
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals(form[2], ShadowToast.getTextOfLatestToast());
		}

		// A blank message passes the form's check but not the server's. Its error answer is shown
		// and the form stays open.
		send(activity, "gast@example.org", "   ");
		AppRun.until("the error answer", () -> "Fehler: Keine Nachricht angegeben".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(FeedbackFragment.class, content(activity).getClass());
		assertTrue(StubServer.feedback().isEmpty());
	}

	// ---- session upkeep

	@Test
	public void theSessionCheckNotifiesOfUnreadMessagesAndTheNotificationOpensThem() throws Exception {
		ActivityController<MainActivity> controller = AppRun.start();
		MainActivity activity = controller.get();
		login(activity, "anna", "anna123");
		// Unread count 0 is stored first, so the server's answer of 2 is visible as a change.
		storeUnreadCount(activity, 0);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Two seconds of virtual time let the first session check run. It stores the count and
		// posts a notification titled with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppRun.until("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("2 neue Nachrichten", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, CommonUtils.restoreCTSession(activity).getUnreadUserMessagesCount());

		nm.cancelAll();
		// After the notifications are cleared, 30 more seconds bring another check that notifies
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppRun.until("the notification again", () -> !shadowOf(nm).getAllNotifications().isEmpty());

		// The notification's pending intent targets MainActivity with the show-messages action,
		// and delivering it opens the message list.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.FLAG_ACTION_SHOW_MESSAGES, intent.getAction());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		controller.newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UserMessagesListFragment.class, content(activity).getClass());
	}

	@Test
	public void aSessionTheServerForgotIsClearedAndNoUnreadMessagesGiveNoNotification() throws Exception {
		MainActivity activity = AppRun.start().get();
		login(activity, "ben", "ben123");
		// Storing 5 makes the server's answer of 0 observable. With no unread messages no
		// notification is posted.
		storeUnreadCount(activity, 5);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppRun.until("the answer is stored", () -> CommonUtils.restoreCTSession(activity).getUnreadUserMessagesCount() == 0);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		StubServer.stop();
		// Restarting the server makes it forget the session, and the next check clears the stored
		// session so that restore returns null.
		StubServer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppRun.until("the session is cleared", () -> CommonUtils.restoreCTSession(activity) == null);
	}

	// ---- analytics

	@Test
	public void aScreenViewReachesTheTracker() {
		MainActivity activity = AppRun.start().get();
		AppRun.menu(activity, R.id.bt_navi_trails);
		// The tracker logs each screen view under the tag "Tracker", naming the fragment's tag.
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
				.anyMatch(log -> log.msg.equals("screenview " + TrailListFragment.FragmentTag + " (saxonyswiss-app)")));
	}

	// ---- helpers

	/** The app started, with the start page in. */
	private static MainActivity started() throws Exception {
		MainActivity activity = AppRun.start().get();
		shown(web(activity), page("startinfo.html"));
		return activity;
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens a static page, letting no answer in yet. */
	private static WebView open(MainActivity activity, int section) {
		// Runs the transaction at once but does not idle the looper, so the page's fetch answer
		// has not been delivered yet.
		activity.switchContent(StaticWebFragment.newInstance(section));
		activity.getSupportFragmentManager().executePendingTransactions();
		return web(activity);
	}

	private static WebView web(MainActivity activity) {
		return AppRun.first(content(activity).getView(), WebView.class);
	}

	private static String page(String name) throws Exception {
		// The expected HTML of a page is the file of that name under stubs/server/pages.
		return new String(Files.readAllBytes(Paths.get("stubs/server/pages", name)), StandardCharsets.UTF_8);
	}

	/**
	 * Waits until the WebView got the page's HTML, then records the load in its history as the
	 * WebView engine does (Robolectric's WebView keeps no history of loadData).
	 */
	private static void shown(WebView web, String html) {
		AppRun.until("the page is loaded", () -> shadowOf(web).getLastLoadData() != null
				&& html.equals(new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0), StandardCharsets.UTF_8)));
		shadowOf(web).pushEntryToHistory("data:" + html.hashCode());
	}

	/** A link tap as the WebView engine reports it to the page's client. */
	private static void tap(WebView web, String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client must claim every tap; a false return would let the WebView load the URL
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	private static void back(MainActivity activity) {
		// A full key press, down then up, followed by idling so that the resulting fragment change
		// or goBack runs.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(MainActivity activity, String sender, String message) {
		((EditText) activity.findViewById(R.id.et_sender)).setText(sender);
		((EditText) activity.findViewById(R.id.et_mail)).setText(message);
		activity.findViewById(R.id.btn_sendEmail).performClick();
	}

	/** Changes the stored session's unread count, so that a test sees when the next answer is stored. */
	private static void storeUnreadCount(MainActivity activity, int count) throws Exception {
		// Copies the stored session's raw JSON, changes only the unread count and saves it back.
		JSONObject session = new JSONObject(CommonUtils.restoreCTSession(activity).getRawJSON());
		CommonUtils.saveCTSession(activity, new CTSession(session.put("unreadUserMessagesCount", count)));
	}

	private static void login(MainActivity activity, String user, String password) {
		activity.onCTLoginProcess(user, password);
		// Login is asynchronous; it waits until the stored session counts as valid.
		AppRun.until("the login", () -> CommonUtils.isSessionValid(CommonUtils.restoreCTSession(activity)));
	}
}
