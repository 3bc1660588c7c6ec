/*
 * Fills a list with one RouteInfoView per route in a JSON array, showing each route's name and
 * description with the current highlight text marked. setRoutes and setHighlight only store
 * values; getCount and getView read them the next time the list asks.
 */
package com.solravex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solravex.customviews.RouteInfoView;
import com.solravex.text.TextHighlighter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteAdapter extends BaseAdapter {

    private Context context;

    public RouteAdapter(Context context) {
        this.context = context;
    }

    private JSONArray routes;

    private String highlight;

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setRoutes(JSONArray routes) {
        this.routes = routes;
    }

    @Override
    public int getCount() {
        // A null array gives zero rows, so getView is only asked for positions below
        // routes.length().
        return (routes == null) ? 0 : routes.length();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteInfoView routeInfoView = new RouteInfoView(context, null);
        // A missing key stops filling at that point. Without "route" both texts stay as created;
        // without "desc" only the name is set. The view is returned either way.
        try {
            JSONObject joRoute = routes.getJSONObject(position);
            // fails the item early when the route has no id
            joRoute.getString("id");
            String name = joRoute.getString("route");
            TextHighlighter.setHighlightedText(routeInfoView.routeNameView, " " + name, highlight);
            String desc = joRoute.getString("desc");
            TextHighlighter.setHighlightedText(routeInfoView.routeDescView, " " + desc, highlight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return routeInfoView;
    }
}
