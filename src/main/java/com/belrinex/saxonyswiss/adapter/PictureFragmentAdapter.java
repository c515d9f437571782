/*
 * Pages through pictures, building one PicturePagerFragment per position when the pager asks for
 * it. setItems swaps in the caller's list by reference and calls notifyDataSetChanged; a null list
 * gives zero pages.
 */
package com.belrinex.saxonyswiss.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belrinex.saxonyswiss.fragment.PicturePagerFragment;
import com.belrinex.saxonyswiss.model.CTPicture;

import java.util.ArrayList;

public class PictureFragmentAdapter extends FragmentPagerAdapter {

	private ArrayList<CTPicture> pictures;

	public PictureFragmentAdapter(FragmentManager fm, ArrayList<CTPicture> ctpictures) {
		super(fm);

		pictures = ctpictures;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter keeps the fragment built here in the fragment manager and reuses it
		// for this position.
		return PicturePagerFragment.newInstance(pictures.get(position));
	}

	@Override
	public int getCount() {
		return pictures != null ? pictures.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	public void setItems(ArrayList<CTPicture> pics) {
		pictures = pics;

		notifyDataSetChanged();
	}
}
