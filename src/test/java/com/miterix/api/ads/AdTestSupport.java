package com.miterix.api.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the ad network's stand-in (stubs/AdNetworkStub.java) on the port of the tests' proxy
 * setting, keeps the requests that it prints, and records the listener's events.
 */
final class AdTestSupport {
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static Process stub;

	/** The permissions that an app using the library declares, granted. */
	static void setUpApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE");
		startStub();
	}

	static synchronized void startStub() throws Exception {
		if (stub != null && stub.isAlive()) return;
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdNetworkStub.java",
				System.getProperty("http.proxyPort")).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String first = out.readLine();
		assertTrue("stand-in did not start: " + first, first != null && first.contains("listening"));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) requests.add(line);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		Process started = stub;
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
	}

	static synchronized void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The request lines that the stand-in printed containing the given text. */
	static List<String> requestsWith(String text) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String line : requests) if (line.contains(text)) found.add(line);
		}
		return found;
	}

	static WebView webViewOf(ViewGroup adView) {
		return (WebView) adView.getChildAt(0);
	}

	/** The page that the ad view's WebView shows. */
	static String shownAd(ViewGroup adView) {
		return shadowOf(webViewOf(adView)).getLastLoadDataWithBaseURL().data;
	}

	/** A click on the first link of the shown ad that starts with the given text. */
	static void clickLink(ViewGroup adView, String start) {
		Matcher link = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(shownAd(adView));
		assertTrue("no link " + start, link.find());
		WebView webView = webViewOf(adView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
	}

	/** Records the events that the library reports, by name. */
	static class Events implements MiterixAdListener {
		final List<String> names = Collections.synchronizedList(new ArrayList<String>());

		int count(String name) {
			return Collections.frequency(names, name);
		}

		public void onIaAdFailed() { names.add("onIaAdFailed"); }
		public void onIaAdReceived() { names.add("onIaAdReceived"); }
		public void onIaDefaultAdReceived() { names.add("onIaDefaultAdReceived"); }
		public void onIaDismissScreen() { names.add("onIaDismissScreen"); }
		public void onIaAdClicked() { names.add("onIaAdClicked"); }
		public void onIaAdResize() { names.add("onIaAdResize"); }
		public void onIaAdResizeClosed() { names.add("onIaAdResizeClosed"); }
		public void onIaAdExpand() { names.add("onIaAdExpand"); }
		public void onIaAdExpandClosed() { names.add("onIaAdExpandClosed"); }
	}
}
