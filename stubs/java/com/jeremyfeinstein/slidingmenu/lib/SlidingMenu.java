// Stand-in for the SlidingMenu library's SlidingMenu: a layout holding the content and, above it,
// the behind (menu) view. showMenu() shows the menu over the content, showContent() hides it again.
// There is no sliding animation and no swipe: the menu opens only through showMenu()/toggle(), so
// setTouchModeAbove changes nothing.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private final FrameLayout content;
	private final FrameLayout behind;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		behind = new FrameLayout(context);
		// The menu covers the content with the window's background and takes the touches on it.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		behind.setBackground(a.getDrawable(0));
		a.recycle();
		behind.setClickable(true);
		behind.setVisibility(GONE);
		addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(behind, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void showMenu() {
		behind.setVisibility(VISIBLE);
	}

	public void showContent() {
		behind.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	public void setTouchModeAbove(int touchMode) {
	}
}
