/*
 * Lists a fixed "Alle" row followed by one row per category, taking each label from Const.cat
 * keyed by the values in Const.bits; position n above 0 maps to Const.bits[n - 1], so position 1
 * uses Const.bits[0].
 */
package com.belrinex.saxonyswiss.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.Const;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class LocationCategoriesListAdapter extends BaseAdapter {

	private Context context;

	public LocationCategoriesListAdapter(Context ctx) {
		context = ctx;
	}

	@Override
	public int getCount() {
		// The extra 1 counts the "Alle" row at position 0.
		return Const.cat.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 gives "Alle" with id 0; positions past the end of Const.bits give null and id
		// -1.
		if (position == 0) {
			return "Alle";
		} else if (position < Const.bits.length + 1) {
			return Const.cat.get(Const.bits[position - 1]);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position == 0) {
			return 0;
		} else if (position < Const.bits.length + 1) {
			return Const.bits[position - 1];
		} else {
			return -1;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the hidden icon set for row 0 never carries
		// over to a category row.
		View v = LayoutInflater.from(context).inflate(R.layout.listitem_location_category, null);

		ImageView icon = (ImageView) v.findViewById(R.id.iv_dartIcon);
		TextView text = (TextView) v.findViewById(R.id.tv_category_name);

		if (position > 0) {
			icon.setImageResource(CommonUtils.getMarkerForCategorie(Const.bits[position - 1]));
			text.setText(Const.cat.get(Const.bits[position - 1]));
		} else {
			icon.setVisibility(View.INVISIBLE);
			text.setText("Alle");
		}

		return v;
	}
}
