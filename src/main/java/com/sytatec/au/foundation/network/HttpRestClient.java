/*
 * Sends the app's REST calls over a shared Apache HttpClient and reports each outcome through the
 * EventManager fetched from ServiceBroker. The asynchronous entry points queue work on two fixed
 * pools, one for writes and one for reads. Each job builds a request and runs it through
 * makeRequest. It then turns the body into a String or a deserialized Encodable, according to the
 * request's response type, and posts the request's success or error action. The static helpers
 * post and httpQuery use their own short-lived clients. The User-Agent carries a real version name
 * only after init has supplied a Context.
 */
package com.sytatec.au.foundation.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.scraper.RedirectionDetectedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

public class HttpRestClient implements IncomingServiceInterface {

	public static final String TAG = HttpRestClient.class.getSimpleName();
	/**
	 * Shared by the threads of both pools, which is why the constructor gives it a thread-safe
	 * connection manager.
	 */
	private AbstractHttpClient mHttpClient;
	/**
	 * Both timeouts are in milliseconds: 60 * 1000 allows one minute to connect and one minute of
	 * silence while reading.
	 */
	private static final int cTimeoutConnection = 60 * 1000;
	private static final int cTimeoutSocket = 60 * 1000;
	private static final int cHttpPort = 80;
	private static final int cHttpsPort = 443;
	private static final String cHttp = "http";
	private static final String cHttps = "https";

	/**
	 * Set by init and read only for the User-Agent version name; it stays null until init is
	 * called.
	 */
	private static Context sContext;

	/**
	 * Each nested interface groups an event service id with result codes numbered from 0 within
	 * that group.
	 */
	public interface ServiceDownload {
		public static final int SERVICE_DOWNLOAD = 3;

		public static final int DOWNLOAD_SUCCESS = 0;
		public static final int DOWNLOAD_FAILED = 1;
		public static final int VIDEO_DELETED = 2;
	}

	public interface ServiceSensation {
		public static final int SERVICE_SENSATION = 8;

		public static final int SENSATION_UPLOAD_SUCCESS = 0;
		public static final int SENSATION_RECORDED = 1;
		public static final int SENSATION_UPLOAD_FAILED = 2;

	}

	public interface ServiceNotification {
		public static final int SERVICE_NOTIFICATION = 5;

		public static final int NOTIFICATION_SUCCESS = 0;
		public static final int NOTIFICATION_ERROR = 1;

	}

	public interface ServicePostNotification {
		public static final int SERVICE_POST_NOTIFICATION = 7;

		public static final int POST_NOTIFICATION_VIDEO = 0;
		public static final int POST_NOTIFICATION_ACCEPT = 1;
		public static final int POST_NOTIFICATION_CLEARED = 2;
	}
	
	/**
	 * Reassigned from ServiceBroker on every doEntityEnclosingRequest call, not once at
	 * construction.
	 */
	private EventManager mEventManager;

	/**
	 * POST and PUT share the first pool and GET uses the second; each pool has two threads, so a
	 * third request of one kind waits in the queue.
	 */
	private ExecutorService mPostConnectionThreadPool;
	private ExecutorService mGetConnectionThreadPool;

	public HttpRestClient() {
		// Sets the ConnectionManager
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets are registered on port 80 and TLS sockets on port 443.
		schemeRegistry.register(new Scheme(cHttp, PlainSocketFactory
				.getSocketFactory(), cHttpPort));
		schemeRegistry.register(new Scheme(cHttps, SSLSocketFactory
				.getSocketFactory(), cHttpsPort));

		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, cTimeoutConnection);
		HttpConnectionParams.setSoTimeout(params, cTimeoutSocket);
		// The thread-safe manager lets the pooled threads use the one client at the same time.
		final ClientConnectionManager connMgr = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		mHttpClient = new DefaultHttpClient(connMgr, params);
		// No connection is kept alive between requests, so each request opens a fresh one.
		mHttpClient.setReuseStrategy(new NoConnectionReuseStrategy());
		
