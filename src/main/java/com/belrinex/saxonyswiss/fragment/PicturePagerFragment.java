/*
 * Shows one CTPicture as a page, with a progress view visible until the image has loaded.
 * newInstance puts the picture into the arguments, and onCreateView reads it back, inflates the
 * image layout and starts loading the picture's image.
 */
package com.belrinex.saxonyswiss.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTPicture;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class PicturePagerFragment extends SherlockFragment {

    public static String FragmentTag = "PicturePagerFragment";

    // Factory method for this fragment class. Constructs a new fragment for
	// the given picture.
	public static PicturePagerFragment newInstance(CTPicture image) {

		PicturePagerFragment fragment = new PicturePagerFragment();
		Bundle args = new Bundle();
		args.putParcelable("picture", image);
		args.putString("FragmentTag", FragmentTag);
		fragment.setArguments(args);

		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The arguments survive fragment recreation, so the picture is read from them rather than
		// from a field.
		CTPicture image = getArguments().getParcelable("picture");

		View view = inflater.inflate(R.layout.fragment_image, null);

		AQuery aq = new AQuery(getSherlockActivity(), view);
		// The two true flags turn on AQuery's memory and file caching, so a page that is shown
		// again can reuse the loaded bitmap.
		aq.id(R.id.image).progress(R.id.progress)
				.image(image.getImage(), true, true);

		CommonUtils.hitAnalytics(
				(MyApplication) getSherlockActivity().getApplication(),
				FragmentTag);
		
		return view;
	}
}
