/*
 * Sets up three ads on one screen. The ad declared in the layout gets a listener, a Text ad is
 * built in code and put into the ads container, and a button opens an interstitial. Each ad
 * reports its events through its own LoggingListener, which logs them under TAG with the ad's
 * name; ExampleRun reads them back in that form.
 */
package com.miterix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.miterix.api.ads.MiterixAd;
import com.miterix.api.ads.MiterixAdListener;

import java.util.Hashtable;

/**
 * Example app: an ad declared in the layout, a second one added in code, and an interstitial
 * opened from a button.
 */
public class ExampleActivity extends Activity {
	/**
	 * ExampleRun reads the log lines under this tag to follow each ad's events.
	 */
	static final String TAG = "MiterixExample";
	static final String APP_ID = "example-app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, or findViewById returns null for the ad and for the
		// container.
		setContentView(R.layout.main);
		((MiterixAd) findViewById(R.id.xml_ad)).setMiterixListener(new LoggingListener("xml ad"));

		Hashtable<MiterixAd.IaOptionalParams, String> metaData = new Hashtable<MiterixAd.IaOptionalParams, String>();
		metaData.put(MiterixAd.IaOptionalParams.Key_Keywords, "travel");
		MiterixAd.displayAd(this, (ViewGroup) findViewById(R.id.ads), APP_ID, MiterixAd.IaAdType.Text, 60, metaData,
				new LoggingListener("code ad"));

		findViewById(R.id.show_interstitial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MiterixAd.displayInterstitialAd(ExampleActivity.this, null, APP_ID, new LoggingListener("interstitial"));
			}
		});
	}

	/** Logs each event of one ad. */
	static class LoggingListener implements MiterixAdListener {
		private final String ad;

		LoggingListener(String ad) {
			this.ad = ad;
		}

		private void log(String event) {
			// Each line reads like "code ad: onIaAdReceived", the text that ExampleRun waits for.
			Log.i(TAG, ad + ": " + event);
		}

		public void onIaAdFailed() { log("onIaAdFailed"); }
		public void onIaAdReceived() { log("onIaAdReceived"); }
		public void onIaDefaultAdReceived() { log("onIaDefaultAdReceived"); }
		public void onIaDismissScreen() { log("onIaDismissScreen"); }
		public void onIaAdClicked() { log("onIaAdClicked"); }
		public void onIaAdResize() { log("onIaAdResize"); }
		public void onIaAdResizeClosed() { log("onIaAdResizeClosed"); }
		public void onIaAdExpand() { log("onIaAdExpand"); }
		public void onIaAdExpandClosed() { log("onIaAdExpandClosed"); }
	}
}
