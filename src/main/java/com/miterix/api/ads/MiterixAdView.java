package com.miterix.api.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tordemex.sdk.net.NoopResponseHandler;
import com.tordemex.sdk.util.Pair;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * View that asks the ad network's server for an ad and shows it in a WebView. MiterixAd hosts it
 * for Banner and Text ads, MiterixFullScreenView for interstitials and expanded ads. Its events go
 * to the internal listener.
 *
 * The ad asks for an expand, a resize or a close through a link to AD_ACTION_SCHEME; any other
 * link is a click, opened in the in-app browser.
 */
class MiterixAdView extends RelativeLayout {

	/** Page of the ad request, under HOST_URL or TEST_HOST_URL. */
	private static final String AD_REQUEST_PAGE = "getAd?";
	/** Response headers: the ad's size in dp, and the mark of the server's default ad. */
	private static final String AD_WIDTH_HEADER = "X-Ad-Width";
	private static final String AD_HEIGHT_HEADER = "X-Ad-Height";
	private static final String DEFAULT_AD_HEADER = "X-Default-Ad";
	/** Links of the ad: miterix://expand?url=..&button=1, miterix://resize?w=..&h=.., miterix://close */
	private static final String AD_ACTION_SCHEME = "miterix";

	/** Rules that place the ad in this view: by the row and the column of IaAdAlignment. */
	private static final int[] VERTICAL_RULES = { ALIGN_PARENT_TOP, ALIGN_PARENT_BOTTOM, CENTER_VERTICAL };
	private static final int[] HORIZONTAL_RULES = { ALIGN_PARENT_LEFT, CENTER_HORIZONTAL, ALIGN_PARENT_RIGHT };

	/**
	 * True until the device's ids are reported to the server, and again after a report fails;
	 * every refresh task sends the report while it stays true.
	 */
	static boolean isUIDReportStatusFailed = true;

	/** Schedules the refresh tasks of this view. */
	MiterixAdViewScheduler refreshScheduler = new MiterixAdViewScheduler();

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private WebView webView;
	private IaInternalListener internalListener;

	private String appID;
	private MiterixAd.IaAdType adType;
	private String distID;
	private String optionalParams = "";
	private boolean testMode;
	private MiterixAd.IaAdAlignment adAlignment;
	private String adRequestURL;

	private int originalRefreshInterval;
	private boolean autorefreshEnabled;
	private volatile boolean isCleanedUp;

	/** Shows an expanded ad: its close ends the expanded screen. */
	private boolean isExpanded;
	/** The retrieved size from before a resize, restored when the resize is undone. */
	private int[] sizeBeforeResize;

	private int requiredAdWidth = -1, requiredAdHeight = -1;
	private int retrievedAdWidth = -1, retrievedAdHeight = -1;
	private int calcAdWidth = -1, calcAdHeight = -1;

	/**
	 * create the view of an ad; an interstitial requests its ad at once
	 */
	MiterixAdView(Context context, String appID, MiterixAd.IaAdType adType, int refreshInterval, String distID, String optionalParams, boolean testMode, MiterixAd.IaAdAlignment adAlignment) {
		super(context);
		this.appID = appID;
		this.adType = adType;
		this.originalRefreshInterval = refreshInterval;
		this.distID = distID;
		this.optionalParams = optionalParams;
		this.testMode = testMode;
		initWebView(context);
		setAdAlignment(adAlignment != null ? adAlignment : MiterixAd.IaAdAlignment.TOP_LEFT);
		if (adType == MiterixAd.IaAdType.Interstitial) {
			performHttpRequest();
		}
	}

