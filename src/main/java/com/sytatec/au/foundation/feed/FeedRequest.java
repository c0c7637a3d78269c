/*
 * Describes the paged dynamic-feed GET request. A limit, capped at 100, and an optional bookmark
 * become query parameters on a version 2 feed URI together with the access token, and the response
 * arrives as a JSONResponse through the SERVICE_FEED success or error action. encode and
 * updateFrom round-trip the limit and bookmark through a map.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.net.URI;
import java.util.Map;

public class FeedRequest implements  ApiRequest {

    private static  final  String LIMIT = "limit";
    public static  final  String BOOKMARK = "bookmark";
    private static final int MAX_LIMIT = 100;

    private String mAccessToken;
    private int mLimit;
    private String mBookmark;
    public static final int ERR_UNAUTHORIZED = 401;



    /**
     * Leaves the limit at 0 and the token and bookmark null; updateFrom can later fill the limit
     * and bookmark, but the token stays null.
     */
    public FeedRequest(){

    }

    FeedRequest(int limit, String accessToken, String bookmark){

        // Only the upper bound is enforced: 250 becomes 100, while 0 or negative values pass
        // through unchanged.
        if(limit > MAX_LIMIT){
            limit = MAX_LIMIT;
        }

        mLimit = limit;
        mAccessToken = accessToken;
        mBookmark = bookmark;

    }

    @Override
    public EncodedMap<String, Object> encode() {
        EncodedMap<String,Object> payload = new EncodedMap<>();

        payload.put(LIMIT, mLimit);
        payload.put(BOOKMARK, mBookmark);
        return payload;
    }

    @Override
    public void updateFrom(Map<String, Object> data) {
        // Both keys must be present with matching types: a missing limit unboxes null and throws
        // NullPointerException, and a wrong type throws ClassCastException.
        mLimit = (Integer)data.get(LIMIT);
        mBookmark = (String)data.get(BOOKMARK);
    }


    @Override
    public URI requestUri() {
        IncomingURIBuilder builder =
                new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2,mAccessToken);
        builder
                .appendFeedMethod()
                .appendAccessToken()
                .appendParameter(LIMIT, String.valueOf(mLimit))
        ;

        // A null bookmark, as on a first request with no stored more_uri, omits the parameter
        // entirely.
        if(mBookmark != null){
            builder.appendParameter(BOOKMARK, mBookmark);
        }

        return builder.build();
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
        return PushVideoFeedService.ServiceFeed.FEED_SUCCESS;
    }

    @Override
    public int getErrorAction() {
        return PushVideoFeedService.ServiceFeed.FEED_ERROR;
    }

    /**
     * Equality and hash use only the bookmark and limit, so two requests that differ only in
     * access token are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mBookmark == null) ? 0 : mBookmark.hashCode());
        result = prime * result + mLimit;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeedRequest other = (FeedRequest) obj;
        if (mBookmark == null) {
            if (other.mBookmark != null)
                return false;
        } else if (!mBookmark.equals(other.mBookmark))
            return false;
        if (mLimit != other.mLimit)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "FeedRequest [mLimit=" + mLimit
                + ", mAccessToken=" + mAccessToken
                + ", mBookmark=" + mBookmark + "]";
    }
}
