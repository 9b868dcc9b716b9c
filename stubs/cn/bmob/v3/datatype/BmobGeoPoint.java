/*
 * Measures haversine distance on a sphere of radius 6371.0088 km.
 */
package cn.bmob.v3.datatype;

import java.io.Serializable;

/**
 * Stand-in for the SDK's point on the earth, given longitude first.
 */
public class BmobGeoPoint implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final double EARTH_RADIUS_KM = 6371.0088;

	private final double longitude;
	private final double latitude;

	public BmobGeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/** Great-circle distance by the haversine formula. */
	public double distanceInKilometersTo(BmobGeoPoint point) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(point.latitude);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(point.longitude - longitude) / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}

}
