/*
 * Shows a cube panorama from a CTPanorama passed in the starting intent. A background task first
 * fetches the six face images, scales each to 1024x1024 and stores it as a JPEG in the app cache
 * under the MD5 of its URL. When the task finishes on the UI thread, the loader dialog is
 * dismissed and loadSurface adds the GL view. The view's constructor creates the renderer, and
 * only after that can loadTextures be called on it. Touch drags and trackball moves add to the
 * renderer's mAngleX and mAngleY and request a redraw.
 */
package com.belrinex.saxonyswiss.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.fragment.LoaderDialogFragment;
import com.belrinex.saxonyswiss.model.CTPanorama;
import com.belrinex.saxonyswiss.model.OpenGLRenderer;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * Activity fuer die Panorama Detailansicht
 *
 */

public class PanoramaDetailActivity extends SherlockFragmentActivity {

	/**
	 * Stays null until the texture task has finished, which is why onPause and onResume check it
	 * first.
	 */
	TouchSurfaceView glSurfaceView;
	/**
	 * Assigned inside the TouchSurfaceView constructor, not in onCreate, so it is null while the
	 * textures are loading.
	 */
	OpenGLRenderer openGLRenderer;

	CTPanorama ctpanorama;
	LinearLayout panoramaView;
	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.panorama_detail);
		aq = new AQuery(this);

		panoramaView = (LinearLayout)aq.id(R.id.panoramaview).getView();
		// The starting intent must carry a CTPanorama under the key "ctpanorama", because its
		// label is read on the next line.
		ctpanorama = getIntent().getParcelableExtra("ctpanorama");
		getSupportActionBar().setSubtitle(ctpanorama.getLabel());
		getSupportActionBar().setTitle("Panorama");

		// The screen name is the fixed prefix joined directly to the label: a label "Tower" gives
		// "PanoramaDetailActivityTower".
		CommonUtils.hitAnalytics((MyApplication) getApplication(), "PanoramaDetailActivity".concat(ctpanorama.getLabel()));
		// The GL view is not built here; it is added by loadSurface once this task reaches
		// onPostExecute.
		new LoadTextureTask().execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
	    // Any item other than Home returns false, so the event is not consumed here.
	    boolean select = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			overridePendingTransition(0, android.R.anim.slide_out_right);
			this.finish();
			select = true;
		break;
		default:
			break;
		}
		return select;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (glSurfaceView != null) {
			glSurfaceView.onPause();
		}
		overridePendingTransition(0, android.R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (glSurfaceView != null) {
			glSurfaceView.onResume();
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute after all six faces are processed. The view must be
	 * constructed before loadTextures, because the constructor is what assigns openGLRenderer.
	 */
	private void loadSurface(){
		this.glSurfaceView = new TouchSurfaceView(this);
		panoramaView.addView(glSurfaceView);
		this.openGLRenderer.loadTextures();
		showProgressBar(false);
	}

	
	public class TouchSurfaceView extends GLSurfaceView {
		/**
		 * A horizontal drag of 100 px turns mAngleX by 50.
		 */
		private final float TOUCH_SCALE_FACTOR = .5f;
		/**
		 * Trackball positions are small relative values, so a move of 0.5 turns the angle by 18.
		 */
		private final float TRACKBALL_SCALE_FACTOR = 36.0f;
		private float mPreviousX;
		private float mPreviousY;

		public TouchSurfaceView(Context context) {
			super(context);
			AQUtility.debug("TouchSurfaceView");

			openGLRenderer = new OpenGLRenderer(getApplicationContext(), ctpanorama);
			setRenderer(openGLRenderer);
			// In this mode a frame is drawn only on requestRender, so every input handler below
			// calls it after changing an angle.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			requestRender();
		}

		@Override
		public boolean onTrackballEvent(MotionEvent e) {
			AQUtility.debug("onTrackballEvent");

			openGLRenderer.mAngleX += e.getX() * TRACKBALL_SCALE_FACTOR;
			openGLRenderer.mAngleY += e.getY() * TRACKBALL_SCALE_FACTOR;
			requestRender();

			return true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			AQUtility.debug("onTouchEvent");

			// Only ACTION_MOVE changes the angles. Down and up events just record the position
			// below, so each new drag measures from its own first touch point.
			switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// With a previous x of 200 and a current x of 260, dx is 60 and mAngleX grows by
				// 30.
				float dx = x - mPreviousX;
				float dy = y - mPreviousY;

				openGLRenderer.mAngleX += dx * TOUCH_SCALE_FACTOR;
				openGLRenderer.mAngleY += dy * TOUCH_SCALE_FACTOR;

				// vertikalen Blickwinkel auf +/-45 Grad begrenzen
				if (openGLRenderer.mAngleY > 45) {
					openGLRenderer.mAngleY = 45;
				} else if (openGLRenderer.mAngleY < -45) {
					openGLRenderer.mAngleY = -45;
				}

				requestRender();
			}

			// The position is stored for every action type, not only for moves.
			mPreviousX = x;
			mPreviousY = y;
			return true;
		}

		/**
		 * These overrides only call through. The activity calls them from its own onPause and
		 * onResume so the GL thread pauses and resumes with it.
		 */
		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
		}
	}
	
	private class LoadTextureTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog and the title-bar spinner appear before any download starts. The spinner
			// is switched off in loadSurface.
			showLoaderDialog();
			showProgressBar(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The six faces are handled one after another on the background thread; a face that
			// fails is skipped without stopping the rest.
			loadTexture(ctpanorama.getBack());
			loadTexture(ctpanorama.getLeft());
			loadTexture(ctpanorama.getFront());
			loadTexture(ctpanorama.getRight());
			loadTexture(ctpanorama.getUp());
			loadTexture(ctpanorama.getDown());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the surface is built, and loadSurface then turns the
			// spinner off.
			hideLoaderDialog();
			loadSurface();
		}
	}

	private void showProgressBar(boolean toggle) {
		setSupportProgressBarIndeterminateVisibility(toggle);
	}
	
	/**
	 * Any dialog already under the same tag is removed in the same transaction, so only one loader
	 * dialog is shown.
	 */
	private void showLoaderDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("loader_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		LoaderDialogFragment dialog = LoaderDialogFragment.newInstance();
		dialog.show(ft, "loader_dialog");
	}

	private void hideLoaderDialog() {
		LoaderDialogFragment dialog = (LoaderDialogFragment)getSupportFragmentManager().findFragmentByTag("loader_dialog");
		if (dialog != null) {
			// Allowing state loss lets the dismissal go through even when the task ends after the
			// activity's state has been saved.
			dialog.dismissAllowingStateLoss();
		}
	}

	// Laedt eine Textur herunter, skaliert sie auf 1024x1024 und legt sie im Cache ab
	private void loadTexture(String surl) {
		Bitmap bmp = null;
		Bitmap bmp_scale = null;
		// The cache file name is the MD5 of the URL, so the same URL always maps to the same file.
		String surl_md5 = CommonUtils.md5(surl);
		InputStream inputStream = null;
		File cacheDir = getApplicationContext().getCacheDir();
		File cacheFile = new File(cacheDir, surl_md5);

		// On a cache hit nothing is downloaded, and the decoded bitmap is recycled at the end of
		// the method.
		if (cacheFile.exists()) {
			inputStream = getFileFromCache(surl_md5);
			if (inputStream != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				bmp_scale = BitmapFactory.decodeStream(inputStream, null, options);
			}
		} else {
			// If opening the connection or the stream fails, inputStream stays null, nothing is
			// written, and the face is fetched again on the next call.
			try {
				URL url = new URL(surl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				inputStream = connection.getInputStream();
			} catch (MalformedURLException e) {
				AQUtility.debug("TEXTURELoader", "MalformedURLException " + e.getMessage());
			} catch (IOException e) {
				AQUtility.debug("TEXTURELoader", "IOException1 " + e.getMessage());
			}

			if (inputStream != null) {
				
				BitmapFactory.Options options = new BitmapFactory.Options();

				bmp = BitmapFactory.decodeStream(inputStream, null, options);
				if (bmp != null) {
					// The image is scaled without keeping its aspect ratio: a 2048x1024 image
					// becomes 1024x1024.
					bmp_scale = Bitmap.createScaledBitmap(bmp, 1024, 1024, true);
				}
				if (bmp_scale != null) {
					// The write result is only logged; a failed write does not stop the other
					// faces.
					if (writeFileToCache(bmp_scale, surl_md5)) {
						AQUtility.debug(surl + " geschrieben");
					} else {
						AQUtility.debug(surl + " nicht geschrieben");
					}
				}
			}
		}
		
		// Both bitmaps are recycled before returning, so the only lasting result of this method is
		// the cache file.
		if (bmp != null){
			bmp.recycle();
		}
		if (bmp_scale != null){
			bmp_scale.recycle();
		}
	}

	/**
	 * Returns null when the file cannot be opened.
	 */
	private FileInputStream getFileFromCache(String filename) {
		FileInputStream stream = null;
		File cacheDir = getApplicationContext().getCacheDir();
		File file = new File(cacheDir, filename);
		try {
			stream = new FileInputStream(file);
			AQUtility.debug("File in Cache");
		} catch (FileNotFoundException e) {
			AQUtility.debug("File NOT in Cache");
		}
		return stream;
	}

	/**
	 * Writes at JPEG quality 100. Returns true only if opening, compressing, flushing and closing
	 * all finish without an exception; otherwise it returns false.
	 */
	private boolean writeFileToCache(Bitmap pic, String filename) {
		boolean written = false;
		File cacheDir = getApplicationContext().getCacheDir();
		File file = new File(cacheDir, filename);
		try {
			FileOutputStream out = new FileOutputStream(file);
			pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			written = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return written;
	}

}
