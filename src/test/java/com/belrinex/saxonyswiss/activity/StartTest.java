/*
 * Checks the app start: the main activity loads the event data with its locations and 12
 * categories, shows the start page in a web view under its title, and opens a sliding menu with 14
 * visible buttons. The second test stops the stub server first, so the data fetch fails, and
 * expects the spinner to close anyway with a failure toast.
 */
package com.belrinex.saxonyswiss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.fragment.StaticWebFragment;
import com.belrinex.saxonyswiss.model.CTMajorEvent;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void startLoadsTheEventDataShowsTheStartInfoAndOpensTheMenu() {
		MainActivity activity = AppRun.start().get();

		CTMajorEvent event = CTMajorEventHolder.getInstance().getMajorEvent(activity);
		assertEquals(Const.MAJOR_EVENT_ID, event.getId());
		assertFalse(event.getLocations().isEmpty());
		assertEquals(12, Const.cat.size());
		assertTrue(CommonUtils.readMajorEventData(activity).contains("\"locations\""));

		StaticWebFragment start = (StaticWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		final WebView web = AppRun.first(start.getView(), WebView.class);
		// The start page is handed over with loadData, so the test waits until any data arrives.
		AppRun.until("the start info is loaded", () -> shadowOf(web).getLastLoadData() != null);
		// The loaded data is Base64-encoded, so it is decoded before looking for the html tag.
		assertTrue(decoded(shadowOf(web).getLastLoadData().data).contains("<html"));
		assertEquals(activity.getString(R.string.label_navi_startinfo), activity.getSupportActionBar().getTitle());

		View menu = activity.findViewById(R.id.menu_frame);
		// The menu stays hidden until showMenu opens it.
		assertFalse(menu.isShown());
		activity.getSlidingMenu().showMenu();
		assertTrue(menu.isShown());
		assertEquals(14, countButtons(menu));
	}

	@Test
	public void aFailedFetchStillStopsTheSpinner() {
		// Stopped before the activity exists, so its very first fetch finds no server.
		StubServer.stop();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());

		// Runs the service the activity started; its fetch fails and must still close the spinner.
		AppRun.runStartedService(activity);
		AppRun.until("the spinner is gone", () -> !spinner.isShowing());
		assertEquals("Die Daten konnten nicht aktualisiert werden.", ShadowToast.getTextOfLatestToast());
	}

	private static String decoded(String base64) {
		return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT));
	}

	/**
	 * Counts visible Buttons depth-first; a Button ends the descent, and any other view that is
	 * not a group counts 0.
	 */
	private static int countButtons(View view) {
		if (view instanceof Button) {
			return view.isShown() ? 1 : 0;
		}
		int count = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += countButtons(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}
}
