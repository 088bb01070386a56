package com.miterix.api.ads;

import android.webkit.WebSettings;

class IaSettings {

	/**
	 * Set device's WebSettings to allow plugin usage
	 * @param settings
	 */
	protected static void setPlugins(WebSettings settings) {
		
		settings.setPluginState(WebSettings.PluginState.ON);
	}
	
}
