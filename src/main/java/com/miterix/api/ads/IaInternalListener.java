package com.miterix.api.ads;

/**
 * Listener interface for handling different events in the end of ad requests
 *
 */
interface IaInternalListener {

	/**
	 * Called if the ad fails to load.
	 */
	public void onIaAdFailed();

	/**
	 * Called if ad loads or returns default.
	 */
	public void onIaAdReceived();

	/**
	 * Called if ad loads default ad.
	 */
	public void onIaDefaultAdReceived();

	/**
	 * Called if the ad ended showing a full-screen view.
	 */
	public void onIaDismissScreen();

	/**
	 * Called when the user is clicking the ad.
	 */
	public void onIaAdClicked();

	/**
	 * Called if the ad modifying the View.
	 */
	public void onIaAdResize();

	/**
	 * Called if the ad finished modifying the View.
	 */
	public void onIaAdResizeClosed();

	/**
	 * Called when the ad is expanding the View.
	 */
	public void onIaAdExpand();

	/**
	 * Called after the ad expanded.
	 */
	public void onIaAdExpandClosed();

	/**
	 * Called if the fullscreen activity is being closed.
	 */
	public void closeFullScreen();
}
