/*
 * Wraps an access token and already-serialized sensation data as an ApiRequest that uploads to the
 * sensation method of API version 2. encode builds the request body with the data under sensor and
 * the token under access_token. The remaining methods tell the HTTP client the response type to
 * decode into and which service, success and failure event codes to report.
 */
package com.sytatec.au.sdk.analytics.sensation;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.encodable.RawString;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.net.URI;
import java.util.Map;

class SensationApiRequest implements ApiRequest
{

    private static final String SENSOR_KEY = "sensor";
    private static final String ACCESS_TOKEN_KEY = "access_token";

    private String mAccessToken;
    private RawString mSensationData;

    SensationApiRequest(String accessToken, RawString sensationData)
    {
	mAccessToken = accessToken;
	mSensationData = sensationData;
    }

    @Override
    public EncodedMap<String, Object> encode()
    {
	EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
	payload.put(SENSOR_KEY, mSensationData);
	payload.put(ACCESS_TOKEN_KEY, mAccessToken);
	return payload;
    }

    @Override
    public void updateFrom(Map<String, Object> data)
    {
	// Only outgoing encoding is supported, so any call here throws.
	throw new RuntimeException("De-serialization of sensation request is unsupported");
    }

    @Override
    public URI requestUri()
    {
	// The token goes both to the URI builder and into the encoded payload.
	IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, mAccessToken).appendSensationMethod();
	return builder.build();
    }

    @Override
    public Class<? extends Encodable> getResponseType()
    {
	return JSONResponse.class;
    }

    @Override
    public int getEventService()
    {
	return HttpRestClient.ServiceSensation.SERVICE_SENSATION;
    }

    @Override
    public int getSuccessEventAction()
    {
	return HttpRestClient.ServiceSensation.SENSATION_UPLOAD_SUCCESS;
    }

    @Override
    public int getErrorAction()
    {
	return HttpRestClient.ServiceSensation.SENSATION_UPLOAD_FAILED;
    }
}
