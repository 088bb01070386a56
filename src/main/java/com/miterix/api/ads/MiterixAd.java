/*
 * Builds an ad container view in one of three ways: from layout XML attributes, from constructor
 * arguments, or through the static displayAd calls. For Banner and Text it wraps one MiterixAdView
 * child; for Interstitial it instead starts the MiterixFullScreenView activity. Every path first
 * runs validateParams. It then turns the optional Hashtable into a query fragment, distribution
 * ID, test flag and alignment with the static helpers, and for Banners it picks the child's size
 * from retrieved, required or default values. After construction, visibility callbacks and a
 * screen-state BroadcastReceiver pause and resume the child's autorefresh, while the child's
 * events come back through the IaInternalListener methods and are forwarded to the user's
 * MiterixAdListener.
 */
package com.miterix.api.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Container view that either hosts one MiterixAdView (Banner or Text) or launches
 * MiterixFullScreenView (Interstitial). In the Interstitial case, or when validation fails,
 * adView stays null, and the getters and setters below rely on catching the resulting exception.
 * Internal ad events are forwarded to the user's listener.
 */
public class MiterixAd extends RelativeLayout implements IaInternalListener
{

	// instance of ad view
	protected MiterixAdView adView;
	// application context
	protected Context appContext;
	// ad listener
	protected MiterixAdListener iaAdListener;

	//  this parameter serves when the user leave the foreground. the previous settings are saved and if the user
	// come back to foreground these settings are set to the adView
	private boolean previousAutorefreshSetting = false;
	// indicated if the ad is in foreground or in background
	private boolean isInForeground;
	// broadcast receiver
	private BroadcastReceiver screenStateReceiver;
	/**
	 * True for layout-inflated instances; onVisibilityChanged uses it to treat their first
	 * appearance differently from programmatic ads, which request directly.
	 */
	private boolean isXML = true;
	/**
	 * Last visibility seen by onVisibilityChanged for XML instances; starting at INVISIBLE makes
	 * the first VISIBLE dispatch count as a change.
	 */
	private int currentVisibility = View.INVISIBLE;
	/**
	 * Set when the latest XML visibility dispatch differed from currentVisibility, cleared when it
	 * matched.
	 */
	private boolean isXmlVisibilityChanged = false;
	/**
	 * Limits an XML instance to one setRefreshInterval(1, true) call per visible period; it is
	 * cleared again when the view is hidden.
	 */
	private boolean isXmlRefreshed = false;

	/**
	 * Keys of the optional-parameter Hashtable callers pass in; every value is a String, and the
	 * static helpers below parse it into numbers, names or query pairs.
	 */
	public enum IaOptionalParams
	{
		Key_Age,
		Key_Distribution_Id,
		Key_Gender,
		Key_Keywords,
		Key_Alignment,
		Key_RequiredAdWidth,
		Key_RequiredAdHeight,
		Key_OptionalAdWidth,
		Key_OptionalAdHeight,
		Key_TestMode
	}

	/**
	 * Ordinal order matters: the XML adType attribute is an index into values(), so 0 is Banner, 1
	 * is Text and 2 is Interstitial.
	 */
	public enum IaAdType
	{
		Banner,
		Text,
		Interstitial,
	}

	/**
	 * The XML adAlignment attribute indexes values(), so 0 is TOP_LEFT and 7 is CENTER, while a
	 * programmatic Key_Alignment value must be the constant's name, such as "CENTER", because it
	 * goes through valueOf.
	 */
	public enum IaAdAlignment
	{
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT,
		CENTER_LEFT,
		CENTER,
		CENTER_RIGHT
	}

	/**
	 * Without an adView (interstitial) the listener is stored in MiterixFullScreenView's
	 * static field, which is shared by every interstitial, so the last caller wins. This
	 * synchronizes on the same monitor as setRefreshInterval and setMiterixAdView.
	 */
	public void setMiterixListener(MiterixAdListener listener)
	{
		synchronized (this)
		{
			iaAdListener = listener;
			// The child reports to this container rather than to the user's listener, and
			// iaAdListener is read only when an event arrives, so the listener can be replaced
			// later without touching the child.
			if (getAdView() != null) getAdView().setInternalListener(this);
			else MiterixFullScreenView.iaAdListener = listener;
		}
	}

