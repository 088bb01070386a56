/*
 * Robolectric tests drive MiterixAd through the screens it opens: the interstitial, the in-app
 * browser after a click, the expanded ad and an in-place resize. Each test builds an ad on a fresh
 * Activity and waits on the callbacks that the shared Events listener records. It clicks links
 * inside the ad's WebView, then reads the Intent the activity started and builds
 * MiterixFullScreenView from it. The UiThreadWebView shadow makes every WebView load off the main
 * looper throw, so each test also checks that loads happen on the UI thread.
 */
package com.miterix.api.ads;

import static com.miterix.api.ads.AdTestSupport.await;
import static com.miterix.api.ads.AdTestSupport.clickLink;
import static com.miterix.api.ads.AdTestSupport.shownAd;
import static com.miterix.api.ads.AdTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.miterix.api.ads.MiterixAd.IaAdType;
import com.miterix.api.ads.MiterixAd.IaOptionalParams;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Interstitial, click into the in-app browser, expand and resize, against the stand-in's ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiterixFullScreenTest.UiThreadWebView.class)
public class MiterixFullScreenTest {
	/**
	 * Rebuilt by setUp before each test, so started intents and content views never carry over
	 * between tests.
	 */
	private Activity activity;
	/**
	 * Records callback names in arrival order; tests compare both counts and the exact sequence.
	 */
	private final AdTestSupport.Events events = new AdTestSupport.Events();

	/** A WebView that, as the platform's does, refuses to load from a thread other than the UI thread. */
	@Implements(WebView.class)
	public static class UiThreadWebView extends ShadowWebView {
		/**
		 * A load from a background thread sees a looper other than the main one and fails with the
		 * thread's name, which surfaces in the test's stack trace.
		 */
		private static void checkThread() {
			if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
		}