		mPostConnectionThreadPool = Executors.newFixedThreadPool(2);
		mGetConnectionThreadPool = Executors.newFixedThreadPool(2);
	}
	
	public void makePostRequest(final ApiRequest request) {
		mPostConnectionThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Failures other than HTTP status errors are only logged here, so listeners
					// get no event for network or parse errors; doEntityEnclosingRequest turns
					// status errors into error events itself.
					doEntityEnclosingRequest(request, "POST");	
				} catch (Exception e) {
					LogIncoming.e(
							TAG,
							"HTTP request " + request.requestUri()
									+ " failed: " + e.getMessage(), e);
				}				
			}
		});			
	}

	public void makePutRequest(final ApiRequest request) {
		mPostConnectionThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Handled the same way as the POST path, on the same two-thread pool.
					doEntityEnclosingRequest(request, "PUT");	
				} catch (Exception e) {
					LogIncoming.e(
							TAG,
							"HTTP request " + request.requestUri()
									+ " failed: " + e.getMessage(), e);
				}				
			}
		});			
	}
	

	public Object doEntityEnclosingRequest(ApiRequest request, String httpMethod) throws URISyntaxException,
			ClientProtocolException, IOException, InstantiationException,
			IllegalAccessException, JSONException {
		// Looked up by name on each call and kept in the field, so the error branch below can post
		// with it.
		mEventManager = (EventManager)ServiceBroker.getInstance().getService("com.sytatec.au.EventManager");
		
		// get the event service from the request
		int responseEventService = request.getEventService();
		
		try {
			// The request is encoded and serialized before the URI is checked, so an encoding
			// error surfaces even when the URI is missing.
			final EncodedMap<String, Object> payload = request.encode(); 
			
			final String value = EncodingUtils.serialize(payload);

			final URI requestUri = request.requestUri();
			if (requestUri == null) {
				throw new IllegalArgumentException("Request URI must be set");
			}

			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.d(TAG, "Request URI: " + requestUri);
		
			// Calls the private overload, which builds the POST or PUT with a JSON body; a non-200
			// status arrives here as HttpResponseException.
			InputStream result = makePostRequest(requestUri, value, httpMethod);
			Object responsePayload = null;			
			Class<? extends Encodable> responseType = request.getResponseType();
			
			// if the response expect is String then parse it like that
			if (JSONResponse.class.equals(responseType)) {
				// convertStreamToString closes the stream once it has been read.
				responsePayload = convertStreamToString(result);
			} else {
				responsePayload = EncodingUtils.deserialize(result, responseType);
			}
			
			// The event service was read from the request before the try, so success and error
			// events go to the same service.
			mEventManager.postEvent(responseEventService, request.getSuccessEventAction(), responsePayload);		
			
			return responsePayload;
						
		} catch (HttpResponseException e) {
			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.w(TAG, "http response error " + e.getStatusCode()
						+ "  " + e.getMessage());
			
			// Carries the HTTP status and the body text that makeRequest gathered, for example 404
			// with the server's error page.
			ErrorResponse payload = new ErrorResponse(e.getStatusCode(), e.getMessage());
			mEventManager.postEvent(responseEventService, request.getErrorAction(), payload);
			
			// Null tells synchronous callers that a status error occurred; other exceptions
			// propagate instead.
			return null;
		}
	}

	/**
	 * Adds the headers, executes the request and returns the open body stream, which the caller
	 * must close.
	 */
	private InputStream makeRequest(Header[] headers,
			HttpRequestBase httpRequest) throws IOException,
			ClientProtocolException, HttpResponseException {

		for (Header header : headers) {
			httpRequest.addHeader(header);
		}				

		final HttpResponse response = mHttpClient.execute(httpRequest);

		final int statuscode = response.getStatusLine().getStatusCode();
		// Only exactly 200 counts as success: a 201 or 204 also throws HttpResponseException, with
		// an empty message when there is no body.
		if (statuscode != HttpStatus.SC_OK) {
			// A bodiless status such as 204 or 304 has no entity.
			InputStream instream = response.getEntity() == null ? null : response.getEntity().getContent();
			StringBuilder msg = new StringBuilder();
			if (instream != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(instream));
				String line;
				// Lines are joined without separators, so a body made of the lines "a" and "b"
				// becomes "ab".
				while ((line = reader.readLine()) != null) {
					msg.append(line);
				}
				LogIncoming.w(TAG, "Error response message: "
						+ msg.toString());
			}
			throw new HttpResponseException(statuscode, msg.toString());
		} else {
			InputStream instream = response.getEntity().getContent();
			Header contentEncoding = response
					.getFirstHeader("Content-Encoding");
			// Only a gzip Content-Encoding is unwrapped; any other encoding is returned as
			// received.
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			return instream;
		}
	}
	
	/**
	 * Failures other than HTTP status errors, such as a network or parse error, are printed and
	 * post an ErrorResponse with status -1 and the request's error action.
	 */
	public void makeGetRequest(final ApiRequest request) {
		
		mGetConnectionThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					makeGetRequestSync(request);
				} catch (Exception e) {
					e.printStackTrace();
					((EventManager) ServiceBroker.getInstance().getService("com.sytatec.au.EventManager"))
							.postEvent(request.getEventService(), request.getErrorAction(), new ErrorResponse(-1, e.getMessage()));
				}				
			}
		});	
	}

	/**
	 * Status errors post an ErrorResponse with the request's own event service and error action.
	 */
	private void makeGetRequestSync(ApiRequest request) throws IOException,
			ClientProtocolException, InstantiationException,
			IllegalAccessException {
		// Looked up once per call, before the try, so both the success branch and the error branch
		// can use it.
		final EventManager eventManager = (EventManager) ServiceBroker.getInstance().getService("com.sytatec.au.EventManager");
		InputStream response = null;

		try {			
			// Asks for a gzip reply, which makeRequest unwraps. With version name 1.2 the agent
			// reads "Incoming Android Client 1.2 gzip".
			final Header[] headers = {
					new BasicHeader("Accept-Encoding", "gzip"),
					new BasicHeader("User-Agent",
							getUserAgentIncomingApplication() + " gzip") };
			final HttpGet get = new HttpGet(request.requestUri());

			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.i(TAG, "Request: " + get);			
			
			response = makeRequest(headers, get);		
			Object responsePayload = null;			
			Class<? extends Encodable> responseType = request.getResponseType();
			
			// if the response expect is String then parse it like that
			if (JSONResponse.class.equals(responseType)) {
				responsePayload = convertStreamToString(response);
			} else {
				responsePayload = EncodingUtils.deserialize(response, responseType);
			}
			
			if (LogIncoming.SHOW_DEBUG)
				LogIncoming.d(TAG, "Response: " + responsePayload);			
			
			// The payload is fully built before finally closes the stream.
			eventManager.postEvent(request.getEventService(), request.getSuccessEventAction(), responsePayload);

		} catch (HttpResponseException e) {

			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.w(TAG, "http response error " + e.getStatusCode()
						+ "  " + e.getMessage(), e);
			}

			final ErrorResponse errResponse = new ErrorResponse(
					e.getStatusCode(), e.getMessage());

			eventManager.postEvent(request.getEventService(), request.getErrorAction(), errResponse);

		} finally {
			// Closes the stream even when deserialization throws; a failure while closing is
			// ignored so it cannot replace the real outcome.
			if (response != null) {
				try {
					response.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	private InputStream makePostRequest(final URI request, final String payload,
			final String httpMethod) throws ClientProtocolException,
			IOException {
		// A null payload is rejected before any connection is made; an empty string is allowed and
		// sent as an empty body.
		if (payload == null) {
			throw new IllegalArgumentException(
					"Request payload must not be null");
		}

		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "Make " + httpMethod + " request '" + payload
					+ "' " + request);
		}

		final HttpEntityEnclosingRequestBase httpRequest;
		// Only POST and PUT are accepted, and the match is case-sensitive, so "post" throws.
		if ("POST".equals(httpMethod)) {
			httpRequest = new HttpPost(request);
		} else if ("PUT".equals(httpMethod)) {
			httpRequest = new HttpPut(request);
		} else {
			throw new IllegalArgumentException("Unsupported HTTP method: "
					+ httpMethod);
		}

		final BasicHeader basicHeader = new BasicHeader("Content-Type",
				"application/json");
		final Header[] headers = { basicHeader };
		// The body is encoded as UTF-8, and the same Content-Type header is set on the entity and
		// passed to makeRequest.
		final StringEntity entity = new StringEntity(payload, "UTF-8");
		entity.setContentType(basicHeader);
		httpRequest.setEntity(entity);

		return makeRequest(headers, httpRequest);

	}

	public static void init(final Context context) {
		sContext = context;
	}

	private static String getUserAgentIncomingApplication() {
		// Fallback used when init has not run or the package lookup fails.
		String currentApplicationVersionNameInstalled = "test";
		if (sContext != null) {
			try {
				String packageName = sContext
						.getPackageName();
				PackageInfo pInfo = sContext
						.getPackageManager().getPackageInfo(
								packageName,
								PackageManager.GET_META_DATA);
				currentApplicationVersionNameInstalled = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LogIncoming.w(TAG, "", e);
			}

		}
		// For example, version name 1.2 gives "Incoming Android Client 1.2".
		return "Incoming Android Client "
				+ currentApplicationVersionNameInstalled;
	}
	

	public static String convertStreamToString(InputStream inputStream)
			throws UnsupportedEncodingException {

		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {

				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.v(TAG, line);
				}

				// Every line, the last one included, gets a "\n", so "a\r\nb" comes back as
				// "a\nb\n" and an empty stream as "".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read error partway through keeps the text read so far and returns it.
			LogIncoming.w(TAG, "", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				LogIncoming.w(TAG, "", e);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets rather than adds, replacing any earlier User-Agent on the request.
	 */
	private static void addUserAgent(final HttpPost post) {
		post.setHeader("User-Agent", getUserAgentIncomingApplication());
	}

	/**
	 * Blocking POST on a throwaway client. It returns the body as text for any status code, or
	 * null when there is no entity or an I/O error occurs.
	 */
	public static String post(final String linkAPI, final String body) {
		DefaultHttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			final HttpPost post = new HttpPost(linkAPI);
			addUserAgent(post);
			post.addHeader("Accept-Encoding", "gzip");
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

			StringEntity se = new StringEntity(body);
			post.setEntity(se);

			// The two-argument transport call does not refuse when wifi is missing; it only logs.
			HttpResponse response = HttpTransport.execute(httpclient, post);
			HttpEntity entity = response.getEntity();

			if (entity == null)
				return null;
			// Decompresses only when the response declares gzip.
			InputStream instream = AndroidHttpClient
					.getUngzippedContent(response.getEntity());
			final String result = convertStreamToString(instream);
			instream.close();
			return result;
		} catch (ClientProtocolException e) {
			LogIncoming.w(TAG, "", e);
			return null;
		} catch (IOException e) {
			LogIncoming.w(TAG, "", e);
			return null;
		} finally {
			// Shutting down the per-call manager frees its connection whether or not the body was
			// read.
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * The lifecycle hooks do nothing; the client and the pools exist from construction.
	 */
	@Override
	public void configure() {
	}

	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}

	/**
	 * Returns true only after the whole body has been copied into the file at where2save; any
	 * exception gives false and is logged only in debug builds.
	 */
	public boolean downloadFile(final String where2save,
			final String adressURL) {
		try {
			URL url = new URL(adressURL);

			URLConnection connection = url.openConnection();
			HttpURLConnection httpconnection = (HttpURLConnection) connection;
			httpconnection.setRequestMethod("GET");

			httpconnection.connect();
			BufferedInputStream in = new BufferedInputStream(
					httpconnection.getInputStream());
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(where2save));

			byte data[] = new byte[1];

			int len = 1;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(data)) > 0) {
				out.write(data, 0, len);
			}
			out.flush();
			out.close();
			in.close();

			return true;
		} catch (Exception e) {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.e(TAG, "File download failed " + e.getMessage(), e);
			}
			return false;
		}
	}

	/**
	 * Blocking GET on a throwaway client. It returns the body for 200 and null for other statuses
	 * or I/O errors, and it throws when a non-200 reply carries a Location header.
	 */
	public static String httpQuery(final String url, final String userAgent,
			final boolean allowRedirect) throws RedirectionDetectedException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		httpget.addHeader("User-Agent",
				userAgent == null ? "AndroidDownloadManager" : userAgent);
		String result = null;

		try {
			HttpParams params = new BasicHttpParams();
			if (!allowRedirect) {
				// With redirects off, a 301 or 302 reaches the status check below instead of being
				// followed, which is how the captive wifi case is detected.
				params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
			}
			HttpContext context = new BasicHttpContext();
			// Set params
			httpget.setParams(params);
			HttpResponse response = httpclient.execute(httpget, context);
			StatusLine sl = response.getStatusLine();
			int statuscode = sl.getStatusCode();
			if (statuscode != HttpStatus.SC_OK) {
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(TAG, "Status not OK");
				}
				Header[] httpheaders = response.getHeaders("Location");
				if (httpheaders != null && httpheaders.length != 0) {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.d(TAG,
								"Got redirect, stop prefetching in captive wifi");
					}
					// For example, a 302 with a Location header throws with status 302, while a
					// 500 without one just leaves result null.
					throw new RedirectionDetectedException(statuscode, true);
				}
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					result = convertStreamToString(instream);
					// Closing the input stream will trigger connection release
					instream.close();
				}
			}
		} catch (IllegalStateException e) {
			// IllegalStateException and I/O errors are logged and lead to a null result.
			LogIncoming.w(TAG, "", e);
		} catch (IOException e) {
			LogIncoming.w(TAG, "", e);
		} finally {
			// Shutting the client down releases its connection, read or not.
			httpclient.getConnectionManager().shutdown();
		}
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.v(TAG, "Got http response, doing callback for body "
					+ result);
		}
		return result;
	}

	/**
	 * Returns null, so callers get no info map from this service.
	 */
	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		return null;
	}

	@Override
	public void purge() {
		
	}


}