	/**
	 * Switches this view to a software layer on API 11 and later. setLayerType is looked up by
	 * reflection, so it is only bound at run time; the Method comes from LinearLayout but is
	 * declared by View, so invoking it on this RelativeLayout works. Any failure is swallowed and
	 * the view keeps its default layer type.
	 */
	private void fixLayoutType()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				Method m = LinearLayout.class.getMethod("setLayerType", int.class, Paint.class);
				m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception e)
			{
			}
		}
	}

	// region constructors
	/**
	 * create new instance (internal use by the static display methods)
	 *
	 * @param context
	 */
	MiterixAd(Context context, boolean isInternal)
	{
		super(context);
		// Leaves adView null, registers no receiver and never sets isInForeground; displayAd
		// supplies the child afterwards through setMiterixAdView.
		isXML = false;
		appContext = context;
		fixLayoutType();
	}

	/**
	 * create new instance
	 *
	 * @param context
	 */
	public MiterixAd(Context context)
	{
		// Passing a null AttributeSet makes the XML constructor only log and create no child, so
		// an instance built this way has no adView.
		this(context, null, 0);
	}

	/**
	 * create new instance (layout XML)
	 *
	 * @param context
	 * @param attrs
	 */
	public MiterixAd(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * create new instance (layout XML)
	 *
	 * @param context
	 * @param attrs
	 * @param defaultStyle
	 */
	public MiterixAd(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		isXML = true;
		// Seeds the foreground flag from the initial visibility, so the screen receiver's
		// isInForeground check has a value before any visibility callback arrives.
		isInForeground = getVisibility() == View.VISIBLE;
		appContext = context;
		if (null != context)
		{
			if (null != attrs)
			{
				fixLayoutType();
				String appID = null;
				int rWidth = -1, rHeight = -1;
				// Custom attributes are read from the app's own resource namespace, formed by
				// appending the package name to the standard resource namespace prefix.
				String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();

				// retrieve all attributes
				appID = attrs.getAttributeValue(namespace, "appID");
				// A missing attribute comes back as the -1 default, which validateParams treats as
				// "not set".
				rWidth = attrs.getAttributeIntValue(namespace, "requiredAdWidth", -1);
				rHeight = attrs.getAttributeIntValue(namespace, "requiredAdHeight", -1);

				//validate the obligatory details
				if (validateParams(context, appID, rWidth, rHeight))
				{
					String val = null;
					int intVal = -1;
					// Collects the XML attributes into the same Hashtable shape the programmatic
					// constructors accept, so both paths share the static parsing helpers.
					Hashtable<IaOptionalParams, String> metaData = new Hashtable<IaOptionalParams, String>();

					val = attrs.getAttributeValue(namespace, "age");
					if (null != val) metaData.put(IaOptionalParams.Key_Age, val);

					val = attrs.getAttributeValue(namespace, "distributionID");
					if (null != val) metaData.put(IaOptionalParams.Key_Distribution_Id, val);

					val = attrs.getAttributeValue(namespace, "gender");
					if (null != val) metaData.put(IaOptionalParams.Key_Gender, val);

					val = attrs.getAttributeValue(namespace, "keywords");
					if (null != val) metaData.put(IaOptionalParams.Key_Keywords, val);

					val = attrs.getAttributeValue(namespace, "testMode");
					if (null != val) metaData.put(IaOptionalParams.Key_TestMode, val);

					intVal = attrs.getAttributeIntValue(namespace, "refreshInterval", 60);

					// Sizes are stored as strings only when positive, so getOptionalParams emits
					// &rw and &rh just for real values.
					if (rWidth > 0) metaData.put(IaOptionalParams.Key_RequiredAdWidth, Integer.toString(rWidth));
					if (rHeight > 0) metaData.put(IaOptionalParams.Key_RequiredAdHeight, Integer.toString(rHeight));

					intVal = attrs.getAttributeIntValue(namespace, "optionalAdWidth", -1);
					if (intVal > 0) metaData.put(IaOptionalParams.Key_OptionalAdWidth, Integer.toString(intVal));

					intVal = attrs.getAttributeIntValue(namespace, "optionalAdHeight", -1);
					if (intVal > 0) metaData.put(IaOptionalParams.Key_OptionalAdHeight, Integer.toString(intVal));

					int alignmentAttr = attrs.getAttributeIntValue(namespace, "adAlignment", -1);
					// Alignment is stored as its numeric index, which is why this path later reads
					// it with getIaAdAlignmentFromXMLAttr (by ordinal) and not by enum name.
					if (-1 != alignmentAttr && 0 <= alignmentAttr && alignmentAttr <= 8) metaData.put(IaOptionalParams.Key_Alignment, Integer.toString(alignmentAttr));

					int adTypeAttr = attrs.getAttributeIntValue(namespace, "adType", -1);
					// Values outside 0..2 only log an error and create nothing.
					if ( -1 != adTypeAttr && 0 <= adTypeAttr && adTypeAttr <= 2)
					{
						IaAdType adType = IaAdType.values()[adTypeAttr];

						if (adType == IaAdType.Interstitial)
						{
							// This path hands no listener to MiterixFullScreenView; a later
							// setMiterixListener call stores one in its static field, because
							// adView stays null.
							initInterstitial(context, appID, metaData);
						}
						else
						{
							// Read with a -1 default; this value goes both to the child's
							// constructor and to setRefreshInterval.
							int refreshInt = attrs.getAttributeIntValue(namespace, "refreshInterval", -1);
							adView = new MiterixAdView(context, appID, adType, refreshInt, getDistID(metaData), getOptionalParams(metaData, adType), isTestMode(metaData), getIaAdAlignmentFromXMLAttr(metaData));

							// The child must exist before this call, since
							// registerScreenStateBroadcastReceiver returns early while adView is
							// null.
							registerScreenStateBroadcastReceiver();
							setRefreshInterval(refreshInt);

							if (adType == IaAdType.Banner)
							{
								// Banner sizing: sizes the child reports as retrieved win over
								// required sizes from metaData, and 53 is the height used when
								// neither supplies one.
								int oWidth = getOptionalWidthFromHashTable(metaData);
								int oHeight = getOptionalHeightFromHashTable(metaData);

								int retrievedW = adView.getRetrievedAdWidth();
								int retrievedH = adView.getRetrievedAdHeight();
								boolean isRwidth = false, isRheight = false, isRetrievedW = false, isRetrievedH = false;

								if (rWidth > 0)
								{
									setRequiredAdWidth(rWidth);
									isRwidth = true;
								}
								if (rHeight > 0)
								{
									// Besides storing the height on the child, this runs
									// calcLayoutAdSize, which reads the required and retrieved
									// sizes back from the child and sets this container's own
									// layout params.
									setRequiredAdHeight(rHeight);
									isRheight = true;
								}

								if (oWidth > 0) setOptionalAdWidth(oWidth);

								if (oHeight > 0) setOptionalAdHeight(oHeight);

								if (retrievedW > 0) isRetrievedW = true;
								if (retrievedH > 0) isRetrievedH = true;

								// Example: with nothing retrieved, rWidth 320 and rHeight -1,
								// control reaches the isRwidth branch, which calls
								// calcAdWidth(320) and calcAdHeight(53) and gives the child fixed
								// params from getCalcAdWidth and getCalcAdHeight. Branches with no
								// width source use WRAP_CONTENT for the width.
								if (isRetrievedW && isRetrievedH)
								{
									adView.calcAdWidth(retrievedW);
									adView.calcAdHeight(retrievedH);
									adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
								}
								else if (isRetrievedW)
								{
									if (isRheight)
									{
										adView.calcAdWidth(retrievedW);
										adView.calcAdHeight(rHeight);
										adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
									}
									else
									{
										adView.calcAdWidth(retrievedW);
										adView.calcAdHeight(53);
										adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
									}
								}
								else if (isRetrievedH)
								{
									if (isRwidth)
									{
										adView.calcAdWidth(rWidth);
										adView.calcAdHeight(retrievedH);
										adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
									}
									else
									{
										adView.calcAdHeight(retrievedH);
										adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
									}
								}
								else if (isRwidth && isRheight)
								{
									adView.calcAdWidth(rWidth);
									adView.calcAdHeight(rHeight);
									adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
								}
								else if (isRwidth)
								{
									adView.calcAdWidth(rWidth);
									adView.calcAdHeight(53);
									adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
								}
								else if (isRheight)
								{
									adView.calcAdHeight(rHeight);
									adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
								}
								else
								{
									adView.calcAdHeight(53);
									adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
								}

								// Index 0 puts the ad first among this container's children.
								this.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							}
							else
							{
								this.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							}
							// From here the child's events reach this container's onIa methods.
							adView.setInternalListener(this);
						}
					}
					else
					{
						Log.e(MiterixDefines.IA, "adType is not valid");
					}
				}

			}
			else Log.e(MiterixDefines.IA, "AttributeSet is null");
		}
		else Log.e(MiterixDefines.IA, "Context is null");
	}

	/**
	 * Constructor- creates the ad programmatically without a listener.
	 *
	 * @param appContext      The application context
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 */
	public MiterixAd(Context appContext, String appID, IaAdType adType, int refreshInterval)
	{
		// Delegates with no metaData and no listener, so the helpers give defaults: an empty
		// distribution ID and query, no test mode and TOP_LEFT alignment.
		this(appContext, appID, adType, refreshInterval, null, null);
	}

	/**
	 * Constructor- creates the ad programmatically.
	 *
	 * @param appContext      The application context
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @param metaData        optional params : age,gender,keywords,required width and height
	 * @param listener        the ad listener
	 */
	public MiterixAd(Context appContext, String appID,	IaAdType adType, int refreshInterval,	Hashtable<IaOptionalParams, String> metaData,	 final MiterixAdListener listener)
	{
		super(appContext);
		this.appContext = appContext;
		isXML = false;
		fixLayoutType();
		int rWidth = -1, rHeight = -1;

		// Only Banners read required sizes; for Text and Interstitial both stay -1, which passes
		// validateParams's size check.
		if (adType == IaAdType.Banner)
		{
			rWidth = getRequiredWidthFromHashTable(metaData);
			rHeight = getRequiredHeightFromHashTable(metaData);
		}

		// Example: Key_RequiredAdWidth "abc" yields -22 from getRequiredWidthFromHashTable,
		// validateParams rejects it, and neither a child nor an activity is created.
		if (validateParams(appContext, appID, rWidth, rHeight))
		{
			// Interstitials get no adView and no screen receiver. The listener goes to the static
			// field on MiterixFullScreenView instead of through this view.
			if (adType == IaAdType.Interstitial)
			{
				initInterstitial(appContext, appID, metaData);
				MiterixFullScreenView.iaAdListener = listener;
			}
			else
			{
				// Alignment here comes from the enum name in metaData, unlike the XML path, which
				// stores an index.
				adView = new MiterixAdView(appContext, appID, adType, refreshInterval, getDistID(metaData), getOptionalParams(metaData, adType), isTestMode(metaData), getIaAdAlignmentFromHashTable(metaData));
				// setRefreshInterval reaches the child through getAdView, so it only has effect
				// now that adView is assigned.
				setRefreshInterval(refreshInterval);
				registerScreenStateBroadcastReceiver();

				if (adType == IaAdType.Banner)
				{
					int oWidth = getOptionalWidthFromHashTable(metaData);
					int oHeight = getOptionalHeightFromHashTable(metaData);

					int retrievedW = adView.getRetrievedAdWidth();
					int retrievedH = adView.getRetrievedAdHeight();
					boolean isRwidth = false, isRheight = false, isRetrievedW = false, isRetrievedH = false;

					if (rWidth > 0)
					{
						setRequiredAdWidth(rWidth);
						isRwidth = true;
					}
					if (rHeight > 0)
					{
						setRequiredAdHeight(rHeight);
						isRheight = true;
					}

					if (oWidth > 0) setOptionalAdWidth(oWidth);

					if (oHeight > 0) setOptionalAdHeight(oHeight);

					if (retrievedW > 0) isRetrievedW = true;
					if (retrievedH > 0) isRetrievedH = true;

					if (isRetrievedW && isRetrievedH)
					{
						adView.calcAdWidth(retrievedW);
						adView.calcAdHeight(retrievedH);
						adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
					}
					else if (isRetrievedW)
					{
						if (isRheight)
						{
							adView.calcAdWidth(retrievedW);
							adView.calcAdHeight(rHeight);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
						else
						{
							adView.calcAdWidth(retrievedW);
							adView.calcAdHeight(53);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
					}
					else if (isRetrievedH)
					{
						if (isRwidth)
						{
							adView.calcAdWidth(rWidth);
							adView.calcAdHeight(retrievedH);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
						else
						{
							adView.calcAdHeight(retrievedH);
							adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
						}
					}
					else if (isRwidth && isRheight)
					{
						adView.calcAdWidth(rWidth);
						adView.calcAdHeight(rHeight);
						adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
					}
					else if (isRwidth)
					{
						adView.calcAdWidth(rWidth);
						adView.calcAdHeight(53);
						adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
					}
					else if (isRheight)
					{
						adView.calcAdHeight(rHeight);
						adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
					}
					else
					{
						adView.calcAdHeight(53);
						adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
					}

					this.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				else
				{
					this.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				adView.setInternalListener(this);
				// A null listener is accepted; the forwarding methods then do nothing.
				setMiterixListener(listener);
			}
		}
	}

	/**
	 * Constructor- creates the ad programmatically without a listener.
	 *
	 * @param appContext      The application context
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @param metaData        optional params : age,gender,keywords,required width and height
	 */
	public MiterixAd(Context appContext, String appID,	IaAdType adType, int refreshInterval,	Hashtable<IaOptionalParams, String> metaData)
	{
		this(appContext, appID, adType, refreshInterval, metaData, null);
	}

	/**
	 * Constructor- creates the ad programmatically without optional params.
	 *
	 * @param appContext      The application context
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @param listener        the ad listener
	 */
	public MiterixAd(Context appContext, String appID, IaAdType adType, int refreshInterval, final MiterixAdListener listener)
	{
		this(appContext, appID, adType, refreshInterval, null, listener);
	}


	// region static method
	/**
	 * static method that allows the user to build ads dynamically.
	 *
	 * @param appContext      The application context
	 * @param layout          The layout that the ad will be added to
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @return boolean
	 */
	public static boolean displayAd(Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval)
	{
		return displayAd(appContext, layout, appID, adType, refreshInterval, null, null);
	}

	/**
	 * static method that allows the user to build ads dynamically.
	 *
	 * @param appContext      The application context
	 * @param layout          The layout that the ad will be added to
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @param metaData        optional params : age,gender,keywords,required width and height
	 * @return boolean
	 */
	public static boolean displayAd(Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval, Hashtable<IaOptionalParams, String> metaData)
	{
		return displayAd(appContext, layout, appID, adType, refreshInterval, metaData, null);
	}

	/**
	 * static method that allows the user to build ads dynamically.
	 *
	 * @param appContext      The application context
	 * @param layout          The layout that the ad will be added to
	 * @param appID           The application ID
	 * @param adType          Banner, Text or Interstitial
	 * @param refreshInterval The refresh interval in seconds
	 * @param metaData        optional params : age,gender,keywords,required width and height
	 * @param listener        the ad listener
	 * @return boolean
	 */
	public static boolean displayAd(Context appContext, ViewGroup layout, String appID, IaAdType adType, int refreshInterval, Hashtable<IaOptionalParams, String> metaData, final MiterixAdListener listener)
	{
		// Same validation and sizing rules as the programmatic constructor, applied to a fresh
		// internal MiterixAd that is then added to layout.
		int rWidth = -1, rHeight = -1;

		if (adType == IaAdType.Banner)
		{
			rWidth = getRequiredWidthFromHashTable(metaData);
			rHeight = getRequiredHeightFromHashTable(metaData);
		}

		if (validateParams(appContext, appID, rWidth, rHeight))
		{
			// This branch ignores layout. It builds an internal MiterixAd only to call
			// initInterstitial, and returns true once validation has passed, whatever
			// initInterstitial returns.
			if (adType == IaAdType.Interstitial)
			{
				MiterixAd iaAd = new MiterixAd(appContext, true);
				iaAd.initInterstitial(appContext, appID, metaData);

				MiterixFullScreenView.iaAdListener = listener;
			}
			else
			{
				// A null layout fails only for Banner and Text, after validation has already
				// passed.
				if (layout != null)
				{
					// The internal constructor leaves adView null, so the child is built
					// separately and attached with setMiterixAdView before anything that goes
					// through getAdView.
					MiterixAd iaAd = new MiterixAd(appContext, true);
					MiterixAdView adView = new MiterixAdView(appContext, appID, adType, refreshInterval, getDistID(metaData), getOptionalParams(metaData, adType), isTestMode(metaData), getIaAdAlignmentFromHashTable(metaData));
					// registerScreenStateBroadcastReceiver registers on this appContext.
					iaAd.setContext(appContext);

					iaAd.setMiterixAdView(adView);
					// Order matters: because adView was set first, setRefreshInterval and
					// registerScreenStateBroadcastReceiver reach the child instead of hitting
					// their null handling.
					iaAd.setRefreshInterval(refreshInterval);
					iaAd.registerScreenStateBroadcastReceiver();

					// Same Banner sizing cascade as the constructors, with required and optional
					// sizes applied through iaAd.
					if (adType == IaAdType.Banner)
					{
						int oWidth = getOptionalWidthFromHashTable(metaData);
						int oHeight = getOptionalHeightFromHashTable(metaData);

						int retrievedW = adView.getRetrievedAdWidth();
						int retrievedH = adView.getRetrievedAdHeight();
						boolean isRwidth = false, isRheight = false, isRetrievedW = false, isRetrievedH = false;

						if (rWidth > 0)
						{
							iaAd.setRequiredAdWidth(rWidth);
							isRwidth = true;
						}
						if (rHeight > 0)
						{
							iaAd.setRequiredAdHeight(rHeight);
							isRheight = true;
						}

						if (oWidth > 0) iaAd.setOptionalAdWidth(oWidth);
						if (oHeight > 0) iaAd.setOptionalAdHeight(oHeight);

						if (retrievedW > 0) isRetrievedW = true;
						if (retrievedH > 0) isRetrievedH = true;

						if (isRetrievedW && isRetrievedH)
						{
							adView.calcAdWidth(retrievedW);
							adView.calcAdHeight(retrievedH);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
						else if (isRetrievedW)
						{
							if (isRheight)
							{
								adView.calcAdWidth(retrievedW);
								adView.calcAdHeight(rHeight);
								adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
							}
							else
							{
								adView.calcAdWidth(retrievedW);
								adView.calcAdHeight(53);
								adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
							}
						}
						else if (isRetrievedH)
						{
							if (isRwidth)
							{
								adView.calcAdWidth(rWidth);
								adView.calcAdHeight(retrievedH);
								adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
							}
							else
							{
								adView.calcAdHeight(retrievedH);
								adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
							}
						}
						else if (isRwidth && isRheight)
						{
							adView.calcAdWidth(rWidth);
							adView.calcAdHeight(rHeight);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
						else if (isRwidth)
						{
							adView.calcAdWidth(rWidth);
							adView.calcAdHeight(53);
							adView.setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
						}
						else if (isRheight)
						{
							adView.calcAdHeight(rHeight);
							adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
						}
						else
						{
							adView.calcAdHeight(53);
							adView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
						}

						iaAd.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					else
					{
						iaAd.addView(adView, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					// The internal listener is iaAd, not the caller, so events reach the user's
					// listener through iaAd's forwarding methods.
					adView.setInternalListener(iaAd);
					iaAd.setMiterixListener(listener);
					// iaAd becomes the first child of layout; only a boolean is returned, so the
					// caller reaches iaAd, for example to call cleanUp, only through layout.
					layout.addView(iaAd, 0, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				}
				else
				{
					Log.e(MiterixDefines.IA, "layout is null");
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Returns the distribution ID with every space removed, e.g. "ab 12" becomes "ab12"; without
	 * metaData or the key the result is an empty string.
	 */
	static String getDistID(Hashtable<IaOptionalParams, String> metaData)
	{
		String distID = "";
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_Distribution_Id))
		{
			distID = metaData.get(IaOptionalParams.Key_Distribution_Id);
			distID = distID.replace(" ", "");
		}
		return distID;
	}

	/**
	 * Reads Key_Alignment as an integer index, e.g. "7" gives CENTER; indexes outside 0..8 keep
	 * TOP_LEFT.
	 */
	static IaAdAlignment getIaAdAlignmentFromXMLAttr(Hashtable<IaOptionalParams, String> metaData)
	{
		IaAdAlignment alignment = IaAdAlignment.TOP_LEFT;
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_Alignment))
		{
			int alignmentInt = Integer.valueOf(metaData.get(IaOptionalParams.Key_Alignment));
			if (0 <= alignmentInt && alignmentInt <= 8) alignment = IaAdAlignment.values()[alignmentInt];
		}
		return alignment;
	}

	/**
	 * Reads Key_Alignment as an enum name through valueOf, so "CENTER" works, while "center" or an
	 * index such as "7" makes valueOf throw IllegalArgumentException.
	 */
	static IaAdAlignment getIaAdAlignmentFromHashTable(Hashtable<IaOptionalParams, String> metaData)
	{
		IaAdAlignment alignment = IaAdAlignment.TOP_LEFT;
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_Alignment))
		{
			String alignmentStr = metaData.get(IaOptionalParams.Key_Alignment);
			if (null != alignmentStr) alignment = IaAdAlignment.valueOf(alignmentStr);
		}
		return alignment;
	}

	/**
	 * An absent key gives -1 and a value that does not parse gives -22; validateParams accepts -1
	 * but rejects -22.
	 */
	static int getRequiredWidthFromXMLAttr(Hashtable<IaOptionalParams, String> metaData)
	{
		int rWidth = -1;
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_RequiredAdWidth))
		{
			try
			{
				rWidth = Integer.valueOf(metaData.get(IaOptionalParams.Key_RequiredAdWidth));
			}
			catch (Exception e)
			{
				rWidth = -22;
			}
		}
		return rWidth;
	}

	/**
	 * Same rules as getRequiredWidthFromXMLAttr, applied to the height key.
	 */
	static int getRequiredHeightFromXMLAttr(Hashtable<IaOptionalParams, String> metaData)
	{
		int rHeight = -1;
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_RequiredAdHeight))
		{
			try
			{
				rHeight = Integer.valueOf(metaData.get(IaOptionalParams.Key_RequiredAdHeight));
			}
			catch (Exception e)
			{
				rHeight = -22;
			}
		}
		return rHeight;
	}

	/**
	 * Absent and unparsable values both give -1, so a bad optional width is dropped rather than
	 * rejected.
	 */
	static int getOptionalWidthFromXMLAttr(Hashtable<IaOptionalParams, String> metaData)
	{
		int oWidth = -1;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_OptionalAdWidth))
		{
			try
			{
				oWidth = Integer.valueOf(metaData.get(IaOptionalParams.Key_OptionalAdWidth));
			}
			catch (Exception e)
			{

			}
		}

		return oWidth;
	}

	/**
	 * Same rules as getOptionalWidthFromXMLAttr, applied to the height key.
	 */
	static int getOptionalHeightFromXMLAttr(Hashtable<IaOptionalParams, String> metaData)
	{
		int oHeight = -1;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_OptionalAdHeight))
		{
			try
			{
				oHeight = Integer.valueOf(metaData.get(IaOptionalParams.Key_OptionalAdHeight));
			}
			catch (Exception e)
			{

			}
		}

		return oHeight;
	}

	/**
	 * Three outcomes: an absent key gives -1; a value that is null, empty or unparsable gives -22;
	 * otherwise the parsed number is returned. Example: "" gives -22 and "0" gives 0, and
	 * validateParams rejects both, while "-1" passes as if the key were absent.
	 */
	static int getRequiredWidthFromHashTable(Hashtable<IaOptionalParams, String> metaData)
	{
		int rWidth = -1;
		String rWidthStr = null;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_RequiredAdWidth))
		{
			rWidthStr = metaData.get(IaOptionalParams.Key_RequiredAdWidth);
			try
			{
				if (null != rWidthStr && !rWidthStr.equals("")) rWidth = Integer.valueOf(rWidthStr);
				else rWidth = -22;
			}
			catch (Exception e)
			{
				rWidth = -22;
			}
		}
		return rWidth;
	}

	/**
	 * Same outcomes as getRequiredWidthFromHashTable, applied to the height key.
	 */
	static int getRequiredHeightFromHashTable(Hashtable<IaOptionalParams, String> metaData)
	{
		int rHeight = -1;
		String rHeightStr = null;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_RequiredAdHeight))
		{
			rHeightStr = metaData.get(IaOptionalParams.Key_RequiredAdHeight);
			try
			{
				if (null != rHeightStr && !rHeightStr.equals("")) rHeight = Integer.valueOf(rHeightStr);
				else rHeight = -22;
			}
			catch (Exception e)
			{
				rHeight = -22;
			}
		}
		return rHeight;
	}

	/**
	 * Empty or unparsable values leave -1, so the Banner code skips setOptionalAdWidth for them.
	 */
	static int getOptionalWidthFromHashTable(Hashtable<IaOptionalParams, String> metaData)
	{
		int oWidth = -1;
		String oWidthStr = null;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_OptionalAdWidth))
		{
			oWidthStr = metaData.get(IaOptionalParams.Key_OptionalAdWidth);
			if (null != oWidthStr && !oWidthStr.equals("")) try
			{
				oWidth = Integer.valueOf(oWidthStr);
			}
			catch (Exception e)
			{
			}
		}

		return oWidth;
	}

	/**
	 * Same rules as getOptionalWidthFromHashTable, applied to the height key.
	 */
	static int getOptionalHeightFromHashTable(Hashtable<IaOptionalParams, String> metaData)
	{
		int oHeight = -1;
		String oHeightStr = null;

		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_OptionalAdHeight))
		{
			oHeightStr = metaData.get(IaOptionalParams.Key_OptionalAdHeight);
			if (null != oHeightStr && !oHeightStr.equals("")) try
			{
				oHeight = Integer.valueOf(oHeightStr);
			}
			catch (Exception e)
			{
			}
		}

		return oHeight;
	}

	/**
	 * Builds the query fragment for the ad request by appending &a, &g, &k, &rw, &rh, &ow and &oh
	 * pairs in that order, then removing every space. Example: age "30", gender "m" and keywords
	 * "car deals" give "&a=30&g=m&k=cardeals".
	 */
	static String getOptionalParams(Hashtable<IaOptionalParams, String> metaData, IaAdType adType)
	{
		String metaStr = "";
		boolean isRequiredWidth = false, isRequiredHeight = false;
		if (metaData != null)
		{
			if (metaData.containsKey(IaOptionalParams.Key_Age))
			{
				int age = 0;
				try
				{
					age = Integer.parseInt(metaData.get(IaOptionalParams.Key_Age));
					// Only ages from 2 to 119 are sent; other numbers and unparsable values are
					// left out without a log.
					if (age < 120 && age > 1)
					{
						metaStr += "&a=";
						metaStr += age;
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			if (metaData.containsKey(IaOptionalParams.Key_Gender))
			{
				String genderStr = metaData.get(IaOptionalParams.Key_Gender);
				// Only these eight spellings are sent; any other gender value is dropped.
				if (genderStr.equals("f") || genderStr.equals("female") || genderStr.equals("m")
						|| genderStr.equals("male") || genderStr.equals("F") || genderStr.equals("Female")
						|| genderStr.equals("M") || genderStr.equals("Male"))
				{
					metaStr += "&g=";
					metaStr += genderStr;
				}
			}
			if (metaData.containsKey(IaOptionalParams.Key_Keywords))
			{
				metaStr += "&k=";
				metaStr += metaData.get(IaOptionalParams.Key_Keywords);
			}

			// Size keys are sent only for Banners, and only when they are positive.
			if (metaData.containsKey(IaOptionalParams.Key_RequiredAdWidth) && (adType == IaAdType.Banner))
			{
				int requiredAdWidth = 0;
				try
				{
					requiredAdWidth = Integer.parseInt(metaData.get(IaOptionalParams.Key_RequiredAdWidth));
					if (requiredAdWidth > 0)
					{
						metaStr += "&rw=";
						metaStr += requiredAdWidth;
						// Marks that &rw was sent, which suppresses &ow below; e.g. rw "320" with
						// ow "300" sends only &rw=320.
						isRequiredWidth = true;
					}
				}
				catch (NumberFormatException e)
				{
					Log.e(MiterixDefines.IA, " You are trying to set invalid value for Key_RequiredAdWidth");
				}
			}
			if (metaData.containsKey(IaOptionalParams.Key_RequiredAdHeight) && (adType == IaAdType.Banner))
			{
				int requiredAdHeight = 0;
				try
				{
					requiredAdHeight = Integer.parseInt(metaData.get(IaOptionalParams.Key_RequiredAdHeight));
					if (requiredAdHeight > 0)
					{
						metaStr += "&rh=";
						metaStr += requiredAdHeight;
						isRequiredHeight = true;
					}
				}
				catch (NumberFormatException e)
				{
					Log.e(MiterixDefines.IA, " You are trying to set invalid value for Key_RequiredAdHeight");
				}
			}
			if (metaData.containsKey(IaOptionalParams.Key_OptionalAdWidth) && (adType == IaAdType.Banner) && !isRequiredWidth)
			{
				int optionalAdWidth = 0;
				try
				{
					optionalAdWidth = Integer.parseInt(metaData.get(IaOptionalParams.Key_OptionalAdWidth));
					if (optionalAdWidth > 0)
					{
						metaStr += "&ow=";
						metaStr += optionalAdWidth;
					}
				}
				catch (NumberFormatException e)
				{
					Log.e(MiterixDefines.IA, " You are trying to set invalid value for Key_OptionalAdWidth");
				}
			}
			if (metaData.containsKey(IaOptionalParams.Key_OptionalAdHeight) && (adType == IaAdType.Banner) && !isRequiredHeight)
			{
				int optionalAdHeight = 0;
				try
				{
					optionalAdHeight = Integer.parseInt(metaData.get(IaOptionalParams.Key_OptionalAdHeight));
					if (optionalAdHeight > 0)
					{
						metaStr += "&oh=";
						metaStr += optionalAdHeight;
					}
				}
				catch (NumberFormatException e)
				{
					Log.e(MiterixDefines.IA, " You are trying to set invalid value for Key_OptionalAdHeight");
				}
			}
			metaStr = metaStr.replace(" ", "");
		}
		return metaStr;
	}

	/**
	 * Only a Key_TestMode value that parses to 1 turns test mode on; an absent key or any other
	 * number leaves it off.
	 */
	static boolean isTestMode(Hashtable<IaOptionalParams, String> metaData)
	{
		boolean testMode = false;
		if (metaData != null && metaData.containsKey(IaOptionalParams.Key_TestMode))
		{
			int test = Integer.parseInt(metaData.get(IaOptionalParams.Key_TestMode));
			if (test == 1)
			{
				testMode = true;
			}
		}
		return testMode;
	}

	/**
	 * Runs its checks in this order and stops at the first failure, logging the reason each time:
	 * null context; INTERNET, ACCESS_NETWORK_STATE and READ_PHONE_STATE permissions; an IaNetwork
	 * result of "offline"; a null or empty appID; then the sizes.
	 */
	static boolean validateParams(Context context, String appID, int requiredW, int requiredH)
	{
		if (null == context)
		{
			Log.e(MiterixDefines.IA, "appContext is null");
			return false;
		}

		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED)
		{
			Log.e(MiterixDefines.IA, "INTERNET permission is missing");
			return false;
		}
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED)
		{
			Log.e(MiterixDefines.IA, "ACCESS_NETWORK_STATE permission is missing");
			return false;
		}
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED)
		{
			Log.e(MiterixDefines.IA, "READ_PHONE_STATE permission is missing");
			return false;
		}

		if (IaNetwork.getNetwork(context).equals("offline"))
		{
			Log.e(MiterixDefines.IA, "No internet connection");
			return false;
		}

		if (appID == null || appID.length() == 0)
		{
			Log.e(MiterixDefines.IA, "appID is null or empty");
			return false;
		}

		// A size passes when it is -1 (not set) or positive. Example: requiredW 320 with requiredH
		// -1 passes, while 0 or the -22 parse result fails.
		if (((requiredW == -1) || (requiredW > 0)) && ((requiredH == -1) || (requiredH > 0))) return true;
		else
		{
			Log.e(MiterixDefines.IA, "RequiredWidth and/or RequiredHeight are invalid");
			return false;
		}
	}

	/**
	 * Packs the app ID and the parsed metaData into extras and starts MiterixFullScreenView.
	 * Interstitial is passed to getOptionalParams, so size keys never reach this query.
	 */
	boolean initInterstitial(Context context, String appID, Hashtable<IaOptionalParams, String> metaData)
	{
		try
		{
			appContext = context;
			Intent interstitialIntent = new Intent(context, MiterixFullScreenView.class);
			interstitialIntent.putExtra("APP_ID", appID);
			interstitialIntent.putExtra("DIST_ID", getDistID(metaData));
			interstitialIntent.putExtra("OPT_PARAMS", getOptionalParams(metaData, IaAdType.Interstitial));
			interstitialIntent.putExtra("TEST", isTestMode(metaData));
			interstitialIntent.putExtra("BROWSER", false);
			interstitialIntent.putExtra("EXPANDED", false);
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as
			// the application context.
			interstitialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(interstitialIntent);
		}
		catch (Exception e)
		{
			// Any exception from building or starting the intent, not only a missing manifest
			// entry, is logged with this message and reported as false.
			Log.e(MiterixDefines.IA, "com.miterix.api.ads.MiterixFullScreenView activity isn't defined in the AndroidManifest.xml");
			return false;
		}
		return true;
	}

	// region IA internal listener
	@Override
	public void closeFullScreen()
	{
		// just to have the implementation of IaInternalListener
	}

	/**
	 * These forwarding methods run on the child's callbacks. Each one checks iaAdListener when the
	 * event arrives, so events before a listener is set are dropped and a replaced listener takes
	 * effect at once.
	 */
	@Override
	public void onIaAdReceived()
	{
		if (iaAdListener != null) iaAdListener.onIaAdReceived();
	}

	@Override
	public void onIaDefaultAdReceived()
	{
		if (iaAdListener != null) iaAdListener.onIaDefaultAdReceived();
	}

	@Override
	public void onIaAdFailed()
	{
		if (iaAdListener != null) iaAdListener.onIaAdFailed();
	}

	@Override
	public void onIaAdClicked()
	{
		if (iaAdListener != null) iaAdListener.onIaAdClicked();
	}

	@Override
	public void onIaAdResize()
	{
		if (iaAdListener != null) iaAdListener.onIaAdResize();
	}

	@Override
	public void onIaAdResizeClosed()
	{
		if (iaAdListener != null) iaAdListener.onIaAdResizeClosed();
	}

	@Override
	public void onIaAdExpand()
	{
		if (iaAdListener != null) iaAdListener.onIaAdExpand();
	}

	@Override
	public void onIaAdExpandClosed()
	{
		if (iaAdListener != null) iaAdListener.onIaAdExpandClosed();
	}

	@Override
	public void onIaDismissScreen()
	{
		if (iaAdListener != null) iaAdListener.onIaDismissScreen();
	}
	// endregion

	public static boolean displayInterstitialAd(Context appContext, ViewGroup layout, String appID, Hashtable<IaOptionalParams, String> metaData, final MiterixAdListener listener)
	{
		// Interstitials use a refresh interval of 0 and ignore layout; displayAd validates and
		// then launches the activity.
		return MiterixAd.displayAd(appContext, layout, appID, IaAdType.Interstitial, 0, metaData, listener);
	}

	public static boolean displayInterstitialAd(Context appContext, ViewGroup layout, String appID, final MiterixAdListener listener)
	{
		return displayAd(appContext, layout, appID, IaAdType.Interstitial, 0, null, listener);
	}

	// region getters/setters
	/**
	 * renturn the application ID
	 *
	 * @return String
	 */
	public String getAppID()
	{
		try
		{
			return getAdView().getAppID();
		}
		catch (Exception e)
		{
			Log.e(MiterixDefines.IA, "Your AppId is probably null!");
			return "";
		}
	}

	/**
	 * Returns the child, or null for interstitials, for failed validation, and for the internal
	 * constructor before setMiterixAdView.
	 */
	protected MiterixAdView getAdView()
	{
		return this.adView;
	}

	/**
	 * return the ad alignment if exists, otherwise return the default TOP_LEFT
	 *
	 * @return IaAdAlignment
	 */
	public IaAdAlignment getAdAlignment()
	{
		try
		{
			return getAdView().getAdAlignment();
		}
		catch (Exception e)
		{
			Log.e(MiterixDefines.IA, "Something went wrong. The default will be returned");
			return IaAdAlignment.TOP_LEFT;
		}
	}

	/**
	 * set the ad alignment
	 *
	 * @param adAlignment
	 */
	public void setAdAlignment(final IaAdAlignment adAlignment)
	{
		Log.i(MiterixDefines.IA, "setAdAlignment - adAlignment = " + adAlignment);
		try
		{
			getAdView().setAdAlignment(adAlignment);
		}
		catch (Exception e)
		{
			Log.e(MiterixDefines.IA, "Something went wrong. The adAlignment won't change!");
		}
	}


	/**
	 * set keywords to the ad
	 *
	 * @param keywords
	 */
	public void setAdKeywords(String keywords)
	{
		// Null is rejected here, before the child is touched.
		if (keywords != null)
		{
			Log.i(MiterixDefines.IA, "setAdKeywords - keywords = " + keywords);
			try
			{
				getAdView().setAdKeywords(keywords);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong. The keywords won't change!");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "You're trying to set NULL as keywords");
		}

	}

	/**
	 * return the original refresh interval
	 *
	 * @return int
	 */
	public int getRefreshInterval()
	{
		try
		{
			// Returns the child's stored original interval; 60 is the fallback when there is no
			// child.
			return getAdView().getOriginalRefreshInterval();
		}
		catch (Exception e)
		{
			Log.e(MiterixDefines.IA, "Something went wrong... The default refresh Interval will be returned.");
			return 60;
		}
	}

	/**
	 * set the refresh interval in seconds
	 *
	 * @param refreshInterval
	 */
	public synchronized void setRefreshInterval(final int refreshInterval)
	{
		// Synchronized on this, like setMiterixListener and setMiterixAdView; without a child the
		// failure is swallowed and nothing is stored.
		try
		{
			getAdView().setOriginalRefreshInterval(refreshInterval);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * set the ad view instance
	 * @param adView
	 */
	void setMiterixAdView(MiterixAdView adView)
	{
		synchronized (this)
		{
			this.adView = adView;
		}
	}

	/**
	 * Only positive widths reach the child; unlike setRequiredAdHeight, this does not resize the
	 * container.
	 */
	void setRequiredAdWidth(int width)
	{
		if (width > 0)
		{
			Log.i(MiterixDefines.IA, "set Required Width - width = " + width);
			try
			{
				getAdView().setRequiredAdWidth(width);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong while trying to set the required width. maybe the MiterixAd is null?");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "you're trying to set required width that is <= 0");
		}
	}

	void setRequiredAdHeight(int height)
	{
		if (height > 0)
		{
			Log.i(MiterixDefines.IA, "set Required height - height = " + height);
			try
			{
				getAdView().setRequiredAdHeight(height);
				// Resizes this container right after the child takes the new height;
				// calcLayoutAdSize also goes through getAdView, so a missing child ends in the
				// catch below.
				calcLayoutAdSize();
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong while trying to set the required height. maybe the MiterixAd is null?");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "you are trying to set required height that is <= 0");
		}
	}

	/**
	 * Only positive values are passed on; optional sizes never resize the container.
	 */
	public void setOptionalAdWidth(int width)
	{
		if (width > 0)
		{
			Log.i(MiterixDefines.IA, "set optional width - width = " + width);
			try
			{
				getAdView().setOptionalAdWidth(width);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong while trying to set the optional width. maybe the MiterixAd is null?");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "you are trying to set optional width that is <=0 ");
		}
	}


	public void setOptionalAdHeight(int height)
	{
		if (height > 0)
		{
			Log.i(MiterixDefines.IA, "set Optional height - height = " + height);
			try
			{
				getAdView().setOptionalAdHeight(height);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong while trying to set the optional height. maybe the MiterixAd is null?");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "you are trying to set optional height to 0");
		}
	}

	/**
	 * set the age value
	 * @param age
	 */
	public void setAge(int age)
	{
		// The accepted range is 2 to 119, the same bounds getOptionalParams applies to Key_Age.
		if (age > 1 && age < 120)
		{
			Log.i(MiterixDefines.IA, "set age - age = " + age);
			try
			{
				getAdView().setAge(age);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Something went wrong while trying to set the age. maybe the MiterixAd is null?");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "age  should be greater than 1 and lower than 120");
		}
	}

	/**
	 * set the gender value
	 * @param gender
	 */
	public void setGender(String gender)
	{
		if (gender != null)
		{
			Log.i(MiterixDefines.IA, "setGender - gender = " + gender);
			try
			{
				getAdView().setGender(gender);
			}
			catch (Exception e)
			{
				Log.e(MiterixDefines.IA, "Gender's setting went wrong...");
			}
		}
		else
		{
			Log.e(MiterixDefines.IA, "gender is NULL");
		}
	}

	/**
	 * set the application context
	 * @param context
	 */
	void setContext(Context context)
	{
		appContext = context;
	}
	// endregion

	public void cleanUp()
	{
		// The receiver is unregistered first, so screen broadcasts no longer reach the child while
		// it is cleaned up; both steps tolerate a missing receiver or child.
		unregisterScreenStateBroadcastReceiver();
		try
		{
			getAdView().cleanUp();
		}
		catch (Exception e)
		{
		}

	}

	void registerScreenStateBroadcastReceiver()
	{
		// Without a child there is nothing to pause, so interstitials and failed instances get no
		// receiver.
		if (adView == null) return;

		// Each call replaces the field with a new receiver object, so a caller must unregister the
		// old one first or it stays registered; onWindowVisibilityChanged does this.
		screenStateReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					// screen off, turn off the ad if in foreground
					if (isInForeground)
					{
						if (null != adView)
						{
							// Remembers whether autorefresh was on so the unlock path can restore
							// it; -22 with false is the same call the hide paths make.
							previousAutorefreshSetting = adView.isAutorefreshEnabled();

							adView.setRefreshInterval(-22, false);
						}
					}
				}
				else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				{
					// turn on the ad only if the ad is in foreground
					if (isInForeground)
					{
						if (null != adView)
						{
							// Restores the saved autorefresh setting, then requests an ad at once
							// and re-applies the original interval, unless the scheduler is absent
							// or busy.
							adView.setAutorefreshEnabled(previousAutorefreshSetting);
							if(adView.refreshScheduler != null && !adView.refreshScheduler.getIsBusy())
							{
								adView.performHttpRequest();
								setRefreshInterval(adView.getOriginalRefreshInterval());
							}
						}
					}
				}
			}
		};

		// The filter holds ACTION_SCREEN_OFF and ACTION_USER_PRESENT, so the resume branch runs
		// when the user unlocks the device.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Registered on appContext, so it stays registered until
		// unregisterScreenStateBroadcastReceiver, reached from cleanUp or the hide path, removes
		// it.
		appContext.registerReceiver(screenStateReceiver, intentFilter);
	}

	/**
	 * Context.unregisterReceiver throws for a receiver that is not registered. Catching it lets
	 * cleanUp and the window's hide and show paths call this without tracking state.
	 */
	private void unregisterScreenStateBroadcastReceiver()
	{
		try
		{
			appContext.unregisterReceiver(screenStateReceiver);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When the window is hidden, refresh is stopped and the screen receiver is dropped; when it is
	 * shown, autorefresh is switched back on and the screen receiver registered again.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		// Interstitial and failed instances have no child and ignore window changes.
		if (adView == null) return;
		if (visibility == View.VISIBLE)
		{
			isInForeground = true;

			if (null != adView)
			{
				adView.setAutorefreshEnabled(true);
				// The hide path dropped the receiver. The old one is unregistered first, so the one
				// that the constructor registered is not doubled when the window is first shown.
				unregisterScreenStateBroadcastReceiver();
				registerScreenStateBroadcastReceiver();
			}
		}
		else
		{
			// Hiding disables autorefresh, passes -22 to setRefreshInterval and drops the
			// receiver, so screen broadcasts no longer reach an ad in a hidden window.
			isInForeground = false;
			if (null != adView)
			{
				adView.setAutorefreshEnabled(false);
				adView.setRefreshInterval(-22, false);
				unregisterScreenStateBroadcastReceiver();
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		// onVisibilityChanged is also called when an ancestor's visibility changes; only changes
		// to this view itself are handled.
		if (changedView == this)
		{
			if (adView == null) return;

			// in case this is a XML, only react when the visibility actually changed
			if(isXML)
			{
				// Trace for an XML ad: currentVisibility starts at INVISIBLE, so the first VISIBLE
				// dispatch sets isXmlVisibilityChanged, stores VISIBLE and leads to
				// setRefreshInterval(1, true) below.
				if (currentVisibility == visibility )
				{
					isXmlVisibilityChanged = false;
					super.onVisibilityChanged(changedView, visibility);
				}
				else
				{
					currentVisibility = visibility;
					isXmlVisibilityChanged = true;
				}
			}

			// && binds tighter than ||, so this reads as (VISIBLE and not XML) or (XML, just
			// changed, VISIBLE and not yet refreshed).
			if (visibility == View.VISIBLE && !isXML || ((isXML && isXmlVisibilityChanged) && visibility == View.VISIBLE && !isXmlRefreshed))
			{
				isInForeground = true;

				if (null != adView)
				{
					adView.setAutorefreshEnabled(true);
					// Programmatic ads request at once unless a refresh is in progress; XML ads
					// call setRefreshInterval(1, true) instead.
					if (!isXML && adView.refreshScheduler != null && !adView.refreshScheduler.getIsBusy())
					{
						adView.performHttpRequest();
					}
					else if (isXML && !isXmlRefreshed)
					{
						adView.setRefreshInterval(1, true);
						isXmlRefreshed = true;
					}
				}
			}

			else
			{
				// Any other case, including every non-VISIBLE value, pauses the ad and clears
				// isXmlRefreshed so the next XML appearance refreshes again.
				isInForeground = false;
				if (null != adView)
				{
					adView.setAutorefreshEnabled(false);
					adView.setRefreshInterval(-22, false);
					isXmlRefreshed = false;

				}
			}
		}
	}

	/**
	 * this method calculate the layout size when we have required Width and/or Height
	 */
	void calcLayoutAdSize()
	{
		// Unlike the constructors' cascade, which sizes the child, this one sizes the container
		// itself, reusing its current LayoutParams when it has them.
		int rWidth = getAdView().getRequiredAdWidth();
		int rHeight = getAdView().getRequiredAdHeight();
		int retrievedWidth = getAdView().getRetrievedAdWidth();
		int retrievedHeight = getAdView().getRetrievedAdHeight();
		boolean isRwidth = false, isRheight = false, isRetrievedW = false, isRetrievedH = false;
		ViewGroup.LayoutParams params = getLayoutParams();

		if (rWidth > 0) isRwidth = true;
		if (rHeight > 0) isRheight = true;

		if (retrievedWidth > 0) isRetrievedW = true;
		if (retrievedHeight > 0) isRetrievedH = true;

		// Example: retrieved 0x0 with required 320x50 takes the isRwidth && isRheight branch, so
		// calcAdWidth(320) and calcAdHeight(50) run and the params become getCalcAdWidth() by
		// getCalcAdHeight().
		if (isRetrievedW && isRetrievedH)
		{
			adView.calcAdWidth(retrievedWidth);
			adView.calcAdHeight(retrievedHeight);
			// Editing the existing params keeps their type and their other fields, such as
			// margins.
			if (null != params)
			{
				params.width = adView.getCalcAdWidth();
				params.height = adView.getCalcAdHeight();
				setLayoutParams(params);
			}
			else
			{
				setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
			}
		}
		else if (isRetrievedW)
		{
			if (isRheight)
			{
				adView.calcAdWidth(retrievedWidth);
				adView.calcAdHeight(rHeight);
				if (params != null)
				{
					params.width = adView.getCalcAdWidth();
					params.height = adView.getCalcAdHeight();
					setLayoutParams(params);
				}
				else
				{
					setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
				}
			}
			else
			{
				adView.calcAdWidth(retrievedWidth);
				if (null != params)
				{
					params.width = adView.getCalcAdWidth();
					adView.calcAdHeight(53);
					params.height = adView.getCalcAdHeight();
					setLayoutParams(params);
				}
				else
				{
					adView.calcAdHeight(53);
					setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
				}
			}
		}
		else if (isRetrievedH)
		{
			if (isRwidth)
			{
				adView.calcAdWidth(rWidth);
				adView.calcAdHeight(retrievedHeight);
				if (null != params)
				{
					params.width = adView.getCalcAdWidth();
					params.height = adView.getCalcAdHeight();
					setLayoutParams(params);
				}
				else
				{
					setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
				}
			}
			else
			{
				adView.calcAdHeight(retrievedHeight);
				if (null != params)
				{
					params.width = LayoutParams.WRAP_CONTENT;
					params.height = adView.getCalcAdHeight();
					setLayoutParams(params);
				}
				else
				{
					setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
				}
			}
		}
		else if (isRwidth && isRheight)
		{
			adView.calcAdWidth(rWidth);
			adView.calcAdHeight(rHeight);
			if (null != params)
			{
				params.width = adView.getCalcAdWidth();
				params.height = adView.getCalcAdHeight();
				setLayoutParams(params);
			}
			else
			{
				setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
			}
		}
		else if (isRwidth)
		{
			adView.calcAdWidth(rWidth);
			if (null != params)
			{
				params.width = adView.getCalcAdWidth();
				adView.calcAdHeight(53);
				params.height = adView.getCalcAdHeight();
				setLayoutParams(params);
			}
			else
			{
				adView.calcAdHeight(53);
				setLayoutParams(new ViewGroup.LayoutParams(adView.getCalcAdWidth(), adView.getCalcAdHeight()));
			}
		}
		else if (isRheight)
		{
			adView.calcAdHeight(rHeight);
			if (null != params)
			{
				params.width = LayoutParams.WRAP_CONTENT;
				params.height = adView.getCalcAdHeight();
				setLayoutParams(params);
			}
			else
			{
				setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
			}
		}
		else
		{
			// With no size from any source, the height falls back to 53 and the width wraps; this
			// branch always builds new params, even if some already exist.
			adView.calcAdHeight(53);
			setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, adView.getCalcAdHeight()));
		}
	}
}
