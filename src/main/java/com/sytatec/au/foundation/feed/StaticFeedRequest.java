/*
 * Wraps one complete static feed URL as a GET request. Its JSON response comes back as a
 * SERVICE_FEED event with the static success or failure action, which PushVideoFeedService handles
 * by recording next_static_url and parsing the body as a static feed, or by falling back to the
 * dynamic feed. It carries no payload and cannot be rebuilt from a map.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;

import java.net.URI;
import java.util.Map;

public class StaticFeedRequest implements  ApiRequest {

    private final String mStaticFeedUrl;

    public StaticFeedRequest(String staticFeedUrl) {
        this.mStaticFeedUrl = staticFeedUrl;
    }

    @Override
    public EncodedMap<String, Object> encode() {
        // There is no payload: the URL alone identifies the request.
        return null;
    }

    @Override
    public void updateFrom(Map<String, Object> data) {
        throw new RuntimeException("De-serialization is not supported");
    }


    @Override
    public URI requestUri() {
        // URI.create throws IllegalArgumentException if the stored string is not a valid URI, and
        // NullPointerException if it is null.
        return URI.create(mStaticFeedUrl);
    }

    @Override
    public Class<? extends Encodable> getResponseType() {
        return JSONResponse.class;
    }

    @Override
    public int getEventService() {
        return PushVideoFeedService.ServiceFeed.SERVICE_FEED;
    }

    @Override
    public int getSuccessEventAction() {
        return PushVideoFeedService.ServiceFeed.STATIC_FEED_SUCCESS;
    }

    @Override
    public int getErrorAction() {
        return PushVideoFeedService.ServiceFeed.STATIC_FEED_FAILURE;
    }

    @Override
    public String toString() {
        return "StaticFeedRequest [mStaticFeedUrl=" + mStaticFeedUrl + "]";
    }

}
