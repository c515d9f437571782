package com.belrinex.saxonyswiss.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.fragment.MenuFragment;

/**
 * Base of the main screen: title, the navigation menu in the sliding menu's behind view, the
 * indeterminate progress in the action bar, and the home button that toggles the menu.
 */
public class BaseActivity extends SlidingFragmentActivity {

	private int	mTitleRes;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setTitle(mTitleRes);

		// the navigation menu behind the content
		setBehindContentView(R.layout.menu_frame);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, MenuFragment.newInstance()).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
