/*
 * Drives the app from the main screen to the panorama of location 1 and checks the detail screen.
 * It covers the loader dialog, the six decoded cube faces, drag rotation with its clamp, and reuse
 * of the cached face files on a second open. The second test holds the loading task in a paused
 * executor, so the load finishes only after the screen was left or recreated. panoramaIntent walks
 * the menu, lists and tabs to capture the detail intent, and open starts the activity from it and
 * waits for the renderer.
 */
package com.belrinex.saxonyswiss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.model.CTLocation;
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PanoramaJobsTest {

	/**
	 * Runs after every test, passed or failed, so the stub server never outlives a test.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void aLocationsPanoramaLoadsAndCachesItsFacesAndTurnsByDrag() {
		Intent intent = panoramaIntent();

		// Kept for an identity check: the loader counts only if it is a newer dialog than this
		// one.
		Dialog before = ShadowDialog.getLatestDialog();
		PanoramaDetailActivity detail = open(intent);
		Dialog loader = ShadowDialog.getLatestDialog();
		assertTrue(loader != before && !loader.isShowing());
		assertTrue(detail.panoramaView.getChildAt(0) instanceof PanoramaDetailActivity.TouchSurfaceView);
		CTPanorama pano = detail.ctpanorama;
		Bitmap[] faces = { pano.getBmBack(), pano.getBmLeft(), pano.getBmFront(), pano.getBmRight(), pano.getBmUp(), pano.getBmDown() };
		for (Bitmap face : faces) {
			assertEquals(1024, face.getWidth());
			assertEquals(1024, face.getHeight());
		}
		// Pixel (9, 9) must be mostly red on the front face and mostly blue on the back, so
		// swapped faces fail the test.
		assertTrue(Color.red(pano.getBmFront().getPixel(9, 9)) > 200 && Color.blue(pano.getBmFront().getPixel(9, 9)) < 50);
		assertTrue(Color.blue(pano.getBmBack().getPixel(9, 9)) > 200 && Color.red(pano.getBmBack().getPixel(9, 9)) < 50);

		long t = SystemClock.uptimeMillis();
		detail.glSurfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		detail.glSurfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 160, 0));
		// The drag of 40 by 60 pixels turns the renderer by half as much: 20 on X and 30 on Y.
		assertEquals(20f, detail.openGLRenderer.mAngleX, 0f);
		assertEquals(30f, detail.openGLRenderer.mAngleY, 0f);
		detail.glSurfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 300, 0));
		// Y stops at 45, though another 140 pixels down would give 100 at half rate.
		assertEquals(45f, detail.openGLRenderer.mAngleY, 0f);
		detail.glSurfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, -100, 0));
		// Going back 40 pixels left brings X to 0, and the far drag up clamps Y at -45.
		assertEquals(0f, detail.openGLRenderer.mAngleX, 0f);
		assertEquals(-45f, detail.openGLRenderer.mAngleY, 0f);

		// a second open takes the faces from the cache: the cached files stay untouched
		String[] urls = { pano.getBack(), pano.getLeft(), pano.getFront(), pano.getRight(), pano.getUp(), pano.getDown() };
		for (String url : urls) {
			// Backdates each face's cache file; setLastModified returns false for a missing file,
			// so this also proves all six faces were cached.
			assertTrue(new File(detail.getCacheDir(), CommonUtils.md5(url)).setLastModified(1000000000000L));
		}
		// If the second open fetched and rewrote any face, that file's time would no longer be the
		// backdated one.
		CTPanorama again = open(intent).ctpanorama;
		for (String url : urls) {
			assertEquals(1000000000000L, new File(detail.getCacheDir(), CommonUtils.md5(url)).lastModified());
		}
		assertEquals(1024, again.getBmDown().getWidth());
	}

	@Test
	public void loadingEndsWithoutACrashOrAStrayLoaderWhenTheScreenIsLeftOrTurned() {
		Intent intent = panoramaIntent();
		// AsyncTask work now queues here and runs only on runAll, so the activity's state can
		// change while loading is pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<PanoramaDetailActivity> left = Robolectric.buildActivity(PanoramaDetailActivity.class, intent).setup();
		left.pause().saveInstanceState(new Bundle()).stop();
		background.runAll();
		// Idling the main looper runs the posted results on the already stopped activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(left.get().openGLRenderer);

		ActivityController<PanoramaDetailActivity> turned = Robolectric.buildActivity(PanoramaDetailActivity.class, intent).setup();
		// Recreating acts like turning the screen while this instance's load is still queued.
		turned.recreate();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(turned.get().openGLRenderer);
		assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("loader_dialog"));
	}

	private static Intent panoramaIntent() {
		// Walks the app as a user would: locations menu, first list row, location 1, then the
		// Panoramas tab.
		MainActivity main = AppRun.start().get();
		AppRun.menu(main, R.id.bt_navi_locations);
		tap(AppRun.first(main.findViewById(R.id.content_frame), ListView.class), 0);
		ListView locations = AppRun.first(main.findViewById(R.id.content_frame), ListView.class);
		for (int i = 0; i < locations.getCount(); i++) {
			if (((CTLocation) locations.getItemAtPosition(i)).getId() == 1) {
				tap(locations, i);
			}
		}
		ViewPager tabs = AppRun.first(main.findViewById(R.id.content_frame), ViewPager.class);
		for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
			if ("Panoramas".equals(tabs.getAdapter().getPageTitle(i))) {
				tabs.setCurrentItem(i);
			}
		}
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The panorama grid fills asynchronously; the stub data holds two panoramas.
		AppRun.until("the panoramas are listed", () -> grid.getCount() == 2);
		assertEquals("Basteibrücke", ((CTPanorama) grid.getItemAtPosition(0)).getLabel());
		grid.performItemClick(null, 0, 0);
		// Under Robolectric the click only records the started intent; the tests launch the detail
		// screen from it themselves.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PanoramaDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static PanoramaDetailActivity open(Intent intent) {
		PanoramaDetailActivity detail = Robolectric.buildActivity(PanoramaDetailActivity.class, intent).setup().get();
		AppRun.until("the faces are loaded", () -> detail.openGLRenderer != null);
		return detail;
	}

	private static void tap(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		// Idles the main looper so the work the click posted, such as a fragment switch, runs
		// before the next lookup.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
