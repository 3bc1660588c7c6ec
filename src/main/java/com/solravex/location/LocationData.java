/*
 * Turns one position sample into a LatLng plus speed, altitude and time, read from either a Map or
 * a JSONObject. Speed and altitude start at -1 and stay there when the source lacks them.
 */
package com.solravex.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {
	public LatLng position;
	public double speed;
	public double altitude;
	public long time;
	
	/**
	 * Keys a, o and t must hold a boxed Double, Double and Long, or the cast throws. Speed and
	 * altitude also accept a Long, so a stored 12 becomes 12.0.
	 */
	public LocationData(Map<?, ?> data) {
		this.speed = -1;
		this.altitude = -1;
		double lat = (double) data.get("a");
		double lng = (double) data.get("o");
		position = new LatLng(lat, lng);
		this.time = (long) data.get("t");
		if(data.containsKey("s")) {
			Object sobj = data.get("s");
			if(sobj instanceof Double) {
				this.speed = (double) sobj;
			} else if(sobj instanceof Long) {
				this.speed = (double) (long) sobj;
			}
		}
		if(data.containsKey("y")) {
			Object sobj = data.get("y");
			if(sobj instanceof Double) {
				this.altitude = (double) sobj;
			} else if(sobj instanceof Long) {
				this.altitude = (double) (long) sobj;
			}
		}
	}
	/**
	 * Accepts short keys (a/o, t, s, y) or long ones (lat/lng, tim, spd, acy), preferring the
	 * short key. A read failure is only logged, which leaves position null or time at 0.
	 */
	public LocationData(JSONObject data) {
		this.speed = -1;
		this.altitude = -1;
		try {
			if(data.has("a")) {
				double lat = data.getDouble("a");
				double lng = data.getDouble("o");
				position = new LatLng(lat, lng);
			} else if(data.has("lat")) {
				double lat = data.getDouble("lat");
				double lng = data.getDouble("lng");
				position = new LatLng(lat, lng);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(data.has("t")) {
			try {
				this.time = data.getLong("t");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(data.has("tim")) {
			try {
				this.time = data.getLong("tim");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(data.has("s")) {
			try {
				this.speed = data.getDouble("s");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(data.has("spd")) {
			try {
				this.speed = data.getDouble("spd");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(data.has("y")) {
			try {
				this.altitude = data.getDouble("y");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(data.has("acy")) {
			try {
				this.altitude = data.getDouble("acy");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
