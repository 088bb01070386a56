package com.miterix.api.ads;

/**
 * Listener interface for handling different events in the end of ad requests
 *
 */
public interface MiterixAdListener {

	/**
	 * Called if the ad fails to load.
	 */
	void onIaAdFailed();

	/**
	 * Called if ad loads or returns default.
	 */
	void onIaAdReceived();

	/**
	 * Called if ad loads default ad.
	 */
	void onIaDefaultAdReceived();

	/**
	 * Called if the ad ended showing a full-screen view.
	 */
	void onIaDismissScreen();

	/**
	 * Called when the user is clicking the ad.
	 */
	void onIaAdClicked();

	/**
	 * Called if the ad modifying the View.
	 */
	void onIaAdResize();

	/**
	 * Called if the ad finished modifying the View.
	 */
	void onIaAdResizeClosed();

	/**
	 * Called when the ad is expanding the View.
	 */
	void onIaAdExpand();

	/**
	 * Called after the ad expanded.
	 */
	void onIaAdExpandClosed();

}
