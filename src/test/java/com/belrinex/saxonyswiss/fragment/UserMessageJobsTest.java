/*
 * Drives the user-message screens, the friend list and the near-users map against the stub
 * service, logging in and switching between the users anna, ben, clara and david. login() waits
 * for a new session id, and openMessages() waits for a given number of rows. tap() and profile()
 * return the latest dialog after a click, so a test must read that dialog before anything else
 * opens one. send() fills in the message screen and waits for the success toast, and the test then
 * logs in as the recipient to check that the message arrived. PhoneContacts serves the device
 * contacts that the near-users map reads once nearUsers() has registered it.
 */
package com.belrinex.saxonyswiss.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserMessageJobsTest {

	/**
	 * Runs after each test, pass or fail; one test stops and starts the service itself, and this
	 * still stops the fresh one.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theMessagesListShowsTheSessionUsersMessagesNewestFirstWithUnreadMarked() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		ListView list = openMessages(activity, 3);
		assertRow(list, 0, "Clara Vogel", "Wanderung am Sonntag", "22.08.2025", "21:10", R.drawable.ic_stat_notify_message_unread);
		assertRow(list, 1, "Ben Richter", "Kletterausflug", "20.08.2025", "19:02", R.drawable.ic_stat_notify_message_unread);
		assertRow(list, 2, "Clara Vogel", "Fotos von der Bastei", "18.08.2025", "08:40", R.drawable.ic_stat_notify_message_read);
		// Anna has messages, so the empty-list text stays hidden.
		assertFalse(activity.findViewById(R.id.tv_usermessages).isShown());

		login(activity, "david", "david123");
		// A count of 0 is met at once, so settle(300) gives the empty list time to show its text
		// before it is checked.
		openMessages(activity, 0);
		AppRun.settle(300);
		assertTrue(activity.findViewById(R.id.tv_usermessages).isShown());
		assertEquals(activity.getString(R.string.no_usermessages_in_list), text(activity.findViewById(android.R.id.content), R.id.tv_usermessages));
	}

	@Test
	public void readingAMessageMarksItReadShowsItAndDeleteRefreshesTheList() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		ListView list = openMessages(activity, 3);

		// Tapping the unread row 0 flips both the row's flag and the dialog's flag to read.
		AlertDialog dialog = tap(list, 0);
		assertEquals(R.drawable.ic_stat_notify_message_read, flag(list.getChildAt(0)));
		assertEquals("Clara Vogel", text(dialog, R.id.tv_username));
		assertEquals("Wanderung am Sonntag", text(dialog, R.id.tv_subject));
		assertEquals("Kommst du mit auf den Lilienstein?", text(dialog, R.id.tv_message));
		assertEquals("22.08.2025", text(dialog, R.id.tv_date));
		assertEquals("21:10", text(dialog, R.id.tv_time));
		assertEquals(R.drawable.ic_stat_notify_message_read, flag(dialog.findViewById(android.R.id.content)));
		// The positive button closes the dialog, while the list keeps its rows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(0);
		assertFalse(dialog.isShowing());

		// The negative button deletes message 1, and the list reloads to two rows.
		tap(list, 1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.until("the list is refreshed", () -> list.getChildCount() == 2);
		assertEquals("Nachricht gelöscht", ShadowToast.getTextOfLatestToast());
		// the refreshed list comes from the service, which marked the read message read
		assertRow(list, 0, "Clara Vogel", "Wanderung am Sonntag", "22.08.2025", "21:10", R.drawable.ic_stat_notify_message_read);
		assertRow(list, 1, "Clara Vogel", "Fotos von der Bastei", "18.08.2025", "08:40", R.drawable.ic_stat_notify_message_read);
	}

	@Test
	public void aReplyGoesToTheSenderAndIsOfferedOnlyWhereAnsweringIsNotBlocked() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		// The neutral button is the reply; send() then checks that it is addressed to the sender
		// and that the subject starts with "Re: ".
		tap(openMessages(activity, 3), 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		send(activity, "An: Clara Vogel", "Re: Wanderung am Sonntag", "Ja, gern!");

		login(activity, "clara", "clara123");
		// Clara's session counts two unread messages: Anna's reply and Ben's message.
		assertEquals(2, CommonUtils.restoreCTSession(activity).getUnreadUserMessagesCount());
		ListView list = openMessages(activity, 2);
		assertRow(list, 1, "Ben Richter", "Treffpunkt Bahnhof", "21.08.2025", "07:30", R.drawable.ic_stat_notify_message_unread);
		AlertDialog reply = tap(list, 0);
		assertEquals("Anna Berger", text(reply, R.id.tv_username));
		assertEquals("Re: Wanderung am Sonntag", text(reply, R.id.tv_subject));
		assertEquals("Ja, gern!", text(reply, R.id.tv_message));
		// Anna's message to Clara offers a reply, while Ben's further down does not.
		assertTrue(reply.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		reply.dismiss();
		// Clara may not write to Ben: his message has no reply button
		assertFalse(tap(list, 1).getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
	}

	@Test
	public void aNewMessageGoesToTheFriendPickedFromTheFriendList() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		// Debug mode makes AQuery log each URL it fetches, so the getUser requests can be counted
		// from the log below.
		AQUtility.setDebug(true); // AQuery logs each URL it gets
		openMessages(activity, 3);
		shadowOf(activity).clickMenuItem(R.id.menu_add_message);
		AppRun.until("the friend list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.friendListView) != null);
		ListView friends = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.friendListView);
		AppRun.until("the friends", () -> friends.getChildCount() == 2);
		assertEquals("Ben Richter", text(friends.getChildAt(0), R.id.tv_username));
		assertEquals("Clara Vogel", text(friends.getChildAt(1), R.id.tv_username));
		AQUtility.setDebug(false);
		List<String> gets = ShadowLog.getLogsForTag("AQuery").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("get:") && m.contains("cmd=getUser")).collect(Collectors.toList());
		// Two getUser fetches for the two friends, and all of them over https.
		assertEquals(2, gets.size());
		assertTrue(gets.toString(), gets.stream().allMatch(m -> m.startsWith("get:https://")));
		friends.performItemClick(friends.getChildAt(0), 0, friends.getItemIdAtPosition(0));
		AppRun.settle(0);
		EditText subject = (EditText) activity.findViewById(R.id.ed_subject);
		// Picking a friend opens an empty subject, unlike a reply; it is filled before send()
		// checks it.
		assertEquals("", subject.getText().toString());
		subject.setText("Klettern");
		send(activity, "An: Ben Richter", "Klettern", "Samstag um acht?");

		login(activity, "ben", "ben123");
		assertEquals(1, CommonUtils.restoreCTSession(activity).getUnreadUserMessagesCount());
		// Passing null for the date skips the date and time checks on this row.
		assertRow(openMessages(activity, 2), 0, "Anna Berger", "Klettern", null, null, R.drawable.ic_stat_notify_message_unread);
	}

	@Test
	public void theFriendListToastsTheServicesAnswerWhenTheSessionIsGone() {
		org.robolectric.android.controller.ActivityController<MainActivity> controller = AppRun.start();
		MainActivity activity = controller.get();
		login(activity, "anna", "anna123");
		openMessages(activity, 3);
		// Stopping and starting the service throws away its sessions, so the friend-list request
		// is answered with the service's own no-session text as a toast.
		StubServer.stop();
		StubServer.start(); // a fresh service knows no session
		shadowOf(activity).clickMenuItem(R.id.menu_add_message);
		AppRun.until("the answer", () -> "Keine gültige Sitzung, bitte melde dich neu an".equals(ShadowToast.getTextOfLatestToast()));

		// the list's answer comes after the screen has turned
		activity.switchContent(UserMessagesListFragment.newInstance());
		activity.getSupportFragmentManager().executePendingTransactions();
		ShadowToast.reset();
		controller.recreate();
		toast("Keine gültige Sitzung, bitte melde dich neu an");
		AppRun.settle(300);
		// The recreation must not make AppRun record a failed callback.
		assertFalse(AppRun.callbackFailed());
	}

	@Test
	public void theUserProfileFromANearUsersMarkerOpensAMessageToTheUser() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		AlertDialog dialog = profile(nearUsers(activity), "David Koch");
		assertEquals("David Koch", text(dialog, R.id.tv_username));
		ImageView icon = (ImageView) dialog.findViewById(R.id.iv_usericon);
		// Waits until the loaded user image, 96 pixels wide, has replaced any placeholder.
		AppRun.until("the image", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96);

		// The positive button opens the message screen already addressed to David.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(0);
		AddUserMessageFragment f = (AddUserMessageFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(AddUserMessageFragment.FRAGMENT_TAG);
		assertEquals("An: David Koch", text(f.getView(), R.id.tv_message_to));
	}

	@Test
	public void aFriendshipRequestFromTheUserProfileReachesTheService() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		NearUsersMapFragment map = nearUsers(activity);
		// The negative button sends a friendship request, which gives one toast when it is sent
		// and one with the service's answer.
		profile(map, "David Koch").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		toast(activity.getString(R.string.sendFriendRequets));
		toast("Freundschaftsanfrage an David Koch gesendet");

		// a friend who lets Anna write: a message, but no friendship request
		AlertDialog friend = profile(map, "Ben Richter");
		assertTrue(friend.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		assertFalse(friend.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void contactDataIsSentOnYesAndTheMatchedUsersShownOrTheNoIsKept() {
		MainActivity activity = AppRun.start().get();
		login(activity, "anna", "anna123");
		NearUsersMapFragment map = nearUsers(activity);
		// Each marker shows a name and, as its snippet, that contact's phone number as stored on
		// the device.
		List<String> shown = map.getMap().getMarkers().stream().map(m -> m.getTitle() + " " + m.getSnippet())
				.collect(Collectors.toList());
		assertEquals(List.of("Ben Richter 0170 1000002", "Clara Vogel +49 170 1000003", "David Koch 0170 1000004"), shown);
		// Answering yes in nearUsers() leaves the preference unset.
		assertFalse(prefs(activity).contains(NearUsersMapFragment.PREF_SEND_CONTACT_DATA));

		AppRun.menu(activity, R.id.bt_navi_near_users);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Answering no stores false, and the next time the menu is opened no new question is
		// shown: the latest dialog is still the old, dismissed one.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle(0);
		assertFalse(prefs(activity).getBoolean(NearUsersMapFragment.PREF_SEND_CONTACT_DATA, true));
		AppRun.menu(activity, R.id.bt_navi_near_users);
		assertSame(question, ShadowDialog.getLatestDialog());
		assertFalse(question.isShowing());
	}

	/** The device's contacts: four with a number (three of them users of the service), one without. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Columns: contact id, display name and has-phone flag; contact 4 has no number, so PHONES
		 * has no row for it.
		 */
		private static final Object[][] CONTACTS = { { 1, "Ben", 1 }, { 2, "Clara", 1 }, { 3, "Bäckerei", 1 }, { 4, "Oma", 0 },
				{ 5, "David", 1 } };
		/**
		 * Columns: contact id and number; contact 3 has a number but gets no marker on the
		 * near-users map.
		 */
		private static final Object[][] PHONES = { { 1, "0170 1000002" }, { 2, "+49 170 1000003" }, { 3, "0351 123456" },
				{ 5, "0170 1000004" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER });
				for (Object[] row : PHONES)
					if (String.valueOf(row[0]).equals(args[0]))
						c.addRow(row);
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (Object[] row : CONTACTS)
				c.addRow(row);
			return c;
		}

		/**
		 * The remaining overrides do nothing; the map only ever queries.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Waits for a session id that differs from the one before the call, so that logging in again
	 * on top of an existing session is also seen; with no earlier session, any new one counts.
	 */
	private static void login(MainActivity activity, String user, String password) {
		String before = CommonUtils.restoreCTSession(activity) == null ? null : CommonUtils.restoreCTSession(activity).getId();
		activity.onCTLoginProcess(user, password);
		AppRun.until("the login", () -> CommonUtils.restoreCTSession(activity) != null
				&& !CommonUtils.restoreCTSession(activity).getId().equals(before));
	}

	/**
	 * Waits until exactly count rows are laid out; with a count of 0 it returns at once.
	 */
	private static ListView openMessages(MainActivity activity, int count) {
		AppRun.menu(activity, R.id.bt_navi_usermessages);
		UserMessagesListFragment f = (UserMessagesListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(UserMessagesListFragment.FragmentTag);
		ListView list = f.getListView();
		AppRun.until("the messages", () -> list.getChildCount() == count);
		return list;
	}

	/**
	 * Clicks the row and returns the latest dialog after pending work has run, which is the one
	 * the click opened.
	 */
	private static AlertDialog tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		AppRun.settle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Fills in and sends the message screen, checking whom it is addressed to and the subject it starts with. */
	private static void send(MainActivity activity, String to, String subject, String text) {
		AppRun.settle(0);
		// settle(0) first lets the message fragment attach before it is looked up by its tag.
		View screen = activity.getSupportFragmentManager().findFragmentByTag(AddUserMessageFragment.FRAGMENT_TAG).getView();
		assertEquals(to, text(screen, R.id.tv_message_to));
		assertEquals(subject, text(screen, R.id.ed_subject));
		((EditText) screen.findViewById(R.id.ed_message)).setText(text);
		screen.findViewById(R.id.bt_sendUserMessage).performClick();
		toast(activity.getString(R.string.send_message_ok));
	}

	/**
	 * Opens the near-users map from the menu with the device's contacts, answers its question with
	 * yes and waits for the markers.
	 */
	private static NearUsersMapFragment nearUsers(MainActivity activity) {
		// Registers the fake contacts under the real contacts authority before the map asks for
		// them.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		AppRun.menu(activity, R.id.bt_navi_near_users);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NearUsersMapFragment map = (NearUsersMapFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(NearUsersMapFragment.FragmentTag);
		AppRun.until("the markers", () -> !map.getMap().getMarkers().isEmpty());
		return map;
	}

	/** Taps the info window of the user's marker. */
	private static AlertDialog profile(NearUsersMapFragment map, String name) {
		// Fails with NoSuchElementException if no marker has that title.
		map.getMap().clickInfoWindow(map.getMap().getMarkers().stream().filter(m -> name.equals(m.getTitle())).findFirst().get());
		AppRun.settle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static SharedPreferences prefs(MainActivity activity) {
		return activity.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private static void toast(String text) {
		// Passes when the text was shown at any time, not only as the latest toast.
		AppRun.until("the toast " + text, () -> ShadowToast.showedToast(text));
	}

	private static void assertRow(ListView list, int i, String sender, String subject, String date, String time, int flag) {
		View row = list.getChildAt(i);
		assertEquals(sender, text(row, R.id.tv_username));
		assertEquals(subject, text(row, R.id.tv_subject));
		if (date != null) {
			assertEquals(date, text(row, R.id.tv_date));
			assertEquals(time, text(row, R.id.tv_time));
		}
		assertEquals(flag, flag(row));
	}

	private static int flag(View view) {
		// Returns the resource id the read-flag drawable was created from, so it can be compared
		// with the read and unread icons.
		return shadowOf(((ImageView) view.findViewById(R.id.iv_readflag)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
