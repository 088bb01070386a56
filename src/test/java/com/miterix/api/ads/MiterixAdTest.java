/*
 * Checks MiterixAd end to end against the ad server that AdTestSupport runs. Each test builds an
 * ad, lets its request reach that server, and waits on the main looper for the listener's events
 * or the loaded page. It then compares the request line that the server printed, the page in the
 * ad view's WebView, and the layout values. Together the tests cover setup from the layout and
 * from code, the parameters and their order in the URL, default ads and failures, targeting
 * changed after creation, density scaling, and the validation that refuses to create an ad.
 */
package com.miterix.api.ads;

import static com.miterix.api.ads.AdTestSupport.await;
import static com.miterix.api.ads.AdTestSupport.requestsWith;
import static com.miterix.api.ads.AdTestSupport.shownAd;
import static com.miterix.api.ads.AdTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miterix.api.ads.MiterixAd.IaAdType;
import com.miterix.api.ads.MiterixAd.IaOptionalParams;
import com.miterix.example.ExampleActivity;
import com.tordemex.sdk.net.NoopResponseHandler;
import com.tordemex.sdk.util.Pair;

import java.util.Arrays;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiterixAdTest {
	private Activity activity;
	private final AdTestSupport.Events events = new AdTestSupport.Events();

	@Before
	public void setUp() throws Exception {
		AdTestSupport.setUpApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private MiterixAd showBanner(Hashtable<IaOptionalParams, String> metaData) throws Exception {
		// An interval of 0 schedules no refresh, so only the first ad is fetched unless a test
		// asks for more.
		MiterixAd ad = new MiterixAd(activity, "app-1", IaAdType.Banner, 0, metaData, events);
		activity.setContentView(ad);
		await("an ad event", () -> !events.names.isEmpty());
		return ad;
	}

	private static Hashtable<IaOptionalParams, String> keywords(String keywords) {
		Hashtable<IaOptionalParams, String> metaData = new Hashtable<IaOptionalParams, String>();
		metaData.put(IaOptionalParams.Key_Keywords, keywords);
		return metaData;
	}

	/** The ad that the example's layout declares asks with its attributes and shows its ad. */
	@Test
	public void xmlAdShowsTheAdForItsAttributes() throws Exception {
		ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		MiterixAd ad = (MiterixAd) example.findViewById(com.miterix.example.R.id.xml_ad);
		// The layout's ad has a LoggingListener, not events, so the wait is on the WebView having
		// loaded its page.
		await("the ad", () -> shadowOf(webViewOf(ad.getAdView())).getLastLoadDataWithBaseURL() != null);

		assertTrue(shownAd(ad.getAdView()).contains("for example-app (Banner)</b><br/><a href=\"http://wv.adserver.example/simpleM2M/landing?id=example-app&k=sports,news\">"));
		// The URL is the host, getAd?, the app id, the type and the distribution id (empty here,
		// so d=), then the network and the optional params.
		assertEquals(1, requestsWith("GET http://wv.adserver.example/simpleM2M/getAd?id=example-app&t=Banner&d=&n=cell&k=sports,news&rw=320&rh=50").size());
		assertEquals(MiterixAd.IaAdAlignment.TOP_CENTER, ad.getAdAlignment());
		assertEquals(30, ad.getRefreshInterval());
		// At the default density, 50 dp of height becomes 50 pixels.
		assertEquals(50, webViewOf(ad.getAdView()).getLayoutParams().height);
	}

	/** An ad made in code asks with its metaData and shows the stand-in's ad. */
	@Test
	public void adInCodeShowsTheAdForItsMetaData() throws Exception {
		Hashtable<IaOptionalParams, String> metaData = keywords("sports");
		metaData.put(IaOptionalParams.Key_Age, "30");
		metaData.put(IaOptionalParams.Key_Gender, "m");
		metaData.put(IaOptionalParams.Key_Distribution_Id, "dist 7");
		metaData.put(IaOptionalParams.Key_RequiredAdWidth, "320");
		metaData.put(IaOptionalParams.Key_RequiredAdHeight, "50");
		metaData.put(IaOptionalParams.Key_Alignment, "BOTTOM_RIGHT");
		// Test mode sends the request to the test host, as the landing link in the expected page
		// also shows.
		metaData.put(IaOptionalParams.Key_TestMode, "1");
		MiterixAd ad = showBanner(metaData);

		assertEquals("[onIaAdReceived]", events.names.toString());
		assertTrue(shownAd(ad.getAdView()), shownAd(ad.getAdView()).contains("for app-1 (Banner)</b><br/><a href=\"http://test01.adserver.example:8080/simpleM2M/landing?id=app-1&k=sports\">keywords sports"));
		// The expected line pins the order of the optional params and shows the distribution id
		// without its space.
		await("the request", () -> requestsWith("GET http://test01.adserver.example:8080/simpleM2M/getAd?id=app-1&t=Banner&d=dist7&n=cell&a=30&g=m&k=sports&rw=320&rh=50").size() == 1);
		assertEquals(MiterixAd.IaAdAlignment.BOTTOM_RIGHT, ad.getAdAlignment());
	}

	/** displayAd puts the ad at index 0 of the caller's layout; false without a layout. */
	@Test
	public void displayAdAddsTheAdInFrontOfTheLayout() throws Exception {
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(new TextView(activity));
		activity.setContentView(layout);

		assertTrue(MiterixAd.displayAd(activity, layout, "app-3", IaAdType.Text, 0, keywords("news"), events));
		assertEquals(2, layout.getChildCount());
		// displayAd put the ad at index 0, ahead of the TextView that was added first.
		MiterixAd ad = (MiterixAd) layout.getChildAt(0);
		await("the ad", () -> events.count("onIaAdReceived") == 1);
		assertTrue(shownAd(ad.getAdView()).contains("for app-3 (Text)"));

		assertFalse(MiterixAd.displayAd(activity, null, "app-3", IaAdType.Text, 0, null, events));
	}

	/** The server's default ad reports onIaDefaultAdReceived too; a failed request onIaAdFailed. */
	@Test
	public void eventsTellDefaultAdsAndFailures() throws Exception {
		MiterixAd ad = showBanner(keywords("knitting"));
		// For knitting the server answers with its default ad. requestAd reports onIaAdReceived
		// first, then onIaDefaultAdReceived because the X-Default-Ad header is present.
		assertEquals("[onIaAdReceived, onIaDefaultAdReceived]", events.names.toString());
		assertTrue(shownAd(ad.getAdView()).contains("default: Advertise here"));

		// With the server stopped the request throws, so requestAd reports onIaAdFailed. The
		// finally block restarts the server for the tests that follow.
		AdTestSupport.stopStub();
		try {
			AdTestSupport.Events failed = new AdTestSupport.Events();
			activity.setContentView(new MiterixAd(activity, "app-1", IaAdType.Banner, 0, null, failed));
			await("the failure", () -> !failed.names.isEmpty());
			assertEquals("[onIaAdFailed]", failed.names.toString());
		} finally {
			AdTestSupport.startStub();
		}
	}

	/** Targeting set later goes into the next request; the alignment places the ad in its view. */
	@Test
	public void settersChangeTheNextRequestAndThePlace() throws Exception {
		Hashtable<IaOptionalParams, String> metaData = keywords("news");
		metaData.put(IaOptionalParams.Key_Age, "30");
		metaData.put(IaOptionalParams.Key_RequiredAdWidth, "320");
		metaData.put(IaOptionalParams.Key_RequiredAdHeight, "50");
		MiterixAd ad = showBanner(metaData);
		// MiterixAdView.setOptionalParam replaces a key where it stands and appends a new one. So
		// a=30 becomes a=40 in place, k=news becomes k=music, and g=f goes at the end, as the
		// expected request shows.
		ad.setAdKeywords("music");
		ad.setAge(40);
		ad.setGender("f");
		ad.setAdAlignment(MiterixAd.IaAdAlignment.CENTER);

		// With no refresh interval, hiding and then showing the ad is what triggers the next
		// request.
		ad.setVisibility(View.GONE);
		ad.setVisibility(View.VISIBLE);
		await("the next ad", () -> events.count("onIaAdReceived") == 2);
		await("the request", () -> requestsWith("getAd?id=app-1&t=Banner&d=&n=cell&a=40&k=music&rw=320&rh=50&g=f").size() == 1);
		assertTrue(shownAd(ad.getAdView()).contains("keywords music"));

		int[] rules = ((RelativeLayout.LayoutParams) webViewOf(ad.getAdView()).getLayoutParams()).getRules();
		// These are the seven rules from ALIGN_PARENT_LEFT to CENTER_VERTICAL. Only
		// CENTER_HORIZONTAL and CENTER_VERTICAL are RelativeLayout.TRUE (-1), because
		// setAdAlignment writes 0 to the other four of the six rules it manages.
		assertEquals("[0, 0, 0, 0, 0, -1, -1]", Arrays.toString(Arrays.copyOfRange(rules, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL + 1)));
	}

	/** Sizes in dp become pixels by the density; the size that comes with the ad wins. */
	@Test
	@Config(qualifiers = "hdpi")
	public void retrievedSizeWinsAndIsScaledByDensity() throws Exception {
		Hashtable<IaOptionalParams, String> metaData = keywords("travel");
		metaData.put(IaOptionalParams.Key_RequiredAdHeight, "50");
		metaData.put(IaOptionalParams.Key_OptionalAdWidth, "300");
		MiterixAd ad = new MiterixAd(activity, "app-1", IaAdType.Banner, 0, metaData, events);
		// Before any ad arrives, the width is WRAP_CONTENT (-2), while the required height of 50
		// dp becomes 75 pixels at hdpi's density of 1.5.
		assertEquals(-2, ad.getLayoutParams().width);
		assertEquals(75, ad.getLayoutParams().height);
		activity.setContentView(ad);

		await("the ad", () -> events.count("onIaAdReceived") == 1);
		// The width that came with the ad is 300 dp. calcAdWidth turns it into Math.round(300 ×
		// 1.5) = 450 pixels, which both the ad and its WebView take.
		assertEquals(300, ad.getAdView().getRetrievedAdWidth());
		assertEquals(450, ad.getLayoutParams().width);
		assertEquals(75, ad.getLayoutParams().height);
		assertEquals(450, webViewOf(ad.getAdView()).getLayoutParams().width);
	}

	/** A failed validation gives no ad, a log line and false. */
	@Test
	public void invalidParametersShowNoAd() throws Exception {
		FrameLayout layout = new FrameLayout(activity);
		Hashtable<IaOptionalParams, String> badSize = keywords("news");
		badSize.put(IaOptionalParams.Key_RequiredAdWidth, "abc");

		assertFalse(MiterixAd.displayAd(null, layout, "app-14", IaAdType.Banner, 0));
		assertFalse(MiterixAd.displayAd(activity, layout, "", IaAdType.Banner, 0));
		assertFalse(MiterixAd.displayAd(activity, layout, "app-14", IaAdType.Banner, 0, badSize));
		// The constructor refuses the same bad size and creates no ad view.
		assertEquals(null, new MiterixAd(activity, "app-14", IaAdType.Banner, 0, badSize).getAdView());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the check fails before any request is made.
		assertFalse(MiterixAd.displayAd(activity, layout, "app-14", IaAdType.Banner, 0));

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
		// The network is still missing here, yet the expected log ends with the permission
		// message, so the permission is checked first.
		assertFalse(MiterixAd.displayAd(activity, layout, "app-14", IaAdType.Banner, 0));

		assertEquals(0, layout.getChildCount());
		assertEquals(0, requestsWith("app-14").size());
		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiterixAd")) {
			if (item.type == Log.ERROR) logged.append(item.msg).append('\n');
		}
		// One error line per refused call, in order. The bad size is logged twice, once by
		// displayAd and once by the constructor.
		assertEquals("appContext is null\nappID is null or empty\nRequiredWidth and/or RequiredHeight are invalid\n"
				+ "RequiredWidth and/or RequiredHeight are invalid\nNo internet connection\nREAD_PHONE_STATE permission is missing\n",
				logged.toString());
	}

	/** The handler gives the response and its whole body. */
	@Test
	public void noopResponseHandlerGivesResponseAndBody() throws Exception {
		String stub = "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/simpleM2M/";
		// Sent straight to the server's port, without the proxy route planner that MiterixAdView's
		// execute uses.
		Pair<HttpResponse, String> ad = new DefaultHttpClient().execute(new HttpGet(stub + "getAd?id=app-15&k=music"), new NoopResponseHandler());
		assertEquals(200, ad.first.getStatusLine().getStatusCode());
		assertTrue(ad.second.contains("keywords music: Concert tickets"));

		// A refused request still gives its status and body, not an exception.
		Pair<HttpResponse, String> refused = new DefaultHttpClient().execute(new HttpGet(stub + "getAd?k=music"), new NoopResponseHandler());
		assertEquals(400, refused.first.getStatusLine().getStatusCode());
		assertEquals("no app id", refused.second);

		Pair<HttpResponse, String> noContent = new NoopResponseHandler().handleResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));
		assertEquals(204, noContent.first.getStatusLine().getStatusCode());
		// A response with no entity gives a null body.
		assertNull(noContent.second);
	}
}
