/*
 * Reads the current wifi and mobile network state: connection states, a hashed wifi name, the
 * access point's BSSID, the mobile radio type with its generation, and the serving GSM cell. Every
 * call asks Android afresh. The one exception is getSSID, which also stores its result in
 * lastSSID; HighLevelContext compares that value against its counts.
 */
package com.sytatec.au.foundation.context;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wifi and mobile network state. The connection states are -1 unknown, 0 off, 1 on but not
 * connected, 2 connected.
 */
public class NetworkContext {

	static final String TAG = NetworkContext.class.getName();

	/**
	 * The MD5 of the SSID last read by getSSID, null when none.
	 */
	static String lastSSID = null;

	/**
	 * The radio type (e.g. "LTE") and its generation (e.g. "4G") of the mobile network.
	 */
	public static class TypeGen {
		public String type;
		public String gen;

		TypeGen(String type, String gen) {
			this.type = type;
			this.gen = gen;
		}
	}

	/**
	 * Example: no wifi service gives -1, wifi switched off gives 0, enabled but not joined gives
	 * 1, and joined gives 2.
	 */
	public static int wlanConnected(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return -1;
		}
		if (!wm.isWifiEnabled()) {
			return 0;
		}
		NetworkInfo info = getNetworkInfo(ctx, ConnectivityManager.TYPE_WIFI);
		return (info != null && info.isConnected()) ? 2 : 1;
	}

	/**
	 * A device without any mobile NetworkInfo gives -1; a mobile network that is present but
	 * unusable gives 0.
	 */
	public static int wwanConnected(Context ctx) {
		NetworkInfo info = getNetworkInfo(ctx, ConnectivityManager.TYPE_MOBILE);
		if (info == null) {
			return -1;
		}
		if (info.isConnected()) {
			return 2;
		}
		return info.isAvailable() ? 1 : 0;
	}

	/**
	 * @return the MD5 of the current wifi's SSID, null when there is none
	 */
	public static String getSSID(Context ctx) {
		WifiInfo info = getWifiInfo(ctx);
		String ssid = info == null ? null : info.getSSID();
		// UNKNOWN_SSID is the placeholder Android returns when the name is hidden from the app or
		// there is no connection, so it is treated like having no wifi.
		if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			lastSSID = null;
		} else {
			// Android wraps a UTF-8 name in double quotes, and those quotes are part of what gets
			// hashed.
			lastSSID = md5(ssid);
		}
		return lastSSID;
	}

	/**
	 * Returned as Android reports it, without the MD5 applied to the SSID.
	 */
	public static String getBSSID(Context ctx) {
		WifiInfo info = getWifiInfo(ctx);
		return info == null ? null : info.getBSSID();
	}

	public static TypeGen getNetworkData(Context ctx) {
		NetworkInfo info = getNetworkInfo(ctx, ConnectivityManager.TYPE_MOBILE);
		// null only when there is no mobile network type at all; a mobile network that is not
		// connected is still mapped.
		if (info == null) {
			return null;
		}
		String gen;
		// Subtypes not listed, including NETWORK_TYPE_UNKNOWN, give "unknown"; IWLAN counts as 4G.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				gen = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				gen = "3G";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				gen = "4G";
				break;
			case TelephonyManager.NETWORK_TYPE_NR:
				gen = "5G";
				break;
			default:
				gen = "unknown";
		}
		// type is Android's own subtype name, such as "LTE" or "HSPA".
		return new TypeGen(info.getSubtypeName(), gen);
	}

	/**
	 * @return "lac:cid" of the serving GSM cell, null when unknown
	 */
	public static String getCellLocation(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			CellLocation location = tm == null ? null : tm.getCellLocation();
			// CDMA and other cell types fall through to null; a LAC or CID the cell does not
			// report comes out as -1, for example "-1:-1".
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				return gsm.getLac() + ":" + gsm.getCid();
			}
		} catch (SecurityException e) {
			// Thrown when the location permission has not been granted.
			LogIncoming.w(TAG, "No cell location: " + e.getMessage());
		}
		return null;
	}

	private static NetworkInfo getNetworkInfo(Context ctx, int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network type the device does not have gives null, which the callers map to -1 or null.
		return cm == null ? null : cm.getNetworkInfo(type);
	}

	private static WifiInfo getWifiInfo(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}

	static String md5(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			// Each of the 16 digest bytes becomes two lowercase hex digits, with a negative byte
			// such as -1 written as "ff", giving 32 characters.
			for (byte b : digest.digest(value.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// getSSID then stores null, just as if there were no wifi.
			return null;
		}
	}
}
