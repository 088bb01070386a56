/*
 * Checks the refresh cycle of a Banner ad with a two-second interval by replacing its scheduler
 * with ManualScheduler. A scheduled task is only stored, and the test runs it with elapse, so each
 * refresh happens exactly when the test asks. Each run fetches on the test thread and posts the
 * result to the main looper, which awaitAds drives until the expected count of onIaAdReceived
 * events arrives. After each ad, the view schedules its next refresh on the clock again.
 */
package com.miterix.api.ads;

import static com.miterix.api.ads.AdTestSupport.await;
import static com.miterix.api.ads.AdTestSupport.requestsWith;
import static com.miterix.api.ads.AdTestSupport.shownAd;
import static com.miterix.api.ads.AdTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.miterix.api.ads.MiterixAd.IaAdType;
import com.miterix.api.ads.MiterixAd.IaOptionalParams;

import java.util.Hashtable;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Auto-refresh, visibility, screen state, cleanUp and the unique-id report, on a clock that the test drives. */
@RunWith(RobolectricTestRunner.class)
public class MiterixAdRefreshTest {
	private Activity activity;
	private final AdTestSupport.Events events = new AdTestSupport.Events();
	private final ManualScheduler clock = new ManualScheduler();

	/** The view's scheduler, with the timer replaced by the test's hand. */
	static class ManualScheduler extends MiterixAdViewScheduler {
		TimerTask task;
		int seconds;

		@Override
		synchronized void scheduleTask(TimerTask timerTask, int timeInterval) {
			// An interval of zero or less leaves nothing due, so task stays null.
			task = timeInterval > 0 ? timerTask : null;
			seconds = timeInterval;
		}

		@Override
		synchronized void cancelRefreshTask() {
			task = null;
		}

		@Override
		public synchronized boolean getIsBusy() {
			return task != null;
		}

		/** The interval passes: the scheduled task runs. */
		void elapse() {
			// The task is cleared before it runs, so a task that the run schedules again shows as
			// a new one. elapse needs a due task, or due is null.
			TimerTask due = task;
			task = null;
			due.run();
		}
	}

	@Before
	public void setUp() throws Exception {
		AdTestSupport.setUpApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private MiterixAd showAd(String appID) throws Exception {
		Hashtable<IaOptionalParams, String> metaData = new Hashtable<IaOptionalParams, String>();
		metaData.put(IaOptionalParams.Key_Keywords, "news");
		MiterixAd ad = new MiterixAd(activity, appID, IaAdType.Banner, 2, metaData, events);
		// Swapped in before the ad is shown, so the reschedule after each ad goes to this clock
		// and not to a timer.
		ad.getAdView().refreshScheduler = clock;
		activity.setContentView(ad);
		awaitAds(1);
		return ad;
	}

	private void awaitAds(int count) throws InterruptedException {
		await(count + " ads", () -> events.count("onIaAdReceived") == count);
	}

	/** A new ad every interval while shown; none while hidden or with the screen off. */
	@Test
	public void refreshesEveryIntervalWhileShown() throws Exception {
		MiterixAd ad = showAd("app-9");
		assertEquals(2, clock.seconds);
		String first = shownAd(ad.getAdView());

		clock.elapse();
		awaitAds(2);
		assertNotEquals(first, shownAd(ad.getAdView()));
		assertEquals(2, clock.seconds);

		// Hiding the ad must cancel the due task, and showing it again must fetch a new ad at
		// once, without elapse.
		ad.setVisibility(View.GONE);
		assertNull(clock.task);
		ad.setVisibility(View.VISIBLE);
		awaitAds(3);
		assertTrue(clock.task != null);

		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(activity.getMainLooper()).idle();
		assertNull(clock.task);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		awaitAds(4);

		// The app goes to the background and comes back: the screen state is still followed.
		View window = activity.getWindow().getDecorView();
		window.dispatchWindowVisibilityChanged(View.GONE);
		assertNull(clock.task);
		window.dispatchWindowVisibilityChanged(View.VISIBLE);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		awaitAds(5);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(activity.getMainLooper()).idle();
		assertNull(clock.task);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		awaitAds(6);

		// The new interval holds for later refreshes: the ad fetched after elapse schedules the
		// next one in 5 seconds, since the view reschedules with its original interval.
		ad.setRefreshInterval(5);
		assertEquals(5, ad.getRefreshInterval());
		clock.elapse();
		awaitAds(7);
		assertEquals(5, clock.seconds);
		await("seven requests", () -> requestsWith("GET http://wv.adserver.example/simpleM2M/getAd?id=app-9&").size() == 7);
	}

	/** The ids are reported before the first ad; a refused report is sent again by the next refresh. */
	@Test
	public void uniqueIdsAreReportedUntilAccepted() throws Exception {
		// The flag is static and outlives earlier tests, so it is set to true to make this ad send
		// the report.
		MiterixAdView.isUIDReportStatusFailed = true;
		showAd("app-10");
		await("the refused report", () -> requestsWith("400 GET http://register.adserver.example/simpleM2M/actions/createClient?appId=app-10").size() == 1);
		assertTrue(MiterixAdView.isUIDReportStatusFailed);

		// From here the report carries androidId=device-10, and the test expects it to be accepted
		// with 200. That clears the flag, so the third refresh sends no report: two reports in
		// all.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-10");
		clock.elapse();
		awaitAds(2);
		assertFalse(MiterixAdView.isUIDReportStatusFailed);
		clock.elapse();
		awaitAds(3);
		await("the ads", () -> requestsWith("getAd?id=app-10&").size() == 3);
		assertEquals(1, requestsWith("200 GET http://register.adserver.example/simpleM2M/actions/createClient?appId=app-10&androidId=device-10").size());
		assertEquals(2, requestsWith("createClient?appId=app-10").size());
	}

	/** After cleanUp no refresh, no screen receiver and the WebView released. */
	@Test
	public void cleanUpStopsEverything() throws Exception {
		MiterixAd ad = showAd("app-13");
		TimerTask scheduled = clock.task;
		android.webkit.WebView webView = webViewOf(ad.getAdView());
		int receivers = shadowOf(activity.getApplication()).getRegisteredReceivers().size();

		ad.cleanUp();
		assertNull(clock.task);
		assertEquals(receivers - 1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		assertTrue(shadowOf(webView).wasDestroyCalled());

		// requestAd returns at once when the view is cleaned up, so neither the old task nor the
		// broadcast may add a request. The pause gives any stray request thread time to reach the
		// server before counting.
		scheduled.run();
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(activity.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(1, requestsWith("getAd?id=app-13&").size());
		assertEquals(1, events.count("onIaAdReceived"));
	}
}
