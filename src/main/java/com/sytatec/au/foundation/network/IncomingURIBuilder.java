/*
 * Builds request URIs for the service API, starting from a domain read from the preferences
 * service. The constructor gets that domain through ServiceBroker and loads it into an
 * AndroidUriBuilderWrapper. Each append method adds a path segment or query parameter to that one
 * wrapper and returns this, so calls can be chained. build() then produces the URI. Path segments
 * are added in call order.
 */
package com.sytatec.au.foundation.network;

import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.net.URI;
import java.net.URISyntaxException;

public class IncomingURIBuilder {
    /**
     * Version strings become the first path segment after the domain, added by appendApiVersion.
     */
    private static final String V1 = "1";
    private static final String V2 = "2";

    public enum ApiVersion {
        API_VERSION_1(V1),
        API_VERSION_2(V2);

        private final String mVersion;

        public String getVersionPath() {
            return mVersion;
        }

        ApiVersion(String version) {
            mVersion = version;
        }
    }

    /**
     * Holds the URI under construction for the whole chain. It is assigned inside the
     * constructor's try block, so it is not final.
     */
    private UriBuilderWrapper mBuilder;
    private final ApiVersion mApiVersion;
    private final String mAccessToken;

    public IncomingURIBuilder(ApiVersion apiVersion, String accessToken) {
        mApiVersion = apiVersion;
        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        // With no broker there is no preferences service to read the domain from, so construction
        // fails with NullPointerException.
        if (serviceBroker != null) {
            UriBuilderWrapper uriBuilderWrapper = new AndroidUriBuilderWrapper();
            try {
                final IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) ServiceBroker.getInstance().getService("com.sytatec.au.preference.IncomingPreferencesSDK");
                // The preferences domain is the base URI; every later segment and parameter is
                // added to it.
                mBuilder = uriBuilderWrapper.setInitialUri(prefs.getDomain());

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            mAccessToken = accessToken;
        } else {
            throw new NullPointerException("null broker");
        }
    }

    public IncomingURIBuilder appendAccessToken() {
        // A null or empty token adds no access_token parameter, so the same chain also builds
        // unauthenticated requests.
        if (mAccessToken != null && !mAccessToken.isEmpty()) {
            mBuilder.setParameter("access_token", mAccessToken);
        }
        return this;
    }


    public IncomingURIBuilder appendSimulation(String simulation) {
        mBuilder.setParameter("simulate", simulation);
        return this;
    }

    public IncomingURIBuilder appendParameter(String name, String value) {
        mBuilder.setParameter(name, value);
        return this;
    }

    public IncomingURIBuilder appendTimeStamp() {
        // Seconds since the epoch: 1700000000123 ms divided by 1000 gives "1700000000", because
        // long division drops the remainder.
        mBuilder.setParameter("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return this;
    }

    public IncomingURIBuilder appendAppName(String appName) {
        mBuilder.setParameter("app", appName);
        return this;
    }

    public IncomingURIBuilder appendExtra(String extras) {
        mBuilder.setParameter("extra", extras);
        return this;
    }

    public IncomingURIBuilder appendSocialNetworkSourceId(String source_id) {
        // Adds the id as a path segment, not a parameter, so it lands after any segments appended
        // before it.
        mBuilder.appendPath(source_id);
        return this;
    }


    /**
     * Returns null after printing the stack trace when the wrapper throws URISyntaxException.
     */
    public URI build() {
        try {
            return mBuilder.build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the version and then "nd": with API_VERSION_1 the new segments are "1" then "nd".
     */
    public IncomingURIBuilder appendNetworkDiscoveryApiMethod() {
        appendApiVersion();
        mBuilder.appendPath("nd");
        return this;
    }

    public IncomingURIBuilder appendCreateSessionApiMethod() {
        appendApiVersion();
        mBuilder.appendPath("session");
        return this;
    }

    public IncomingURIBuilder appendGetUserApiMethod() {
        appendApiMethod("user");
        return this;
    }

    public IncomingURIBuilder appendIdentityApiMethod() {
        appendApiMethod("identity");
        return this;
    }

    public IncomingURIBuilder appendInstallMethod() {
        appendApiMethod("install");
        return this;
    }


    public IncomingURIBuilder appendSubscriptionMethod() {
        appendApiMethod("subscription");
        return this;
    }

    public IncomingURIBuilder appendSessionMethod() {
        appendApiMethod("session");
        return this;
    }

    public IncomingURIBuilder appendPolicyMethod() {
        appendApiMethod("policy");
        return this;
    }

    public IncomingURIBuilder appendSensationMethod() {
        appendApiMethod("sensation");
        return this;
    }


    public IncomingURIBuilder appendNotificationMethod() {
        appendApiMethod("notification");
        return this;
    }

    public IncomingURIBuilder appendFeedMethod() {
        appendApiMethod("feed");
        return this;
    }


    public IncomingURIBuilder appendDeleteSessionApiMethod() {
        // Delegates to the create-session append, so both methods produce the same
        // version-then-"session" segments.
        appendCreateSessionApiMethod();
        return this;
    }

    private IncomingURIBuilder appendApiVersion() {
        mBuilder.appendPath(mApiVersion.getVersionPath());
        return this;
    }

    /**
     * Shared by the named method appends: with API_VERSION_2, appendApiMethod("user") adds "2"
     * then "user".
     */
    private IncomingURIBuilder appendApiMethod(String apiMethod) {
        appendApiVersion();
        mBuilder.appendPath(apiMethod);
        return this;
    }


}
