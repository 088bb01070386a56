/*
 * Holds the ad server base addresses, a relative report page path and the log tag shared across
 * the package.
 */
package com.miterix.api.ads;

class MiterixDefines {

	// URL's
	protected static String HOST_URL = "http://wv.adserver.example/simpleM2M/";
	protected static String TEST_HOST_URL = "http://test01.adserver.example:8080/simpleM2M/";
	protected static String REGISTER_URL = "http://register.adserver.example/simpleM2M/";
	
	protected static String UNIQUE_IDS_REPORT_PAGE = "actions/createClient?";

	// Tag for debugging
	protected static final String IA = "MiterixAd";
}
