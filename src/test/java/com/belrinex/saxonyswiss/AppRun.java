package com.belrinex.saxonyswiss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belrinex.saxonyswiss.activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Runs the app as its host would under Robolectric: the stub server up, MainActivity launched, the
 * services it starts run, and the main looper idled until the asynchronous answers are in.
 */
public final class AppRun {

	private AppRun() {
	}

	/**
	 * Starts the stub server and MainActivity, runs the major-event service it started and waits
	 * until the spinner is gone.
	 */
	public static ActivityController<MainActivity> start() {
		// as in a new process: no requests queued and no images cached by an earlier run
		AjaxCallback.cancel();
		BitmapAjaxCallback.clearCache();
		StubServer.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final Dialog spinner = ShadowDialog.getLatestDialog();
		runStartedService(controller.get());
		until("the spinner is gone", () -> !spinner.isShowing());
		return controller;
	}

	/**
	 * Recreates the activity as a rotation does; MainActivity opens its start page on top of the restored
	 * screen, so Back returns to that screen.
	 */
	public static MainActivity recreate(ActivityController<MainActivity> controller) {
		MainActivity activity = controller.recreate().get();
		activity.getSupportFragmentManager().popBackStackImmediate();
		settle(100);
		return activity;
	}

	/** Runs the next service the activity started, as the host would; null when none was started. */
	public static ServiceController<? extends Service> runStartedService(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedService();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(type, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds (network answers arrive on other threads). */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Idles the main looper for a while, for answers that change nothing a test can wait on. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether an answer's callback threw: AQuery catches the exception and logs it as "reporting". */
	public static boolean callbackFailed() {
		return ShadowLog.getLogsForTag("AQuery").stream().anyMatch(log -> log.msg.startsWith("reporting"));
	}

	/** The first view of the given type in the tree, depth first; null when there is none. */
	public static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = first(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The options menu as the action bar builds it from the activity and the screen's fragments. */
	public static Menu optionsMenu(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Chooses an item of that options menu. */
	public static void select(MainActivity activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		settle(50);
	}

	/** Taps a menu entry of the sliding menu and lets the new screen come up. */
	public static void menu(MainActivity activity, int buttonId) {
		activity.getSlidingMenu().showMenu();
		activity.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