		/**
		 * Checks the thread first, then delegates so ShadowWebView still records the URL that
		 * getLastLoadedUrl returns.
		 */
		@Implementation
		protected void loadUrl(String url) {
			checkThread();
			super.loadUrl(url);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			checkThread();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Before
	public void setUp() throws Exception {
		AdTestSupport.setUpApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Keywords "sports" and the 320x50 size set here are what the browser URL's k=sports and the
	 * restored size in resizeAndUndo expect.
	 */
	private MiterixAd showBanner() throws Exception {
		Hashtable<IaOptionalParams, String> metaData = new Hashtable<IaOptionalParams, String>();
		metaData.put(IaOptionalParams.Key_Keywords, "sports");
		metaData.put(IaOptionalParams.Key_RequiredAdWidth, "320");
		metaData.put(IaOptionalParams.Key_RequiredAdHeight, "50");
		MiterixAd ad = new MiterixAd(activity, "app-6", IaAdType.Banner, 0, metaData, events);
		activity.setContentView(ad);
		// Requires exactly one onIaAdReceived, so a duplicate delivery keeps the wait from
		// passing.
		await("the ad", () -> events.count("onIaAdReceived") == 1);
		return ad;
	}

	/** The full screen that the ad started, created. */
	private MiterixFullScreenView startedScreen() {
		// getNextStartedActivity removes the intent, so tests that inspect extras first use
		// peekNextStartedActivity and leave it for this call.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MiterixFullScreenView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MiterixFullScreenView.class, intent).setup().get();
	}

	/**
	 * Child 0 of the content view is the screen's own layout; tests index its children (1 is the
	 * ad view or toolbar).
	 */
	private static ViewGroup screenLayout(MiterixFullScreenView screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The interstitial shows its ad; its close ends the screen with onIaDismissScreen. */
	@Test
	public void interstitialShowsItsAdAndCloses() throws Exception {
		assertTrue(MiterixAd.displayInterstitialAd(activity, null, "app-4", events));
		MiterixFullScreenView screen = startedScreen();
		// Before the ad arrives the screen shows a loading image, so this runs ahead of the await.
		assertTrue(shownAd(screenLayout(screen)).contains("iaLoading.gif"));
		await("the interstitial", () -> events.count("onIaAdReceived") == 1);
		MiterixAdView adView = (MiterixAdView) screenLayout(screen).getChildAt(1);
		assertTrue(shownAd(adView).contains("for app-4 (Interstitial)"));

		clickLink(adView, "miterix://close");
		// The exact list also proves no other callback, such as a click, fired.
		assertEquals("[onIaAdReceived, onIaDefaultAdReceived, onIaDismissScreen]", events.names.toString());
		assertTrue(screen.isFinishing());
	}

	/** A click reports onIaAdClicked and opens the in-app browser with its toolbar. */
	@Test
	public void clickOpensTheInAppBrowser() throws Exception {
		MiterixAd ad = showBanner();
		clickLink(ad.getAdView(), "http://wv.adserver.example/simpleM2M/landing");
		assertEquals(1, events.count("onIaAdClicked"));
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra("BROWSER", false));
		// The landing link's URL gets the app id and matched keyword appended.
		assertEquals("http://wv.adserver.example/simpleM2M/landing?id=app-6&k=sports", intent.getStringExtra("URL"));

		MiterixFullScreenView browser = startedScreen();
		assertEquals(intent.getStringExtra("URL"), shadowOf(webViewOf(screenLayout(browser))).getLastLoadedUrl());
		// The toolbar is added after the page load starts, so the test polls until the layout has
		// two children.
		await("the toolbar", () -> screenLayout(browser).getChildCount() == 2);
		ViewGroup toolbar = (ViewGroup) screenLayout(browser).getChildAt(1);
		assertEquals(4, toolbar.getChildCount());
		Button close = (Button) toolbar.getChildAt(3);
		// A positive intrinsic width shows the close button's image was loaded, not left blank.
		assertTrue(close.getBackground().getIntrinsicWidth() > 0);
		close.performClick();
		assertEquals(1, events.count("onIaDismissScreen"));
		assertTrue(browser.isFinishing());
	}

	/** An expand opens the expanded screen on the asked URL; its close reports onIaAdExpandClosed. */
	@Test
	public void expandOpensTheExpandedScreen() throws Exception {
		MiterixAd ad = showBanner();
		clickLink(ad.getAdView(), "miterix://expand");
		assertEquals(1, events.count("onIaAdExpand"));
		Intent intent = shadowOf(activity).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra("EXPANDED", false));
		assertTrue(intent.getBooleanExtra("BUTTON", false));

		MiterixFullScreenView screen = startedScreen();
		MiterixAdView expanded = (MiterixAdView) screenLayout(screen).getChildAt(1);
		assertEquals("http://wv.adserver.example/simpleM2M/expanded?id=app-6", shadowOf(webViewOf(expanded)).getLastLoadedUrl());
		((Button) expanded.getChildAt(1)).performClick();
		assertEquals(1, events.count("onIaAdExpandClosed"));
		assertTrue(screen.isFinishing());
	}

	/** A resize gives the view the asked size; undoing it restores the size. */
	@Test
	public void resizeAndUndo() throws Exception {
		MiterixAd ad = showBanner();
		clickLink(ad.getAdView(), "miterix://resize");
		assertEquals(1, events.count("onIaAdResize"));
		// The width is applied to the ad's layout params but the height to its WebView's, so both
		// are checked.
		assertEquals(300, ad.getLayoutParams().width);
		assertEquals(250, webViewOf(ad.getAdView()).getLayoutParams().height);

		clickLink(ad.getAdView(), "miterix://close");
		assertEquals(1, events.count("onIaAdResizeClosed"));
		// Undoing the resize returns to the 320x50 asked for in showBanner's metadata.
		assertEquals(320, ad.getLayoutParams().width);
		assertEquals(50, webViewOf(ad.getAdView()).getLayoutParams().height);
	}
}
