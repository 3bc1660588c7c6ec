/*
 * Inflates the route list-item layout into this LinearLayout and exposes its name and description
 * TextViews, hiding the selection checkbox at construction.
 */
package com.solravex.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.adminconsole.R;

public class RouteInfoView extends LinearLayout {

	public TextView routeNameView = null;
	public TextView routeDescView = null;
	CheckBox selectCheckBox = null;

	public RouteInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.list_item_route_info, this);
		routeNameView = (TextView) findViewById(R.id.txtRouteName);
		routeDescView = (TextView) findViewById(R.id.txtRouteDesc);
		selectCheckBox = (CheckBox) findViewById(R.id.chkSelect);		
		// GONE takes the checkbox out of layout entirely; the field stays package-visible, so code
		// in this package can show it again.
		selectCheckBox.setVisibility(View.GONE);
	}
}
