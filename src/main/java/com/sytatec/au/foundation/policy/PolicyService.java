package com.sytatec.au.foundation.policy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Service to request and store the policy
 * 
 * 
 */
public class PolicyService implements IncomingServiceInterface, EventListener {
	/**
	 * The leading slash makes getResourceAsStream resolve this from the classpath root, not
	 * relative to this package.
	 */
	public static final String DEFAULT_POLICY_FILE = "/com/sytatec/au/network/parser/policy/default_policy.json";
	/**
	 * A single name, shared by openFileInput, openFileOutput and policyFileExists, so all three
	 * refer to the same app-private file.
	 */
	public static final String POLICY_LOCATION = "policy.json";
	private static final String TAG = PolicyService.class.getSimpleName();
	/**
	 * Paths are built by string concatenation, so both slashes are needed between the cache dir
	 * and the file name.
	 */
	private static final String BRANDING_LOGO_DIRECTORY = "/Incoming-media/branding/";

	// Event service and action codes of the policy service
	public interface ServicePolicy {
		public static final int SERVICE_POLICY = 6; // The Policy Service
		public static final int POLICY_SUCCESS = 0; // A successful policy
													// update
		public static final int POLICY_ERROR = 1; // An errored policy update
	}

	private EventManager mEventManager;
	private ServiceBroker mServiceBroker;
	private Policy mPolicy;
	private Context mContext;

	public PolicyService(Context context) {
		mContext = context;
		mServiceBroker = ServiceBroker.getInstance();
	}

	/**
	 * The policy is loaded lazily on the first call and then kept. If loading fails, null is
	 * returned and the next call tries again.
	 */
	public Policy getPolicy() {
		if (mPolicy == null) {
			mPolicy = loadStoredPolicy();
			if (mPolicy != null && hasBrandingLogoChanged()) {
				fetchBrandingThumb();
			}
		}
		return mPolicy;
	}

