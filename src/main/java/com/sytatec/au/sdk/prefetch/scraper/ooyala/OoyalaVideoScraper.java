/*
 * Scrapes download candidates for one video by calling an authorization endpoint with a partner
 * code and the video id, then parsing the reply. scrape builds the URL through getUrl and fetches
 * the body with the inherited httpQuery. It then deserializes the body into OoyalaAuthResponse and
 * asks it for the mp4 candidates of mVideoId. The partner code comes from setPCode or, when unset,
 * from the policy service, and it is cached in mPCode.
 */
package com.sytatec.au.sdk.prefetch.scraper.ooyala;

import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;
import com.sytatec.au.sdk.prefetch.scraper.RedirectionDetectedException;
import com.sytatec.au.sdk.prefetch.scraper.VideoScraper;

import java.util.List;

public class OoyalaVideoScraper extends VideoScraper {
	private static final String TAG = OoyalaVideoScraper.class.getSimpleName();
	private static final String OOYALA_AUTHORIZATION_BASE_URL = "http://player.ooyala.com/sas/player_api/v1/authorization/embed_code/";
	private String mPCode;

	public OoyalaVideoScraper( String videoId ) {
		super( videoId, null );
	}

	public void setPCode( String pCode ) {
		this.mPCode = pCode;
	}

	@Override
	protected List<ScrapedVideoDownloadCandidate> scrape()
		throws RedirectionDetectedException {
		// Stays null when the body is null or empty or when parsing fails. An empty list instead
		// means the reply parsed but held no mp4 stream for this video.
		List<ScrapedVideoDownloadCandidate> res = null;
		String url = getUrl( mVideoId );
		String body = httpQuery( url, false );
		if ( body != null && !body.isEmpty() ) {
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.v( TAG, "body:" + body );
			}
			try {
				OoyalaAuthResponse response = (OoyalaAuthResponse) EncodingUtils.deserialize( body, OoyalaAuthResponse.class );
				List<ScrapedVideoDownloadCandidate> downloadCandidates = response.downloadCandidatesForVideo( mVideoId );
				if ( LogIncoming.SHOW_DEBUG ) {
					LogIncoming.d( TAG, mVideoId + " video download candidates: " + downloadCandidates );
				}
				res = downloadCandidates;
			} catch ( Exception e ) {
				if ( LogIncoming.SHOW_DEBUG ) {
					LogIncoming.w( TAG, "Failed to scrape " + mVideoId, e );
				}
			}
		}
		return res;
	}

	private String getUrl( String videoId ) {
		// Get the pCode from the policy
		if ( mPCode == null ) {
			PolicyService policyService = (PolicyService) ServiceBroker
				.getInstance()
				.getService( "com.sytatec.au.service.PolicyService" );
			Policy policy = policyService.getPolicy();
			mPCode = policy.getOoyalaPCode();
		}

		if ( mPCode != null ) {
			StringBuilder url = new StringBuilder( OOYALA_AUTHORIZATION_BASE_URL );
			// The query asks only for mp4 formats, the one delivery type OoyalaAuthResponse keeps.
			// For code P and id V, the path ends in P/V.
			url.append( mPCode ).append( "/" ).append( videoId ).append( "?domain=www.ooyala.com&supportedFormats=mp4" );
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.d( TAG, "Authorization URL: " + url );
			}
			return url.toString();
		} else {
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.w( TAG, "PCode is missing. Unable to scrape videos" );
			}
			return null;
		}
	}
}
