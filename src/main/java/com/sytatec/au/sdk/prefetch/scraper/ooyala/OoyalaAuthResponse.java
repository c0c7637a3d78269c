/*
 * Holds the authorization map from a deserialized API response and turns the streams listed for
 * one video id into download candidates. updateFrom stores the map found under the
 * authorization_data key, so it must run before downloadCandidatesForVideo. That method looks up
 * the video's entry, walks its streams list and keeps only what decodeOoyalaVideoInfo accepts.
 * Streams with the mp4 delivery type become candidates, and hls or any other type is dropped.
 */
package com.sytatec.au.sdk.prefetch.scraper.ooyala;

import android.util.Base64;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Response of the Ooyala authorization API, keyed by video id, from which
 * the mp4 streams are turned into download candidates.
 */
public class OoyalaAuthResponse implements Encodable {
	private final static String TAG = OoyalaAuthResponse.class.getSimpleName();

	private final static String AUTHORIZATION_DATA = "authorization_data";
	private final static String STREAMS = "streams";
	private final static String DELIVERY_TYPE = "delivery_type";
	private final static String DATA = "data";
	private final static String VIDEO_BITRATE = "video_bitrate";
	private final static String VIDEO_WIDTH = "width";
	private final static String URL = "url";

	/**
	 * Maps each video id to that video's attributes, including its streams list; it stays null
	 * until updateFrom runs.
	 */
	private Map<String, Map<String, Object>> mAuthorizationData;

	private enum OoyalaDeliveryType {
		HLS("hls"),
		MP4("mp4");

		private String mResponseAttributeKey;

		OoyalaDeliveryType(String responseAttributeKey) {
			mResponseAttributeKey = responseAttributeKey;
		}

		public String getResponseAttributeKey() {
			return mResponseAttributeKey;
		}
	}

	/**
	 * Not Implemented
	 */
	@Override
	public EncodedMap<String, Object> encode() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		// If the authorization_data key is absent, the field becomes null.
		mAuthorizationData = (Map<String, Map<String, Object>>) data.get(AUTHORIZATION_DATA);
	}

	private Map<String, Object> authDataForVideo(String videoId) {
		return mAuthorizationData.get(videoId);
	}

	@SuppressWarnings("unchecked")
	List<ScrapedVideoDownloadCandidate> downloadCandidatesForVideo(String videoId) {
		// Returns an empty list, not null, when the id has no entry, the entry has no streams
		// list, or no stream has the mp4 delivery type.
		List<ScrapedVideoDownloadCandidate> downloadCandidates = new ArrayList<ScrapedVideoDownloadCandidate>();
		Map<String, Object> authData = authDataForVideo(videoId);
		if (authData != null) {
			List<Map<String, Object>> streams = (List<Map<String, Object>>) authData.get(STREAMS);
			if (streams != null) {
				for (Map<String, Object> stream : streams) {
					ScrapedVideoDownloadCandidate vid = decodeOoyalaVideoInfo(stream, videoId);
					if (vid != null) {
						downloadCandidates.add(vid);
					}
				}
			}
		}
		return downloadCandidates;

	}

	private ScrapedVideoDownloadCandidate decodeOoyalaVideoInfo(Map<String, Object> mediaInfo, String videoId) {
		ScrapedVideoDownloadCandidate vid = null;

		String deliveryType = (String) mediaInfo.get(DELIVERY_TYPE);
		if (OoyalaDeliveryType.MP4.getResponseAttributeKey().equals(deliveryType)) {
			// The stream URL arrives Base64-encoded under url.data; the decoded bytes are turned
			// into a String with the platform default charset.
			Map<String, String> urlInfo = (Map<String, String>) mediaInfo.get(URL);
			String url = new String(Base64.decode(urlInfo.get(DATA), android.util.Base64.DEFAULT));
			// The unboxing casts throw when the bitrate or width is missing or not an Integer, and
			// the exception propagates out of downloadCandidatesForVideo.
			int videoBitrate = (Integer) mediaInfo.get(VIDEO_BITRATE);
			int width = (Integer) mediaInfo.get(VIDEO_WIDTH);
			// The candidate id prefixes the video id with a fixed tag, so video id abc yields
			// "ooyalaabc".
			vid = new ScrapedVideoDownloadCandidate(url, "ooyala" + videoId, width, videoBitrate);
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "Found download candidate: " + vid);
			}
		}

		return vid;
	}
}
