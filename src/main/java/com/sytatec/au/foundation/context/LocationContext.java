/*
 * Tracks a rough device position from the network provider and shares it process-wide as a
 * six-character geohash. start seeds the static lastLocation from the last known fix and registers
 * a single listener instance; after that, onLocationChanged keeps replacing the stored position.
 * getCurrentGeoHash encodes whatever was stored last.
 */
package com.sytatec.au.foundation.context;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * Keeps the last coarse (network) location and hands it out as a geohash.
 */
public class LocationContext implements LocationListener {

	static final String TAG = LocationContext.class.getName();

	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	private static final int PRECISION = 6;

	static LocationContext listener = null;
	static Location lastLocation = null;

	/**
	 * Reads the last known coarse location; the updates are asked for only once per process.
	 */
	public static void start(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		try {
			Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (last != null) {
				lastLocation = last;
			}
			if (listener == null) {
				listener = new LocationContext();
				// Updates are asked for on the main thread, no more often than every 15 minutes
				// and 500 metres.
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15 * 60 * 1000L, 500f, listener, Looper.getMainLooper());
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// SecurityException means the location permission is missing; IllegalArgumentException
			// means the device has no network provider.
			LogIncoming.w(TAG, "No coarse location: " + e.getMessage());
		}
	}

	/**
	 * @return the geohash of the last coarse location, null when none is known
	 */
	public static String getCurrentGeoHash() {
		// Read once into a local, so the null check and the encoding use the same object even if
		// an update lands in between.
		Location location = lastLocation;
		if (location == null) {
			return null;
		}
		return geoHash(location.getLatitude(), location.getLongitude(), PRECISION);
	}

	/**
	 * Bits alternate starting with longitude, each one halving the current range, and every five
	 * bits pick one BASE32 character, so precision 6 takes 30 bits. Example at (0, 0): lon 0 >= 0
	 * gives 1, lat 0 >= 0 gives 1, then lon 0 < 90, lat 0 < 45 and lon 0 < 45 give 0, 0, 0. Bits
	 * 11000 are 24, character 's', and every later bit is 0, giving "s00000".
	 */
	static String geoHash(double latitude, double longitude, int precision) {
		double[] lat = { -90.0, 90.0 };
		double[] lon = { -180.0, 180.0 };
		StringBuilder hash = new StringBuilder();
		boolean evenBit = true;
		int bit = 0;
		int ch = 0;
		while (hash.length() < precision) {
			double[] range = evenBit ? lon : lat;
			double value = evenBit ? longitude : latitude;
			double mid = (range[0] + range[1]) / 2;
			ch <<= 1;
			// A value exactly on a midpoint goes to the upper half.
			if (value >= mid) {
				ch |= 1;
				range[0] = mid;
			} else {
				range[1] = mid;
			}
			evenBit = !evenBit;
			if (++bit == 5) {
				hash.append(BASE32.charAt(ch));
				bit = 0;
				ch = 0;
			}
		}
		return hash.toString();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