	/**
	 * create the view of an expanded ad, showing url, with a close button if asked
	 */
	MiterixAdView(Context context, String url, boolean closeButton) {
		super(context);
		isExpanded = true;
		initWebView(context);
		webView.loadUrl(url);
		if (closeButton) {
			Button close = new Button(context);
			close.setText("Close");
			RelativeLayout.LayoutParams closelp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			closelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAdAction(Uri.parse(AD_ACTION_SCHEME + "://close"));
				}
			});
			addView(close, closelp);
		}
	}

	/**
	 * The WebView, set up as MiterixFullScreenView sets up its own.
	 */
	private void initWebView(Context context) {
		webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			IaSettings.setPlugins(webSettings);
		} else {
			webSettings.setPluginsEnabled(true);
		}
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (AD_ACTION_SCHEME.equals(uri.getScheme())) {
					onAdAction(uri);
				} else {
					if (internalListener != null) internalListener.onIaAdClicked();
					startFullScreen(new Intent().putExtra("BROWSER", true).putExtra("URL", url));
				}
				return true;
			}
		});
		addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * What the ad asks through a miterix:// link.
	 */
	private void onAdAction(Uri action) {
		String name = action.getHost();
		if ("expand".equals(name)) {
			if (internalListener != null) internalListener.onIaAdExpand();
			startFullScreen(new Intent().putExtra("EXPANDED", true).putExtra("URL", action.getQueryParameter("url"))
					.putExtra("BUTTON", "1".equals(action.getQueryParameter("button"))));
		} else if ("resize".equals(name)) {
			if (sizeBeforeResize == null) sizeBeforeResize = new int[] { retrievedAdWidth, retrievedAdHeight };
			setRetrievedSize(Integer.parseInt(action.getQueryParameter("w")), Integer.parseInt(action.getQueryParameter("h")));
			if (internalListener != null) internalListener.onIaAdResize();
		} else if ("close".equals(name) && internalListener != null) {
			if (isExpanded) {
				internalListener.onIaAdExpandClosed();
				internalListener.closeFullScreen();
			} else if (sizeBeforeResize != null) {
				setRetrievedSize(sizeBeforeResize[0], sizeBeforeResize[1]);
				sizeBeforeResize = null;
				internalListener.onIaAdResizeClosed();
			} else if (adType == MiterixAd.IaAdType.Interstitial) {
				internalListener.onIaDismissScreen();
				internalListener.closeFullScreen();
			}
		}
	}

	/**
	 * Opens MiterixFullScreenView, which reports its events to the app's listener.
	 */
	private void startFullScreen(Intent intent) {
		if (internalListener instanceof MiterixAd) {
			MiterixFullScreenView.setMiterixListener(((MiterixAd) internalListener).iaAdListener);
		}
		intent.setClass(getContext(), MiterixFullScreenView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/**
	 * A size given with the ad wins over the required one; MiterixAd re-sizes its container.
	 */
	private void setRetrievedSize(int width, int height) {
		retrievedAdWidth = width;
		retrievedAdHeight = height;
		if (getParent() instanceof MiterixAd) {
			webView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			webView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			((MiterixAd) getParent()).calcLayoutAdSize();
		}
	}

	void setInternalListener(IaInternalListener listener) {
		internalListener = listener;
	}

	// region ad requests
	/**
	 * Requests an ad now, off the UI thread.
	 */
	void performHttpRequest() {
		new Thread(new MiterixRefreshTask(this, refreshScheduler)).start();
	}

	/** The ad host, or the test host in test mode. */
	private String hostURL() {
		return testMode ? MiterixDefines.TEST_HOST_URL : MiterixDefines.HOST_URL;
	}

	/**
	 * Builds the URL of the next ad request.
	 */
	void createAdRequest() {
		adRequestURL = hostURL() + AD_REQUEST_PAGE
				+ "id=" + appID + "&t=" + adType + "&d=" + distID + "&n=" + IaNetwork.getNetwork(getContext())
				+ optionalParams;
	}

	/**
	 * Fetches the ad on the calling thread, then shows it on the UI thread and schedules the next
	 * refresh.
	 */
	void requestAd() {
		if (isCleanedUp) return;
		Log.i(MiterixDefines.IA, "requestAd - " + adRequestURL);
		boolean received = false;
		String body = null;
		int width = -1, height = -1;
		boolean isDefault = false;
		try {
			Pair<HttpResponse, String> result = execute(adRequestURL);
			received = result.first.getStatusLine().getStatusCode() == 200;
			body = result.second;
			width = intHeader(result.first, AD_WIDTH_HEADER);
			height = intHeader(result.first, AD_HEIGHT_HEADER);
			isDefault = result.first.containsHeader(DEFAULT_AD_HEADER);
		} catch (Exception e) {
			Log.e(MiterixDefines.IA, "ad request failed: " + e);
		}
		final boolean isReceived = received, isDefaultAd = isDefault;
		final String adBody = body;
		final int adWidth = width, adHeight = height;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCleanedUp) return;
				if (isReceived) {
					if (adWidth > 0 || adHeight > 0) setRetrievedSize(adWidth, adHeight);
					webView.loadDataWithBaseURL(hostURL(), adBody, "text/html", "utf-8", null);
				}
				if (internalListener != null) {
					if (!isReceived) internalListener.onIaAdFailed();
					else {
						internalListener.onIaAdReceived();
						if (isDefaultAd) internalListener.onIaDefaultAdReceived();
					}
				}
				if (autorefreshEnabled) setRefreshInterval(originalRefreshInterval, true);
			}
		});
	}

	/**
	 * Reports the device's ids to the server, unless they are reported already.
	 */
	void postData() {
		synchronized (MiterixAdView.class) {
			if (!isUIDReportStatusFailed) return;
			Context context = getContext();
			String report = MiterixDefines.REGISTER_URL + MiterixDefines.UNIQUE_IDS_REPORT_PAGE + "appId=" + appID;
			String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidID != null) report += "&androidId=" + Uri.encode(androidID);
			if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				try {
					String deviceID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					if (deviceID != null) report += "&deviceId=" + Uri.encode(deviceID);
				} catch (Exception e) {
				}
			}
			try {
				isUIDReportStatusFailed = execute(report).first.getStatusLine().getStatusCode() != 200;
			} catch (Exception e) {
				isUIDReportStatusFailed = true;
			}
			Log.i(MiterixDefines.IA, "unique ids report failed = " + isUIDReportStatusFailed);
		}
	}

	/**
	 * GET through NoopResponseHandler, by the platform's proxy settings.
	 */
	private static Pair<HttpResponse, String> execute(String url) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		try {
			return client.execute(new HttpGet(url), new NoopResponseHandler());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static int intHeader(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header != null ? Integer.parseInt(header.getValue()) : -1;
	}
	// endregion

	// region refresh
	/**
	 * Sets the autorefresh state, and schedules a refresh in the given seconds; seconds <= 0
	 * cancels it.
	 */
	void setRefreshInterval(int seconds, boolean autorefresh) {
		autorefreshEnabled = autorefresh;
		if (seconds > 0 && !isCleanedUp) {
			refreshScheduler.scheduleTask(new MiterixRefreshTask(this, refreshScheduler), seconds);
		} else {
			refreshScheduler.cancelRefreshTask();
		}
	}

	boolean isAutorefreshEnabled() {
		return autorefreshEnabled;
	}

	void setAutorefreshEnabled(boolean autorefresh) {
		autorefreshEnabled = autorefresh;
	}

	int getOriginalRefreshInterval() {
		return originalRefreshInterval;
	}

	void setOriginalRefreshInterval(int refreshInterval) {
		originalRefreshInterval = refreshInterval;
	}
	// endregion

	/**
	 * No more refresh, and the WebView released.
	 */
	void cleanUp() {
		isCleanedUp = true;
		refreshScheduler.cancelRefreshTask();
		removeView(webView);
		webView.destroy();
	}

	// region targeting: a value set here takes its key's place in the optional params
	private void setOptionalParam(String key, Object value) {
		String param = ("&" + key + "=" + value).replace(" ", "");
		Matcher given = Pattern.compile("&" + key + "=[^&]*").matcher(optionalParams);
		optionalParams = given.find() ? given.replaceFirst(Matcher.quoteReplacement(param)) : optionalParams + param;
	}

	String getAppID() {
		return appID;
	}

	MiterixAd.IaAdAlignment getAdAlignment() {
		return adAlignment;
	}

	void setAdAlignment(MiterixAd.IaAdAlignment adAlignment) {
		this.adAlignment = adAlignment;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		for (int i = 0; i < 3; i++) {
			params.addRule(VERTICAL_RULES[i], i == adAlignment.ordinal() / 3 ? TRUE : 0);
			params.addRule(HORIZONTAL_RULES[i], i == adAlignment.ordinal() % 3 ? TRUE : 0);
		}
		webView.requestLayout();
	}

	void setAdKeywords(String keywords) {
		setOptionalParam("k", keywords);
	}

	void setAge(int age) {
		setOptionalParam("a", age);
	}

	void setGender(String gender) {
		setOptionalParam("g", gender);
	}

	void setRequiredAdWidth(int width) {
		requiredAdWidth = width;
		setOptionalParam("rw", width);
	}

	void setRequiredAdHeight(int height) {
		requiredAdHeight = height;
		setOptionalParam("rh", height);
	}

	/** Sent only without a required width, as MiterixAd.getOptionalParams does. */
	void setOptionalAdWidth(int width) {
		if (requiredAdWidth <= 0) setOptionalParam("ow", width);
	}

	void setOptionalAdHeight(int height) {
		if (requiredAdHeight <= 0) setOptionalParam("oh", height);
	}
	// endregion

	// region sizes
	int getRequiredAdWidth() {
		return requiredAdWidth;
	}

	int getRequiredAdHeight() {
		return requiredAdHeight;
	}

	int getRetrievedAdWidth() {
		return retrievedAdWidth;
	}

	int getRetrievedAdHeight() {
		return retrievedAdHeight;
	}

	/**
	 * The ad's width in pixels from dp, by the display density; the WebView takes it.
	 */
	void calcAdWidth(int width) {
		calcAdWidth = Math.round(width * getResources().getDisplayMetrics().density);
		webView.getLayoutParams().width = calcAdWidth;
		webView.requestLayout();
	}

	void calcAdHeight(int height) {
		calcAdHeight = Math.round(height * getResources().getDisplayMetrics().density);
		webView.getLayoutParams().height = calcAdHeight;
		webView.requestLayout();
	}

	int getCalcAdWidth() {
		return calcAdWidth;
	}

	int getCalcAdHeight() {
		return calcAdHeight;
	}
	// endregion
}
