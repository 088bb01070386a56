package com.miterix.api.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;

/**
 * Main view for showing a full screen ad, created either by the user or the
 * ads.
 * 
 */
public class MiterixFullScreenView extends Activity implements
		IaInternalListener {

	/** WebView displaying the ad */
	private WebView webview;

	/** Base URL of the WebView (for specific behaviors) */
	private String baseURL;

	/** The intent that was used to launch the activity */
	private Intent launchIntent;

	/** Indicates if the activity is shown as an in-app browser. */
	private boolean isBrowser;

	/** Ad listener for internal use */
	static MiterixAdListener iaAdListener;

	static MiterixAdListener getIaAdListener() {
		return iaAdListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		launchIntent = getIntent();
		isBrowser = launchIntent.getBooleanExtra("BROWSER", false);
		baseURL = launchIntent.getStringExtra("BASE_URL");

		if (isBrowser) {
			webview = new WebView(this);
			rl.addView(webview, lp);
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				IaSettings.setPlugins(webSettings);
			} else {
				webSettings.setPluginsEnabled(true);
			}
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSaveFormData(false);
			webSettings.setSavePassword(false);

			// Load the URL, on the UI thread as the WebView requires.
			Runnable t = new Runnable() {
				public void run() {
					webview.loadUrl(launchIntent.getStringExtra("URL"));
				}
			};
			runOnUiThread(t);
			// To prevent the application from loading the URL in the phone's
			// default browser.
			webview.setWebViewClient(new WebViewClient() {

				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					view.setVisibility(View.GONE);
					if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
						try {

							Intent intent = null;

							if (failingUrl.startsWith("tel:")) {
								intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse(failingUrl));
							} else {
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(failingUrl));
							}

							if (intent != null) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}

						} catch (Exception e) {
						}
					}
					finish();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("file://")) {
						view.goForward();
					} else {
						view.loadUrl(url);
					}

					// return true - this means: we override every url loading
					// here!
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// If google play URL was found, forward this to market
					// protocol.
					if (url.contains("play.google.com/store")) {

						// Play store URL with app id.
						if (url.contains("apps/details?id=")) {
							view.loadUrl("market://details?id="
									+ url.substring(url.indexOf("=") + 1));
						}
						// Play store URL with publisher name.
						else if (url.contains("search?q=pub:")) {
							view.loadUrl("market://search?q=pub:"
									+ url.substring(url.lastIndexOf(":") + 1));
						}
						// Play store URL with search string.
						else if (url.contains("search?q=")) {
							view.loadUrl("market://search?q="
									+ url.substring(url.indexOf("=") + 1));

						}
					}
				}

			});

			// To handle file downloads events.
			webview.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimeType,
						long contentLength) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(Uri.parse(url), mimeType);
					try {
						startActivity(viewIntent);
						finish();
					} catch (Exception e) {
					}
				}

			});

			// The toolbar's images come from the network, which the UI thread may not use: the
			// toolbar is built on a thread of its own and added on the UI thread.
			new Thread() { public void run() { try {
				// *********** To create a toolbar on the bottom of the view
				// ******************
				RelativeLayout toolbar = new RelativeLayout(MiterixFullScreenView.this);
				RelativeLayout.LayoutParams toolbarlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, 50);
				toolbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				toolbar.setLayoutParams(toolbarlp);
				Bitmap barBg = BitmapFactory
						.decodeStream((InputStream) new URL(
								"http://cdn2.adserver.example/m2m-statics/ia_bar_bg.png")
								.getContent());

				BitmapDrawable barBgDrawable = new BitmapDrawable(barBg);
				barBgDrawable.setTileModeX(Shader.TileMode.REPEAT);
				toolbar.setBackgroundDrawable(barBgDrawable);

				// ************ Adding a Back Button
				// **********************************
				Button back = new Button(MiterixFullScreenView.this);
				Bitmap backBmp = BitmapFactory
						.decodeStream((InputStream) new URL(
								"http://cdn2.adserver.example/m2m-statics/ia_back.png")
								.getContent());

				BitmapDrawable backDrawable = new BitmapDrawable(backBmp);
				backDrawable.setGravity(Gravity.CENTER);
				back.setBackgroundDrawable(backDrawable);
				RelativeLayout.LayoutParams backlp = new RelativeLayout.LayoutParams(
						50, 50);
				backlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				back.setLayoutParams(backlp);
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (webview.canGoBack())
							webview.goBack();

					}
				});
				// ************ End Of Back Button *****************************

				// ************ Adding a Forward Button
				// **********************************
				Button forward = new Button(MiterixFullScreenView.this);
				Bitmap forwardBmp = BitmapFactory
						.decodeStream((InputStream) new URL(
								"http://cdn2.adserver.example/m2m-statics/ia_forward.png")
								.getContent());

				BitmapDrawable forwardDrawable = new BitmapDrawable(forwardBmp);
				forwardDrawable.setGravity(Gravity.CENTER);
				forward.setBackgroundDrawable(forwardDrawable);

				RelativeLayout.LayoutParams forwardlp = new RelativeLayout.LayoutParams(
						50, 50);
				forwardlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				forwardlp.leftMargin = 50;
				forward.setLayoutParams(forwardlp);
				forward.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (webview.canGoForward()) {
							webview.goForward();
						}

					}
				});
				// ************ End Of Forward Button
				// *******************************************//

				// ************* Refresh Button
				// ***********************************************//
				Button refresh = new Button(MiterixFullScreenView.this);
				Bitmap refreshBmp = BitmapFactory
						.decodeStream((InputStream) new URL(
								"http://cdn2.adserver.example/m2m-statics/ia_refresh.png")
								.getContent());

				BitmapDrawable refreshDrawable = new BitmapDrawable(refreshBmp);
				refreshDrawable.setGravity(Gravity.CENTER);
				refresh.setBackgroundDrawable(refreshDrawable);

				RelativeLayout.LayoutParams refreshlp = new RelativeLayout.LayoutParams(
						50, 50);
				refreshlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				refreshlp.leftMargin = 100;
				refresh.setLayoutParams(refreshlp);

				refresh.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						webview.reload();

					}
				});
				// ************* End of Refresh Button
				// ******************************************//

				// ************** Close Button
				// ********************************************//
				Button close = new Button(MiterixFullScreenView.this);
				Bitmap closeBmp = BitmapFactory
						.decodeStream((InputStream) new URL(
								"http://cdn2.adserver.example/m2m-statics/ia_close.png")
								.getContent());

				BitmapDrawable closeDrawable = new BitmapDrawable(closeBmp);
				closeDrawable.setGravity(Gravity.CENTER);
				close.setBackgroundDrawable(closeDrawable);

				RelativeLayout.LayoutParams closelp = new RelativeLayout.LayoutParams(
						50, 50);
				closelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				close.setLayoutParams(closelp);
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onIaDismissScreen();
						finish();
					}
				});
				// ************** End of Close Button
				// ******************************************//
				toolbar.addView(back);
				toolbar.addView(forward);
				toolbar.addView(refresh);
				toolbar.addView(close);
				// *********** End of creating toolbar
				// *****************************//

				runOnUiThread(new Runnable() {
					public void run() {
						rl.addView(toolbar);
					}
				});
			} catch (Exception e) {
				Log.e(MiterixDefines.IA, "the browser's toolbar failed: " + e);
			}
			} }.start();

		}
		else {
			// Create the webview and apply it's settings
			webview = new WebView(this);
			webview.setPadding(0, 0, 0, 0);
			rl.addView(webview, lp);
			// Show "loading" picture if the ad loading takes time, on the UI thread as the WebView
			// requires.
			Runnable t = new Runnable() {
				public void run() {
					webview.loadDataWithBaseURL("", "<html><head><style>"
							+ "body{margin: 0;padding: 0;background:#eeeeee;height: 100%;width:100%;" +
									"text-align:center;display:table;vertical-align:middle;} img{border: 0;} #iaLoading" +
									" {display:table-cell;vertical-align:middle;}" +
									"</style></head><body>" +
									"<div id=\"iaLoading\"><img src=\"http://cdn2.adserver.example/m2m-statics/iaLoading.gif\" /></div>" +
									"</body></html>", "text/html", "utf-8",
									null);
				}
			};
			runOnUiThread(t);

			MiterixAdView adView;

			// Expanding an ad.
			if (launchIntent.getBooleanExtra("EXPANDED", false)) {
				adView = new MiterixAdView(this,
						launchIntent.getStringExtra("URL"),
						launchIntent.getBooleanExtra("BUTTON", false));
			// Launching an interstitial ad.
			} else {
				adView = new MiterixAdView(this,
						launchIntent.getStringExtra("APP_ID"),
						MiterixAd.IaAdType.Interstitial, 0,
						launchIntent.getStringExtra("DIST_ID"),
						launchIntent.getStringExtra("OPT_PARAMS"),
						launchIntent.getBooleanExtra("TEST", false), null);
			}
			adView.setInternalListener(this);
			rl.addView(adView, lp);
		}

		setContentView(rl);

	}

	// To handle Back button click
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (isBrowser) {
				finish();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Called when a close button is clicked.<br>
	 * Closes the full screen activity.
	 */
	@Override
	public void closeFullScreen() {
		finish();
	}

	@Override
	public void onIaAdReceived() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdReceived();
		}
	}

	@Override
	public void onIaDefaultAdReceived() {
		if (iaAdListener != null) {
			iaAdListener.onIaDefaultAdReceived();
		}
	}

	@Override
	public void onIaAdFailed() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdFailed();
		}
	}

	@Override
	public void onIaAdClicked() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdClicked();
		}
	}

	@Override
	public void onIaAdResize() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdResize();
		}
	}

	@Override
	public void onIaAdResizeClosed() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdResizeClosed();
		}
	}

	@Override
	public void onIaAdExpand() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdExpand();
		}
	}

	@Override
	public void onIaAdExpandClosed() {
		if (iaAdListener != null) {
			iaAdListener.onIaAdExpandClosed();
		}
	}

	@Override
	public void onIaDismissScreen() {
		if (iaAdListener != null) {
			iaAdListener.onIaDismissScreen();
		}
	}

	static void setMiterixListener(MiterixAdListener listener) {
		iaAdListener = listener;
	}

}
