/*
 * Builds the request that registers an app install for a project, carrying device, app, locale,
 * screen and email details. encode() flattens every field into a single map and adds sdk_version
 * only when it is set; updateFrom() reads the same keys back. requestUri() reads the current
 * access token from the preferences service obtained through ServiceBroker and builds an API v2
 * install URI. The reply is decoded as InstallResponse, and the three event methods give the
 * SessionService.ServiceInstall ids that identify this request's service and its success and error
 * outcomes.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.net.URI;
import java.util.Map;

public class InstallRequest implements ApiRequest {

	private static final String OS_VERSION = "os_version";
	private static final String APP_VERSION = "app_version";
	private static final String APP_ID = "app_id";
	private static final String EMAIL = "email";
	private static final String RESOLUTION_WIDTH = "resolution_width";
	private static final String RESOLUTION_HEIGHT = "resolution_height";
	private static final String DEVICE_LOCALE = "device_locale";
	private static final String DEVICE_BRAND = "device_brand";
	private static final String DEVICE_MODEL = "device_model";
	private static final String PROJECT_KEY = "project_key";
	private static final String SDK_VERSION_KEY = "sdk_version";
	

	private String mProjectKey;
	private String mDeviceModel;
	private String mDeviceBrand;
	private String mLocale;
	private int mResolutionHeight;
	private int mResolutionWidth;
	private String mEmail;
	private String mAppId;
	private String mAppVersion;
	private String mOsVersion;
	private String mSDKVersion;

	
	public static final int ERR_UNKNOWN_PROJECT_KEY = 401;

	
	/**
	 * The parameters take height before width; swapping the two arguments still compiles, because
	 * both are ints.
	 */
	public InstallRequest(String projectKey, String deviceModel, String deviceBrand, String locale, int resolutionHeight, int resolutionWidth, String email, String appId, String appVersion, String osVersion, String sdkVersion) {
		mProjectKey = projectKey;
		mDeviceModel = deviceModel;
		mDeviceBrand = deviceBrand;
		mLocale = locale;
		mResolutionHeight = resolutionHeight;
		mResolutionWidth = resolutionWidth;
		mEmail = email;
		mAppId = appId;
		mAppVersion = appVersion;
		mOsVersion = osVersion;
		mSDKVersion = sdkVersion;
	}
	
	/**
	 * Leaves every field unset so the instance can be filled by updateFrom().
	 */
	public InstallRequest(){
		
	}
	
	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String,Object> result = new EncodedMap<String, Object>();
		// Null string fields are still written with null values; only sdk_version is skipped when
		// null.
		result.put(PROJECT_KEY, mProjectKey);
		result.put(DEVICE_MODEL, mDeviceModel);
		result.put(DEVICE_BRAND, mDeviceBrand);
		result.put(DEVICE_LOCALE, mLocale);
		result.put(RESOLUTION_HEIGHT, mResolutionHeight);
		result.put(RESOLUTION_WIDTH, mResolutionWidth);
		result.put(EMAIL, mEmail);
		result.put(APP_ID, mAppId);
		result.put(APP_VERSION, mAppVersion);
		result.put(OS_VERSION, mOsVersion);
		// sdk_version is left out of the map when null. A missing key reads back as null in
		// updateFrom(), so the encoded form stays the same after a decode.
		if (mSDKVersion != null){
			result.put(SDK_VERSION_KEY, mSDKVersion);
		}
		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		mProjectKey = (String) data.get(PROJECT_KEY);
		mDeviceModel = (String) data.get(DEVICE_MODEL);
		mDeviceBrand = (String) data.get(DEVICE_BRAND);
		mLocale = (String) data.get(DEVICE_LOCALE);
		// Each cast unboxes the value: a missing height or width throws NullPointerException, and
		// a value that isn't an Integer throws ClassCastException.
		mResolutionHeight = (Integer) data.get(RESOLUTION_HEIGHT);
		mResolutionWidth = (Integer) data.get(RESOLUTION_WIDTH);
		mEmail = (String) data.get(EMAIL);
		mAppId = (String) data.get(APP_ID);
		mAppVersion = (String) data.get(APP_VERSION);
		mOsVersion = (String) data.get(OS_VERSION);
		mSDKVersion = (String) data.get(SDK_VERSION_KEY);
	}

	@Override
	public Class<? extends Encodable> getResponseType() {
		return InstallResponse.class;
	}

	@Override
	public URI requestUri() {
		// The token is read from preferences each time this is called, not stored in the request,
		// so the URI carries whatever token is stored at that moment.
		String token = getAccessTokenFromPrefs();
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, token);
		builder.appendInstallMethod();
		return builder.build();
	}

	private String getAccessTokenFromPrefs(){
		// The service is looked up by name and cast. If that name is not registered as an
		// IncomingPreferencesSDK, the cast or the getAccessToken() call fails.
		IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) ServiceBroker.getInstance().getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		return prefs.getAccessToken();
	}
	
	@Override
	public int getEventService() {
		// Shares the install service id with InstallUpdateRequest, which uses different success
		// and error actions.
		return SessionService.ServiceInstall.INSTALL_SERVICE_ID;
	}
	
	@Override
	public int getSuccessEventAction() {
		return SessionService.ServiceInstall.INSTALL_SUCCESS;
	}
	
	@Override
	public int getErrorAction() {
		return SessionService.ServiceInstall.INSTALL_ERROR;
	}

	@Override
	public String toString() {
		return "InstallRequest [mProjectKey=" + mProjectKey + ", mDeviceModel=" + mDeviceModel + ", mDeviceBrand=" + mDeviceBrand + ", mLocale=" + mLocale + ", mResolutionHeight=" + mResolutionHeight + ", mResolutionWidth=" + mResolutionWidth + ", mEmail=" + mEmail + ", mAppId=" + mAppId
				+ ", mAppVersion=" + mAppVersion + ", mOsVersion=" + mOsVersion + ", mSDKVersion=" + mSDKVersion + "]";
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same eleven fields as equals(), so equal requests always hash alike.
		result = prime * result + ((mAppId == null) ? 0 : mAppId.hashCode());
		result = prime * result + ((mAppVersion == null) ? 0 : mAppVersion.hashCode());
		result = prime * result + ((mDeviceBrand == null) ? 0 : mDeviceBrand.hashCode());
		result = prime * result + ((mDeviceModel == null) ? 0 : mDeviceModel.hashCode());
		result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
		result = prime * result + ((mLocale == null) ? 0 : mLocale.hashCode());
		result = prime * result + ((mOsVersion == null) ? 0 : mOsVersion.hashCode());
		result = prime * result + ((mProjectKey == null) ? 0 : mProjectKey.hashCode());
		result = prime * result + mResolutionHeight;
		result = prime * result + mResolutionWidth;
		result = prime * result + ((mSDKVersion == null) ? 0 : mSDKVersion.hashCode());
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
		InstallRequest other = (InstallRequest) obj;
		if (mAppId == null) {
			if (other.mAppId != null)
				return false;
		} else if (!mAppId.equals(other.mAppId))
			return false;
		if (mAppVersion == null) {
			if (other.mAppVersion != null)
				return false;
		} else if (!mAppVersion.equals(other.mAppVersion))
			return false;
		if (mDeviceBrand == null) {
			if (other.mDeviceBrand != null)
				return false;
		} else if (!mDeviceBrand.equals(other.mDeviceBrand))
			return false;
		if (mDeviceModel == null) {
			if (other.mDeviceModel != null)
				return false;
		} else if (!mDeviceModel.equals(other.mDeviceModel))
			return false;
		if (mEmail == null) {
			if (other.mEmail != null)
				return false;
		} else if (!mEmail.equals(other.mEmail))
			return false;
		if (mLocale == null) {
			if (other.mLocale != null)
				return false;
		} else if (!mLocale.equals(other.mLocale))
			return false;
		if (mOsVersion == null) {
			if (other.mOsVersion != null)
				return false;
		} else if (!mOsVersion.equals(other.mOsVersion))
			return false;
		if (mProjectKey == null) {
			if (other.mProjectKey != null)
				return false;
		} else if (!mProjectKey.equals(other.mProjectKey))
			return false;
		if (mResolutionHeight != other.mResolutionHeight)
			return false;
		if (mResolutionWidth != other.mResolutionWidth)
			return false;
		if (mSDKVersion == null) {
			if (other.mSDKVersion != null)
				return false;
		} else if (!mSDKVersion.equals(other.mSDKVersion))
			return false;
		return true;
	}

	
}
