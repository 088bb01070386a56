/*
 * Drives ExampleActivity under Robolectric and prints what each ad shows. It waits for the layout
 * ad and the code ad to report onIaAdReceived, then prints the page of each MiterixAd in the ads
 * container. It then clicks the button and builds MiterixFullScreenView from the intent that the
 * activity started, and waits for the interstitial's event before printing its page. To wait, it
 * runs the main looper while polling the log under ExampleActivity.TAG, since ads are fetched on
 * other threads and posted back. The full event log is printed last.
 */
package com.miterix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miterix.api.ads.MiterixAd;
import com.miterix.api.ads.MiterixFullScreenView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app under Robolectric, as a user would: the permissions granted, the activity
 * shown, then the interstitial's button pressed. Prints what the screens hold and the listener's
 * events. Started by example/run, with the ad network pointed at its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Without READ_PHONE_STATE the library refuses to show ads, as MiterixAdTest expects.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE");
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		awaitEvents("xml ad: onIaAdReceived", "code ad: onIaAdReceived");
		System.out.println("== ExampleActivity");
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.ads);
		for (int i = 0; i < ads.getChildCount(); i++) {
			View child = ads.getChildAt(i);
			if (child instanceof MiterixAd) {
				print(child.getId() == R.id.xml_ad ? "xml ad" : "code ad", child);
			}
		}

		activity.findViewById(R.id.show_interstitial).performClick();
		// Robolectric does not start the activity itself; it only records the intent, so the
		// screen is built here from that intent.
		Intent interstitial = shadowOf(activity).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(MiterixFullScreenView.class, interstitial).setup().get();
		awaitEvents("interstitial: onIaAdReceived");
		System.out.println("== MiterixFullScreenView");
		print("interstitial", screen.findViewById(android.R.id.content));

		System.out.println("== events");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
			System.out.println(item.msg);
		}
	}

	/** Prints the page of each WebView under the view. */
	private static void print(String name, View view) {
		if (view instanceof WebView) {
			// Fetched ads are loaded as data with a base URL; an expanded view loads a URL
			// instead, so the URL is the fallback.
			String data = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? null
					: shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			System.out.println(name + ": " + (data != null ? data : shadowOf((WebView) view).getLastLoadedUrl()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(name, ((ViewGroup) view).getChildAt(i));
		}
	}

	private static void awaitEvents(String... events) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder logged = new StringBuilder();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) logged.append(item.msg).append('\n');
			boolean all = true;
			// The trailing newline makes an event match only at the end of a log line.
			for (String event : events) all &= logged.indexOf(event + "\n") >= 0;
			if (all) return;
		}
		throw new AssertionError("no events " + List.of(events));
	}
}