	/**
	 * Load the stored policy file, if it exists. If no policy file is found and
	 * the default policy exists in the application module, then apply those
	 * defaults.
	 */
	private Policy loadStoredPolicy() {
		// This runs first so that on a first run the bundled default is already on disk when it is
		// read.
		initialisePolicy();
		FileInputStream is = null;
		try {
			is = mContext.openFileInput(POLICY_LOCATION);
			return (Policy) EncodingUtils.deserialize(is, Policy.class);
		} catch (Exception e) {
			LogIncoming.e(TAG, "Stored policy could not be loaded", e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Too bad
				}
			}
		}
	}

	/**
	 * If the persisted policy.json file does not exist then it will be
	 * installed by this method
	 */
	private void initialisePolicy() {
		boolean exists = policyFileExists();
		// An existing file is never overwritten here; only updatePolicy replaces it.
		if (!exists) {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.i(TAG, "No policy file stored in app; applying default policy");
			}
			try {
				String policy = getDefaultPolicy();
				persistPolicy(policy);
			} catch (IOException e) {
				LogIncoming.e(TAG, "Unable to load default policy", e);
			}
		}
	}

	/**
	 * Write the policy text to the policy file.
	 * 
	 * @param policy
	 *            the textual policy to store
	 */
	private void persistPolicy(String policy) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the previous contents, so each call stores the whole policy
			// anew. Errors are logged and not rethrown.
			fos = mContext.openFileOutput(POLICY_LOCATION, Context.MODE_PRIVATE);
			fos.write(policy.getBytes("UTF-8"));
		} catch (Exception e) {
			LogIncoming.e(TAG, "Unable to store policy");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Too bad
				}
			}
		}
	}

	/**
	 * A method to determine if the application's policy file exists. To apply a
	 * default policy to your application, save the JSON policy as the
	 * {@link #POLICY_LOCATION} file or use the {@link #DEFAULT_POLICY_FILE}
	 * constant.
	 * 
	 * @return whether the policy file stored in the application exists.
	 */
	public boolean policyFileExists() {
		File policyFile = new File(mContext.getFilesDir(), POLICY_LOCATION);
		return policyFile.exists();
	}

	/**
	 * Load the default policy file
	 * 
	 * @return the textual contents of the default policy
	 * @throws IOException
	 *             if the default policy could not be read
	 */
	private String getDefaultPolicy() throws IOException {
		InputStream is = getClass().getResourceAsStream(DEFAULT_POLICY_FILE);
		String policy = HttpRestClient.convertStreamToString(is);
		is.close();
		return policy;
	}

	@Override
	public void configure() {
		// This must run before stop(), which uses mEventManager. Only SERVICE_POLICY events are
		// delivered to this listener.
		mEventManager = (EventManager) mServiceBroker.getService("com.sytatec.au.EventManager");
		mEventManager.addEventListener(this, ServicePolicy.SERVICE_POLICY);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		mEventManager.removeEventListener(this);
	}

	/**
	 * Request that the policy be updated manually.
	 */
	public void requestPolicy() {
		IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) mServiceBroker
				.getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		String accessToken = prefs.getAccessToken();
		// Nothing is requested until a non-empty token is stored, for example after
		// clearProjectInfo has removed it.
		if (accessToken != null && !accessToken.isEmpty()) {
			PolicyRequest request = new PolicyRequest(accessToken);
			HttpRestClient httpClient = (HttpRestClient) mServiceBroker
					.getService("com.sytatec.au.network.HttpRestClient");
			httpClient.makeGetRequest(request);
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.i(TAG, "Policy requested");
			}
		}
	}

	/**
	 * @return always true, so the branding logo is fetched every time
	 */
	private boolean hasBrandingLogoChanged() {
		return true;
	}

	/**
	 * Initiate the download for the branding logo. The logo will be saved in
	 * the branding directory under the last path segment of its URL.
	 */
	private void fetchBrandingThumb() {
		// Callers assign mPolicy before calling this.
		String brandingLogoUrl = mPolicy.getBrandingLogoUrl();
		String imageFileName = getBrandingLogoFileName(brandingLogoUrl);
		if (imageFileName != null) {
			PushVideoDownloadService downloadService = (PushVideoDownloadService) mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
			String brandingDir = getBrandingDir();
			// Without an external cache dir the logo is not downloaded at all.
			if (brandingDir == null) {
				return;
			}
			File dir = new File(brandingDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A logo URL whose path is /img/logo.png saves to <external
			// cache>/Incoming-media/branding/logo.png.
			String saveFile = brandingDir + imageFileName;
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.i(TAG, "Downloading policy.branding.logo " + brandingLogoUrl + " to " + saveFile);
			}
			downloadService.downloadThumb(saveFile, brandingLogoUrl);
		}		
	}
	
	/**
	 * @param brandingLogoUrl the branding logo URL being used
	 * @return the file name, or null if not valid
	 */
	private String getBrandingLogoFileName(String brandingLogoUrl) {
		String imageFileName = null;
		// A null or empty URL, or one without a path, gives null, which means no logo. Otherwise the
		// last path segment is used as the file name.
		if (brandingLogoUrl != null && !brandingLogoUrl.isEmpty()) {
			Uri thumbUri = Uri.parse(brandingLogoUrl);
			List<String> pathSegments = thumbUri.getPathSegments();
			if (!pathSegments.isEmpty()) {
				imageFileName = pathSegments.get(pathSegments.size() - 1);
			}
		} 
		return imageFileName;
	}
	
	/**
	 * @return the branding logo, or null if it cannot be read from storage
	 */
	public Bitmap getBrandingLogo() {
		Bitmap brandingLogo = null;
		// This needs mPolicy to be set, for example by calling getPolicy first.
		String brandingLogoUrl = mPolicy.getBrandingLogoUrl();
		String imageFileName = getBrandingLogoFileName(brandingLogoUrl);
		if (imageFileName != null) {
			// This uses the same directory and name as fetchBrandingThumb, so it reads back the
			// downloaded file. It returns null while that file is absent.
			imageFileName = getBrandingDir() + imageFileName;
			File fl = new File(imageFileName);
			if (fl.exists()) {
				brandingLogo = BitmapFactory.decodeFile(imageFileName);
			} else if (LogIncoming.SHOW_DEBUG){
				LogIncoming.i(TAG, "The branding logo file " + imageFileName + " does not exist");
			}		
		} else if (LogIncoming.SHOW_DEBUG){
			LogIncoming.w(TAG, "The branding logo was not specified");
		}
		return brandingLogo;
	}

	/**
	 * @return the directory where brand logos are saved
	 */
	private String getBrandingDir() {
		File externalCacheDir = mContext.getExternalCacheDir();
		if (externalCacheDir == null) {
			LogIncoming.e(TAG, "External cache dir is null (missing WRITE_EXTERNAL_STORAGE permission?)");
			return null;
		}
		return externalCacheDir.getAbsolutePath() + BRANDING_LOGO_DIRECTORY;
	}
	
	@Override
	public void onEvent(int service, int action, Object data) {
		switch (service) {
		case ServicePolicy.SERVICE_POLICY: {
			switch (action) {
			case (ServicePolicy.POLICY_SUCCESS): {
				Policy policy = (Policy) data;
				// mPolicy is set before updatePolicy, so it holds the new policy even if that
				// method fails to serialize it.
				mPolicy = policy;
				updatePolicy(policy);
				break;
			}
			case (ServicePolicy.POLICY_ERROR): {
				LogIncoming.e(TAG, "Failed to retrieve policy");
			}
			}
		}
		}
	}

	/**
	 * Persist an updated policy.
	 * 
	 * @param policy
	 *            a policy to use
	 */
	public void updatePolicy(Policy policy) {
		try {
			// If serialization fails, nothing is written and the logo is not fetched.
			String pol = EncodingUtils.serialize(policy);
			persistPolicy(pol);	
			// persistPolicy swallows write errors, so mPolicy changes even when the file still
			// holds the old policy.
			mPolicy = policy;
			// The user's interval from the backend; null removes the stored one.
			((IncomingPreferencesSDK) mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK"))
					.setUserNotificationInterval(policy.getUserInterval());
			if (hasBrandingLogoChanged()) {
				fetchBrandingThumb();
			}
		} catch (JSONException e) {
			LogIncoming.e(TAG, "Failed to serialise policy to persist it", e);
		}
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.i(TAG, "Updated policy: " + policy);
		}
	}

	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		return null;
	}

	@Override
	public void purge() {
		// Does nothing
	}

}
