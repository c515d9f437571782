// Stand-in for Google Maps' SupportMapFragment: a support-library Fragment whose view is a MapView
// (a plain FrameLayout) that draws no map; getMap() gives the fragment's GoogleMap, which keeps what the app
// puts on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext());
	}

	public final GoogleMap getMap() {
		return map;
	}
}
