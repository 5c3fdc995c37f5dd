/*
 * Wraps an Android Context with the app-wide services that screens and the background service
 * share: HTTP clients for the messaging server, stored account and user preferences, alerts and
 * toasts, error reporting and analytics. Requests go from doGet or doPost through makeURI to
 * executeMethod, which takes either the cached shared client or a fresh one from getHttpClient.
 * The class-level cookie store, proxy-bypass flag, URL prefix and version string live in static
 * fields, so every instance in the process sees the same values. Preferences are split into an
 * account file, a cache file and the default user preferences, each read on demand.
 */
package com.beltelor.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.beltelor.R;
import com.beltelor.audio.RewindableInputStream;
import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.db.BeltelorDatabasePersisterImpl;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.model.PersistException;
import com.beltelor.model.XmlSerializer;
import com.beltelor.service.BeltelorService;
import com.beltelor.util.CryptoUtils;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.conn.scheme.LayeredSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpRequestRetryHandler;
import cz.msebera.android.httpclient.impl.conn.DefaultHttpRoutePlanner;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeltelorContext {
	
	/**
	 * Always false here, so getServerURLPrefix and getInsecureServerURLPrefix take their non-debug
	 * branches unless a system property overrides them.
	 */
	public static boolean isDebugging() {
		return false;
	}
	
    /**
     * Development mode is tied only to the emulator check; in that mode newClient also accepts
     * plain http, handleException rethrows, and hasPurchasedExtra returns true.
     */
    public static boolean isDevelopment() {
        return BeltelorContext.isEmulator();
    }

    public boolean isInternalDevice() {
        return isDevelopment() || isTestLabDevice();
    }

    /**
     * Reads the system setting "firebase.test.lab"; it counts only when its value is exactly the
     * string "true".
     */
    public boolean isTestLabDevice() {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }
    
	private DefaultHttpClient sharedClient;
	/**
	 * Static, so every client built by newClient and newAnonClient, in any instance, sends and
	 * stores cookies in this one jar.
	 */
	static CookieStore communalCookieJar = new BasicCookieStore();
	/**
	 * Starts false; resetHTTP sets it to true and nothing here sets it back, so all later clients
	 * route directly for the rest of the process.
	 */
	static boolean BYPASS_PROXY = false;
	/**
	 * Adds Basic authentication to the first request instead of waiting for a 401 challenge: when
	 * no scheme is chosen yet, it asks the credentials provider for the target host and port and,
	 * if it gets credentials, attaches a BasicScheme with them. It relies on DefaultHttpClient
	 * having placed the auth state, provider and target host in the context.
	 */
	static HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			AuthState authState = (AuthState) context
					.getAttribute(ClientContext.TARGET_AUTH_STATE);
			CredentialsProvider credsProvider = (CredentialsProvider) context
					.getAttribute(ClientContext.CREDS_PROVIDER);
			HttpHost targetHost = (HttpHost) context
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			if (authState.getAuthScheme() == null) {
				AuthScope authScope = new AuthScope(targetHost.getHostName(),
						targetHost.getPort());
				Credentials creds = credsProvider.getCredentials(authScope);
				if (creds != null) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	};
	public static final int DEFAULT_CONN_TIMEOUT_MSEC = 15000;
	/**
	 * Besides being the read timeout, this exact value is what getHttpClient uses to decide
	 * whether a request may use the shared client.
	 */
	public static final int DEFAULT_SO_TIMEOUT_MSEC = 30000;
	/**
	 * Static cache filled on first use by getServerURLPrefix; later changes to the system property
	 * are not picked up.
	 */
	static String serverUrlPrefix = null;

	public static final String VERSION_PREFIX = "A";

	/**
	 * The context for Android (Activity, Service, Application, etc).
	 */
	protected Context context;
	/**
	 * Used by parseXMLResult to turn a response body into an object.
	 */
	protected XmlSerializer xmlSerializer = new XmlSerializer();

	public BeltelorContext(Context context) {
		this.context = context;
	}

	/**
	 * The context: Activity, Service, Application, etc.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Returns the shared HTTP client, creating a new one when none exists or
	 * its pool already holds two or more connections.
	 */
	public synchronized DefaultHttpClient getSharedClient() {
		// Reuse stops once the pool holds two or more connections; a new client with the default
		// read timeout then replaces the field, and the previous manager is not shut down here.
		// Synchronized so two threads cannot build clients at the same time.
		if (sharedClient == null
				|| ((ThreadSafeClientConnManager)sharedClient.getConnectionManager()).getConnectionsInPool() >= 2) {
			LogUtils.d("Creating new HTTP client");
			sharedClient = newClient(DEFAULT_SO_TIMEOUT_MSEC);
		}
		return sharedClient;
	}

	public synchronized void recycleNetwork() {
		try {
			// Shutdown closes the pooled connections; any failure is only printed, and the field
			// is cleared either way so the next getSharedClient builds a fresh client.
			if (sharedClient != null)
				sharedClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sharedClient = null;
	}

	/**
	 * Builds an authenticated client: HTTP 1.1, UTF-8, no Expect-Continue handshake, a 15 s
	 * connect timeout, the given read timeout and stale-connection checks.
	 */
	public DefaultHttpClient newClient(int readTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONN_TIMEOUT_MSEC);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		LayeredSocketFactory preferredSSLSocketFactory = getPreferredSSLSocketFactory();
		// Only https on port 443 is registered; plain http on port 80 is added only on the
		// emulator, so an http URL elsewhere has no scheme to connect with.
		schemeRegistry.register(new Scheme("https", preferredSSLSocketFactory, 443));
		if (BeltelorContext.isDevelopment()) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
		}
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		// Once the proxy has been disabled, route requests directly.
		if (BeltelorContext.BYPASS_PROXY) {
			client.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
		}
		// Index 0 makes the preemptive auth interceptor run before the client's other request
		// interceptors.
		client.addRequestInterceptor(preemptiveAuth, 0);
		client.setCookieStore(communalCookieJar);
		// Credentials come from the account preferences, the same file setAccountCredentials
		// writes.
		client.setCredentialsProvider(new SimpleCredentialsProvider(
				getAccountPreferences()));

		// Zero retries, and false keeps a request that was already sent from being retried, so
		// failures reach executeMethod directly.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				0, false));

		return client;
	}

	/**
	 * Unlike newClient, this client has no credentials provider or preemptive auth and registers
	 * only plain http on port 80, wrapped in a TrackingSocketFactory; it still shares the cookie
	 * jar and the proxy bypass.
	 */
	public DefaultHttpClient newAnonClient(int readTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);
		HttpConnectionParams.setConnectionTimeout(params,
				DEFAULT_CONN_TIMEOUT_MSEC);
		HttpConnectionParams.setSoTimeout(params, readTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				new TrackingSocketFactory(PlainSocketFactory
						.getSocketFactory()), 80));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		client.setCookieStore(communalCookieJar);
		if (BeltelorContext.BYPASS_PROXY) {
			client.setRoutePlanner(new DefaultHttpRoutePlanner(schemeRegistry));
		}
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				0, false));

		return client;
	}

	private LayeredSocketFactory getPreferredSSLSocketFactory() {
	    return SSLSocketFactory.getSocketFactory();
	}

	/**
	 * Empty here, so calling it adds nothing to the request.
	 */
	public void addSocialNetworkCredentials(Contact contact, HttpRequestBase method) {
		
	}
	
	/**
	 * Does an HTTP GET to the server.
	 */
	public HttpResponse doGet(String path, int timeout) throws ClientProtocolException, IOException, URISyntaxException {
		HttpGet method = doGetMethod(path);
		return executeMethod(method, timeout);
	}

	public HttpResponse executeMethod(HttpRequestBase method) throws ClientProtocolException, IOException {
		return executeMethod(method, DEFAULT_SO_TIMEOUT_MSEC);
	}

	/**
	 * An IllegalStateException from execute makes resetHTTP switch all later clients to direct
	 * routing and drop the shared client; the request is then tried exactly once more, and a
	 * second failure propagates to the caller.
	 */
	public HttpResponse executeMethod(HttpRequestBase method, int readTimeout)
			throws IOException, ClientProtocolException {
		HttpResponse result;
		try {
			result = getHttpClient(readTimeout).execute(method);
		} catch (IllegalStateException e) {
			this.resetHTTP();
			result = getHttpClient(readTimeout).execute(method);
		}
		return result;
	}
	
	public HttpGet doGetMethod(String path) throws URISyntaxException {
		if (LogUtils.canDebug())
			LogUtils.d(path);
		URI uri = makeURI(path);
		return new HttpGet(uri);
	}

	/**
	 * Only the exact default of 30000 ms gets the shared client; any other value, such as 20000,
	 * builds a new client on every call.
	 */
	protected HttpClient getHttpClient(int readTimeout) {
		return readTimeout == BeltelorContext.DEFAULT_SO_TIMEOUT_MSEC ? getSharedClient()
				: newClient(readTimeout);
	}

	/**
	 * Does an HTTP GET to the server.
	 */
	public HttpResponse doGet(String path) throws Exception {
		return doGet(path, DEFAULT_SO_TIMEOUT_MSEC);
	}

	public HttpResponse doPost(String path, List<NameValuePair> data)
			throws ClientProtocolException, IOException, URISyntaxException {
		return executeMethod(doPostMethod(path, data));
	}

	/**
	 * A null data list gives a POST with no body; otherwise the pairs are form-encoded in UTF-8.
	 */
	public HttpPost doPostMethod(String path, List<NameValuePair> data)
			throws URISyntaxException, UnsupportedEncodingException {
		if (LogUtils.canDebug())
			LogUtils.d(path);
		URI uri = makeURI(path);
		HttpPost result = new HttpPost(uri);
		if (data != null) {
			result.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
		}
		return result;
	}

	/**
	 * The path is appended to the prefix as is, so it should not start with a slash, since the
	 * prefix already ends with one.
	 */
	public URI makeURI(String path) throws URISyntaxException {
		return new URI(getServerURLPrefix() + path);
	}

	public URI makeInsecureURI(String path) throws URISyntaxException {
		return new URI(getInsecureServerURLPrefix() + path);
	}

	/**
	 * A value in the system property wins over the built-in address; the result, whichever branch
	 * gives it, is cached in the static field.
	 */
	private String getServerURLPrefix() {
		if (serverUrlPrefix == null) {
			// The setting points the app at another server, such as one on this machine.
			serverUrlPrefix = System.getProperty("beltelor.server.url");
			if (serverUrlPrefix == null) {
				serverUrlPrefix = isDebugging() ? "http://10.0.2.2:8080/MessagingServer/"
						: "https://lb01.voicechat.example/MessagingServer/";
			}
			if (LogUtils.canDebug())
				LogUtils.d(serverUrlPrefix);
		}
		return serverUrlPrefix;
	}
	
	/**
	 * Unlike getServerURLPrefix, the property is read on every call and nothing is cached.
	 */
	private String getInsecureServerURLPrefix() {
		String setting = System.getProperty("beltelor.push.url");
		return setting != null ? setting : isDebugging() ? "http://10.0.2.2:8182/MessagingServer/"
			:"http://push.voicechat.example/MessagingServer/";
	}

	/**
	 * True only for the three listed Build.PRODUCT values; any other device or emulator image
	 * counts as a real device.
	 */
	public static boolean isEmulator() {
	    String product = Build.PRODUCT;
	    return "google_sdk".equals(product) || "sdk".equals(product) || "sdk_gphone_x86".equals(product);
	}

	public SharedPreferences getAccountPreferences() {
		return getContext().getSharedPreferences("account",
				Context.MODE_PRIVATE);
	}

	public SharedPreferences getUserPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getCachedPreferences() {
		return getContext().getSharedPreferences("cache",
				Context.MODE_PRIVATE);
	}
	
	public void clearErrorNotifications() {
	}
	
	/**
	 * The password is stored through CryptoUtils.encrypt, and the cache file is wiped, which also
	 * resets the stored message timestamp; the backup request then records the change.
	 */
	public void setAccountCredentials(String user, String password) throws Exception {
		LogUtils.i("Set account creds for " + user);
		getAccountPreferences().edit().putString(
				"beltelor.username", user).putString("beltelor.pwd",
				CryptoUtils.encrypt(password)).commit();
		
		getCachedPreferences().edit().clear().commit();

		actionLog("Snet-setacct");
		
		performBackup();
	}

	public Object parseXMLResult(HttpResponse response) throws IllegalStateException, PersistException, IOException {
		return xmlSerializer.readObject(response.getEntity().getContent());
	}

	/**
	 * Besides returning the code, this shows a toast for 401 or 503 (the same message) and for
	 * 422; 200 calls clearErrorNotifications, which is empty here, and other codes show nothing.
	 */
	public int getStatusCode(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 401) {
			setErrorNotification(R.string.alert_client_avail_no);
		}
		else if (statusCode == 503) {
			setErrorNotification(R.string.alert_client_avail_no);
		}
		else if (statusCode == 422) {
			setErrorNotification(R.string.alert_client_outofdate);
		}
		else if (statusCode == 200) {
			this.clearErrorNotifications();
		}
		
		return statusCode;
	}

	public void setErrorNotification(int msgTextID) {
        // Messages are shown only while the service reports it is in the foreground; otherwise the
        // error is dropped without notice.
        if (!BeltelorService.isInForeground()) {
            return;
        }
		this.showBackgroundToastWithID(msgTextID);
	}

	public void expectOK(HttpResponse response) throws IOException {
		expectStatusCode(response, 200);
	}
	
	/**
	 * On a mismatch the body is closed before the exception so its connection can be reused; on a
	 * match the caller still owns the response and must consume it.
	 */
	public void expectStatusCode(HttpResponse response, int expectedStatus) throws IOException {
		int statusCode = getStatusCode(response);
		if (statusCode != expectedStatus) {
			consumeResponse(response);
			throw new IOException("Expected " + expectedStatus + ", got "
					+ statusCode);
		}
	}

	/**
	 * A RuntimeException from opening the database is logged and shown as a toast, then rethrown,
	 * so callers still see the failure.
	 */
	public BeltelorDatabasePersister getDatabasePersister() {
		try {
			return BeltelorDatabasePersisterImpl.getInstance(context.getApplicationContext());
		}
		catch (RuntimeException e) {
			Log.e("BelteLor", "Could not open database", e);
			setErrorNotification(R.string.alert_data_failed);
			throw e;
		}

	}
	
	public boolean isPeriodExpired() {
		return false;
	}

	/** @return the username BelteLor is using. */
	public String getCurrentUserID() {
		return getAccountPreferences().getString("beltelor.username",
				null);
	}
	
	public String getCurrentUserPassword() {
		// Reads the password through the shared client's credentials provider with a null scope,
		// so it may build a client as a side effect.
		return getSharedClient().getCredentialsProvider().getCredentials(null).getPassword();
	}

	/**
	 * @return the user's identity.
	 */
	public Contact getUserIdentity() {
		return Contact.loadFromPreferences("sender", getUserPreferences());
	}

	/** Returns the name of the user including a special case for 'no name'. */
	public String getUserIdentityName() {
		return getUserPreferences().getString("sender.name", "?");
	}

	public int getUserPrivacyLevel() {
		// Stored as a string with "3" as default; a stored value that is not a number makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(getUserPreferences().getString("sender.privacy", "3"));
	}
	
	public void setUserPrivacyLevel(int level) {
		getUserPreferences().edit().putString("sender.privacy", "" + level).commit();
		if (LogUtils.canDebug())
			LogUtils.d("Set privacy level to " + level);
	}
	
	public void setUserIdentity(Contact sender) {
		sender.storeToPreferences("sender", getUserPreferences());
		if (LogUtils.canDebug())
			LogUtils.d("Set sender to " + sender);
		
		// Changing the sender also broadcasts a refresh so the service can register again.
		this.reregisterAndRefreshService();
	}
	
	public void setCurrentRecipient(Contact contact) {
		contact.storeToPreferences("recipient", getUserPreferences());
		if (LogUtils.canDebug())
			LogUtils.d("Set recipient to " + contact);
	}

	public Contact getCurrentRecipient() {
		return Contact.loadFromPreferences("recipient", getUserPreferences());
	}
	
	public String getCurrentRecipientID() {
		return getUserPreferences().getString("recipient.id", 
				null);
	}

	public AlertDialog showAlertWithID(int stringID) {
		return showAlertWithText(context.getString(stringID));
	}

	public AlertDialog showAlertWithIDAndText(int stringID,
			String stringToInsert) {
		// String.replace swaps every "%@" in the resource text, not only the first.
		return showAlertWithText(context.getString(stringID).replace("%@",
				stringToInsert));
	}

	public AlertDialog showAlertWithText(String message) {
		// Returns null when the activity is already finishing, so callers must allow a null
		// dialog; a non-Activity context still gets a dialog.
		if (context instanceof Activity && ((Activity)context).isFinishing()) {
			return null; // Give up for now.
		}
		else {
			return new AlertDialog.Builder(context).setMessage(message)
					.setNeutralButton(R.string.Continue,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The dismiss happens only while the activity is still
										// alive; any exception from it goes to handleException
										// instead of escaping the click handler.
										if (context instanceof Activity && !((Activity)context).isFinishing()) {
											dialog.dismiss();
										}
									} catch (Exception e) {
										handleException(e);
									}
								}
							}).show();
			
		}

	}

	public void handleException(final Throwable e) {
		if (e == null) {
			return;
		}
		Log.e("BelteLor", "Exception", e);
		// On the emulator or a test-lab device the error is rethrown so it crashes; elsewhere the
		// upload is posted to the main looper so callers on any thread return at once.
		if (BeltelorContext.isDevelopment() || isTestLabDevice()) {
			throw new RuntimeException(e);
		}
		else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					new RemoteExceptionHandler(BeltelorContext.this).uploadThrowable(e);
				}
			});
		}
	}

	public void handleError(final String msg) {
		Log.e("BelteLor", msg);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new RemoteExceptionHandler(BeltelorContext.this).uploadMessage(msg);
			}
		});
	}

	/**
	 * In development handleException throws first, so the alert is reached only on other devices;
	 * if building the alert fails, a toast with the same message is shown instead.
	 */
	public void handleException(Exception e, int stringID) {
		this.handleException(e);
		try {
			showAlertWithIDAndText(stringID, e.toString());
		} catch (Exception e2) {
			showBackgroundToastWithID(stringID);
		}
	}

	
	public void setContentDescription(View view, String contentDescription) {
        // The method is looked up by reflection once per process and cached in the two static
        // fields; if the lookup fails the flag is still set, so later calls do nothing without
        // logging again.
        if (!viewSetContentDescriptionLookedUp) {
            try {
                Class<?> viewClass = Class.forName("android.view.View");
                viewSetContentDescriptionMethod =
                        viewClass.getMethod("setContentDescription", new Class[]{CharSequence.class});
            } catch (Exception e) {
                LogUtils.w("Could not find setContentDescription: " + e);
            }
            viewSetContentDescriptionLookedUp = true;
        }
        if (viewSetContentDescriptionMethod != null) {
            try {
                viewSetContentDescriptionMethod.invoke(view, contentDescription);
            } catch (Exception e) {
                LogUtils.w("Error executing setContentDescription: " + e);
            }
        }
    }

    private static boolean viewSetContentDescriptionLookedUp;
    private static Method viewSetContentDescriptionMethod;

    /**
     * Five drawables, one for each trust level from 0 to 4; getTrustLevelResId clamps into this
     * range.
     */
    private static final int[] trustLevelIds = new int[] { R.drawable.trust0,
			R.drawable.trust1, R.drawable.trust2, R.drawable.trust3,
			R.drawable.trust4 };

	public int getTrustLevelResId(String senderID, int trustLevel, boolean isGroup, String externalID) {
		if (senderID != null && senderID.equals(this.getCurrentUserID())) {
			return R.drawable.trustme;
		}
		else if (externalID != null && externalID.startsWith("fb://")) {
			return R.drawable.fb_icon;
		}
		else if (externalID != null && externalID.startsWith("twitter:")) {
			return R.drawable.twitter_icon;
		}
		else {
			int result = Math.max(0, Math.min(trustLevelIds.length - 1, trustLevel));
			if (isGroup && result > 0) {
				return R.drawable.trustgroup;
			}
			return trustLevelIds[result];
		}
	}

	/**
	 * The same listener serves both buttons, so it must tell them apart by the which argument;
	 * cancelling by Back calls neither.
	 */
	public void showConfirmation(String message,
			DialogInterface.OnClickListener clicker) {
		new AlertDialog.Builder(getContext()).setMessage(
				message).setPositiveButton(R.string.Continue, clicker)
				.setNegativeButton(R.string.Cancel, clicker).setCancelable(true)
				.setTitle(R.string.Alert).setIcon(R.drawable.icon).show();
	}

	public void showConfirmation(int message, DialogInterface.OnClickListener clicker) {
		showConfirmation(context.getString(message), clicker);
	}
	
	public void destroyAccountCredentials() {
		LogUtils.w(
				"Removing account credentials");
		// Removes the username and both password keys, then requests a backup so the removal is
		// recorded.
		getAccountPreferences().edit().remove("beltelor.username").remove(
				"beltelor.pwd").remove("beltelor.password").commit();
		performBackup();
	}

	public String formatString(int ID, Object...format) {
		return StringUtils.formatFlexible(context.getString(ID), format);
	}

	public void showBackgroundToastWithID(final int alertID) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BeltelorContext.this.context.getApplicationContext(), alertID, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showBackgroundToastWithText(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BeltelorContext.this.context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The pattern waits 250 ms then vibrates 100 ms; under the Vibrator API, repeat is the index
	 * in the pattern to loop from, with -1 meaning play once.
	 */
	public void vibrate(int repeat) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			long delayMsec = 250;
			long toggleMsec = 100;
			v.vibrate(new long[] { delayMsec, toggleMsec }, repeat);
		}
	}

	private static String clientVersion;

	/**
	 * Cached in a static field, so the package lookup runs once per process; a version name V
	 * gives "A" followed by V. If the lookup fails, the fallback with a question mark and the SDK
	 * level is cached too.
	 */
	public String getClientVersionString() {
		try {
			if (clientVersion == null) {
				PackageInfo pkgInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				clientVersion = VERSION_PREFIX + pkgInfo.versionName;
			}
		} catch (Exception e) {
			LogUtils.w(e);
			clientVersion = VERSION_PREFIX + "?" + "API" + android.os.Build.VERSION.SDK;
		}
		return clientVersion;
	}

	/**
	 * Alerts the service that it should re-register and update notifications.
	 */
	public void reregisterAndRefreshService() {
		LogUtils.d("reregisterAndRefreshService()");
		getContext().sendBroadcast(new Intent("com.beltelor.service.Refresh"));
	}

	public void setSpeakerOverride(boolean on) {
		getUserPreferences().edit().putBoolean("audio.speaker", on).commit();
	}

	public boolean isSpeakerOverridden() {
		// Defaults to true, so with no stored choice audio plays on the music stream rather than
		// the voice-call stream.
		return getUserPreferences().getBoolean(
				"audio.speaker", true);
	}
	
	public int getAudioStreamType() {
		return this.isSpeakerOverridden() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
	}

	public void setVolumeControlStream(Activity activity) {
		activity.setVolumeControlStream(getAudioStreamType());
	}

	/**
	 * Records an action log entry.
	 */
	public void actionLog(String message) {
		LogUtils.actionLog(message);
	}

	/**
	 * Stores the timestamp if it is newer than the one already cached.
	 */
	public void updateGetMessageTimestamp(long timestamp) {
		SharedPreferences prefs = getCachedPreferences();
		// Only moves forward: a timestamp equal to or older than the stored one is ignored, and
		// with nothing stored the default of 0 lets any positive value in.
		if (prefs.getLong("getmsgs.timestamp", 0L) < timestamp) {
			prefs.edit().putLong("getmsgs.timestamp", timestamp).commit();
		}
	}

	/**
	 * Performs an Android backup.
	 */
	public boolean performBackup() {
		// BackupManager.dataChanged is static, so invoke gets a null target; reflection lets the
		// code run where the class is absent, which is reported as a false result without an
		// error.
		try {
			Class.forName("android.app.backup.BackupManager")
					.getMethod("dataChanged", String.class).invoke(null,
							"com.beltelor");

			LogUtils.i("Backup requested");

			return true;
		} catch (ClassNotFoundException e) {
			actionLog("Sbkup-nosup");
			LogUtils.d("BackupManager not supported in OS");
		} catch (Exception e) {
			actionLog("Sbkup-fail");
			// Any other failure goes to handleException, which rethrows on the emulator and
			// test-lab devices.
			handleException(e);
		}
		return false;
	}

	public void updateAddresses(String addressPrefix, String addressStuff) {
		setUserIdentity(updateAddresses(getUserIdentity(), addressPrefix, addressStuff));
	}
	
	/**
	 * A null contact becomes a new contact named "?", and null text becomes empty. Email addresses
	 * may also be separated by spaces, other kinds only by commas, semicolons or line breaks; for
	 * example "tel" with "a, b" trims and normalizes both pieces and adds "tel:" plus each result
	 * to the collection taken from getAddressesWithoutPrefix before storing it back on the
	 * contact.
	 */
	public Contact updateAddresses(Contact contact, String addressPrefixIntended, String addressStuff) {
		if (contact == null) {
			contact = new Contact("?");
		}
		if (addressStuff == null) {
			addressStuff = "";
		}
		String splitter = "email".equals(addressPrefixIntended) ? "[ ,;\n\r]" : "[,;\n\r]"; 
		String[] addresses = addressStuff.split(splitter);
		String addressPrefix = addressPrefixIntended + ":";
		Collection<String> addressValues = contact.getAddressesWithoutPrefix(addressPrefix);
		for (String member : addresses) {
			member = member.trim();
			if ("tel".equals(addressPrefixIntended)) {
				member = Contact.normalizePhoneNumber(member);
			}
			else if ("email".equals(addressPrefixIntended)) {
				member = Contact.normalizeEmailAddress(member);
			}
			addressValues.add(addressPrefix + member);
		}
		contact.setAddresses(addressValues);
		return contact;
	}

	public boolean hasPurchasedExtra(String extra) {
		// On the emulator every extra counts as purchased, whatever is stored.
		return isDevelopment() || getAccountPreferences().getBoolean(extra, false);
	}

	public void setExtraPurchased(String string, boolean isPurchased) {
		// Writes and logs the event only while the stored flag is not already true, so once an
		// extra is marked purchased this method cannot clear it.
		if (!getAccountPreferences().getBoolean(string, false)) {
			getAccountPreferences().edit().putBoolean(string, isPurchased).commit();
			
			eventLog("extras", "purchased", string);
		}
	}
	
	/**
	 * Reads the whole stream into a string first, then parses it and closes the stream.
	 */
	public JSONObject parseJSON(InputStream inputStream) throws JSONException, IOException {
		String text = StringUtils.readStreamToString(inputStream);
		JSONObject result = new JSONObject(text);
		inputStream.close();
		return result;
	}
	
	public String getTapToTalkLink(String field, String value) {
		// Only the value is URL-encoded; the field name is inserted as given.
		return "http://voicechat.example/user/?" + field + "=" + URLEncoder.encode(value);
	}

	public boolean hasUserRegistered() {
		// Counts as registered only when the stored sender name has text after trimming;
		// getUserIdentityName instead falls back to "?".
		return getUserPreferences().getString("sender.name", "").trim().length() > 0;
	}

	/**
	 * Gets a description of how much data BelteLor can access for the given recipient.
	 */
	public String getPrivacyDescription(Contact recipient) {
		if (recipient == null) {
			return "";
		}
		// getAvailableSocialNetworks returns an empty list here, so the tokens can only be "phone"
		// and "email".
		List<String> socialNetworks =  getAvailableSocialNetworks();
		List<String> tokens = new ArrayList<String>();
		if (recipient.hasAddressesWithPrefix("tel:")) {
			tokens.add("phone");
		}
		if (recipient.hasAddressesWithPrefix("email:")) {
			tokens.add("email");
		}
		tokens.addAll(socialNetworks);
		String result;
		// Only privacy levels 1, 3 and 4 are handled and any other level throws. Level 1 names the
		// tokens joined by "/", such as "phone/email"; with no tokens the level-4 text is used
		// without reading the level at all.
		if (!tokens.isEmpty()) {
			int privacy = this.getUserPrivacyLevel();
			switch (privacy) {
			case 1:
				result = formatString(R.string.msg_privacy_new_1, StringUtils.join(tokens, "/"));
				break;
			case 3:
				result = this.context.getString(R.string.msg_privacy_new_2);
				break;
			case 4:
				result = this.context.getString(R.string.msg_privacy_new_3);
				break;
			default:
				throw new RuntimeException();
			}
		}
		else {
			result = this.context.getString(R.string.msg_privacy_new_3);
		}
		
		return result;
	}

	public List<String> getAvailableSocialNetworks() {
		return new ArrayList<String>();
	}
	/**
	 * Accepts the same three levels as getPrivacyDescription, 1, 3 and 4, and throws
	 * RuntimeException for any other value.
	 */
	public String getPrivacyLevelDescription(int privacyLevel) {
		
		int resId;
		switch (privacyLevel) {
		case 1:
			resId = R.string.ProfileView_111_segmentTitles_0_;
			break;
		case 3:
			resId = R.string.ProfileView_111_segmentTitles_1_;
			break;
		case 4:
			resId = R.string.ProfileView_111_segmentTitles_2_;
			break;
		default:
			throw new RuntimeException();
		}
		return context.getString(resId);
	}
	
	private static final int[] RES_TRUST_DESC = new int[] {
		R.string.trust_0,
		R.string.trust_1,
		R.string.trust_2,
		R.string.trust_3,
		R.string.trust_4,
	};

	private static final long B_END_TIME = new Date(2010, 11, 1).getTime();
	
	/**
	 * Expects a level from 0 to 4; any other value makes the array lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getTrustLevelDescription(int trustLevel) {
		return this.context.getString(RES_TRUST_DESC[trustLevel]);
	}
	public String getTrustLevelDescriptionShort(int trustLevel) {
		String result = getTrustLevelDescription(trustLevel);
		// Keeps the text up to the first period, so "Known. Sees more" becomes "Known"; text with
		// no period, or one at index 0, is returned whole.
		if (result.indexOf(".") > 0) {
			result = result.substring(0, result.indexOf("."));
		}
		return result;
	}

	/**
	 * Sets the static bypass flag for every instance and drops the shared client without shutting
	 * it down, so the next getSharedClient builds one that routes directly.
	 */
	public synchronized void resetHTTP() {
		LogUtils.w("Proxy disabled");
		BeltelorContext.BYPASS_PROXY = true;
		sharedClient = null;
	}

	/**
	 * Closes the content of a server response so that its underlying
	 * connection may be eligible for recycling.
	 */
	public void consumeResponse(HttpResponse response) {
		if (response != null && response.getEntity() != null) {
			try {
				response.getEntity().getContent().close();
				LogUtils.d("Closed response");
			} catch (IllegalStateException e) {
				;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void screenViewed(String clientDetails) {
		LogUtils.d(clientDetails);
		LogUtils.screenViewed(context, clientDetails);
	}

	public void eventLog(String category, String action, String actionPackage) {
		LogUtils.event(context, category, action, actionPackage, null);
	}

	/**
	 * True only when a network is both active and connected; with no active network the result is
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
		                      activeNetwork.isConnected();
	}
	
	public void logFirebaseEvent(String event, Bundle params) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		if (firebaseAnalytics != null) {
			firebaseAnalytics.logEvent(event, params);
		}
		LogUtils.d(event);
	}

	public void logFirebaseEvent(String event) {
		logFirebaseEvent(event, new Bundle());
	}

	public void logPresentOffer(String offerId, String offerName) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, offerId);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, offerName);
		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "extras");

		logFirebaseEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
	}

	public void logVoiceMsgPlay() {
		logFirebaseEvent("voicemsg_play");
	}

	public void logVoiceMsgSent(Message voiceMessage, RewindableInputStream msgStream) {
		Bundle bundle = new Bundle();
		try {
			// The duration is the stream length divided by 2100 with integer division: a length of
			// 21000 gives 10 and anything below 2100 gives 0.
			if (voiceMessage.getAudio() != null && msgStream != null) {
				// Approximate duration from the stream length.
				int durSec = msgStream.length() / 2100;
				bundle.putInt("duration_sec", durSec);
			}
			if (voiceMessage.getRecipient() != null) {
				bundle.putInt("trust_level", voiceMessage.getRecipientTrustLevel());
				bundle.putBoolean("is_group", voiceMessage.getRecipient().isGroup());
			}
			if (voiceMessage.getLocation() != null) {
				bundle.putBoolean("has_location", true);
			}
		}
		catch (Exception e) {
			handleException(e);
		}

		LogUtils.d(bundle.toString());
		logFirebaseEvent("voicemsg_sent", bundle);
	}

	public void logVoiceMsgFetched() {
		logFirebaseEvent("voicemsg_fetched");
	}

	/**
	 * Remote Config returns 0 for a key it does not know, which is read here as unset and replaced
	 * by 60 seconds.
	 */
	public int getMaxRecordingSecs() {
		FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();
		long value = frc.getLong("recording.maxsecs");
		return (int) (value == 0 ? 60 : value);
	}

	/**
	 * As with the recording limit, a value of 0 means unset, which gives a default of 100 members.
	 */
	public int getMaxGroupMembers() {
		FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();
		long value = frc.getLong("group.maxmembers");
		return (int) (value == 0 ? 100 : value);
	}

	public void setFirebaseUserProperty(String propertyName, String value) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setUserProperty(propertyName, value);
		}
	}

	/**
	 * Brand, model and OS release joined by spaces.
	 */
	private static String getDeviceFingerprint() {
		return android.os.Build.BRAND + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE;
	}

	public void getProminentDisclosureForContacts(final Activity activity) {
		// Shows the contacts disclosure once; declining closes the app.
		if (this.getUserPreferences().getBoolean("contacts.prominent.disclosure.1", false)) {
			return;
		}
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button stores the flag; the dialog cannot be cancelled, so the
				// other outcome is the negative button, which finishes every activity in the task.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					BeltelorContext.this.getUserPreferences().edit().putBoolean("contacts.prominent.disclosure.1", true).commit();
				}
				else {
					activity.finishAffinity();
				}
			}
		};

		new AlertDialog.Builder(getContext()).setMessage(
				"Disclosure:\n\n"
				+ "BelteLor collects and stores your Contacts list on your device to enable finding your friends. "
				+ "We only transmit a contact's information when you try to find someone.\n\n"
				+ "Do you consent?").setPositiveButton(
						R.string.Yes, onClickListener).setNegativeButton(
								R.string.No, onClickListener)
				.setCancelable(false).show();
	}
	}
