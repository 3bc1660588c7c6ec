/*
 * Distance and bearing between coordinates through android.location.Location, plus a great-circle
 * destination point computed with spherical trigonometry.
 */
package com.solravex.util.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {

	/**
	 * Returns metres as a float; the provider names passed to Location are only labels.
	 */
	public static float distanceBetween(double lat1, double lon1, double lat2,
			double lon2) {
		Location l1 = new Location("A");
		l1.setLatitude(lat1);
		l1.setLongitude(lon1);
		Location l2 = new Location("B");
		l2.setLatitude(lat2);
		l2.setLongitude(lon2);
		return l1.distanceTo(l2);
	}

	public static float distanceBetween(LatLng origin, LatLng destination) {
		Location l1 = new Location("A");
		l1.setLatitude(origin.latitude);
		l1.setLongitude(origin.longitude);
		Location l2 = new Location("B");
		l2.setLatitude(destination.latitude);
		l2.setLongitude(destination.longitude);
		return l1.distanceTo(l2);
	}

	/**
	 * Bearing is in degrees clockwise from north and distance in metres. Example: 10 km gives an
	 * angular distance of 10000 / 6371008 ≈ 0.00157 rad.
	 */
	public static LatLng destinationPoint(LatLng center, double bearing,
			double distance) {
		// mean Earth radius in metres
		double R = 6.371008E06;
		final double dDist = (distance / R); // Angular distance in radians on a
												// great circle
		final double dBear = Math.toRadians(bearing); // bearring converted to
														// radians

		final double dCurrLat = Math.toRadians(center.latitude);
		final double dCurrLon = Math.toRadians(center.longitude);

		// New latitude from the current latitude, angular distance and bearing, by the spherical
		// destination formula.
		final double dNewLat = Math.asin(Math.sin(dCurrLat) * Math.cos(dDist)
				+ Math.cos(dCurrLat) * Math.sin(dDist) * Math.cos(dBear));
		// longitude normalised to the range -PI..+PI
		final double dNewLon = (dCurrLon
				+ Math.atan2(
						Math.sin(dBear) * Math.sin(dDist) * Math.cos(dCurrLat),
						Math.cos(dDist) - Math.sin(dCurrLat) * Math.sin(dNewLat))
				+ 3 * Math.PI) % (2 * Math.PI) - Math.PI;

		// Longitude is already wrapped: for example, 3.5 rad becomes (3.5 + 3π) mod 2π − π ≈ −2.78
		// rad, the same meridian. Both values are converted back to degrees.
		return new LatLng(Math.toDegrees(dNewLat), Math.toDegrees(dNewLon));
	}

	/**
	 * Initial bearing in degrees east of true north, as returned by Location.bearingTo.
	 */
	public static float bearingBetween(LatLng origin, LatLng dest) {
		Location l1 = new Location("A");
		l1.setLatitude(origin.latitude);
		l1.setLongitude(origin.longitude);
		Location l2 = new Location("B");
		l2.setLatitude(dest.latitude);
		l2.setLongitude(dest.longitude);

		return l1.bearingTo(l2);
	}

}
