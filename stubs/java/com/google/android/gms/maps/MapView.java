// Stand-in for Google Maps' MapView: the view of SupportMapFragment, a plain layout that draws no
// map (the map fragments also declare fields of this type).
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context) {
		super(context);
	}
}
