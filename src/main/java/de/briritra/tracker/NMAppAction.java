/*
 * Builds one tracking event: a parameter set that serialize stamps with time, sequence, view and
 * library, plus automatic values (app, device, orientation, location, language, timezone) chosen
 * per config and per whether this is the first event. Package info, screen resolution, the
 * location manager and per-provider location timers live in static fields shared by all actions
 * and guarded by locks. Location comes from the best recent last-known fix across providers. When
 * none is usable but a provider is enabled, a network update is requested and is stopped after the
 * first fix, a status change, disabling, or 30 seconds. Callers construct the action, call
 * setAutoValues, then serialize.
 */
package de.briritra.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import static de.briritra.tracker.param.INMAppParameters.*;

import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.param.NMAppAutoValue;
import de.briritra.tracker.param.NMAppParameters;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class NMAppAction extends NMAppParameters
{
    /**
     * Filled once by getPackageInfo for all actions; stays null if the lookup failed, so the next
     * call retries it.
     */
    protected static PackageInfo s_oPackageInfo = null;
    /**
     * Computed once per process by getResolution as smaller x larger side, so later rotations
     * never change it.
     */
    protected static String s_strResolution = null;
    
    protected final WindowManager m_oWindowMgr;
    protected final String m_strActionView;
    protected final Context m_oContext;
    protected final int m_nSequence;

    /**
     * Scratch buffer filled by both getResolution and setAutoOrientation, so each fill and read
     * happens under a lock on this object.
     */
    protected final DisplayMetrics m_oDisplayMetrics = new DisplayMetrics();
    
    protected final String m_strAppName;
    
    /**
     * Milliseconds; null until setTimestamp or the first serialize, which fixes it so a
     * re-serialized action keeps the same time.
     */
    private Long m_nTimestamp;

    /**
     * One timer per provider with a pending update request; an entry blocks a second request for
     * that provider until stopUpdates removes it. Accessed only while synchronized on the map
     * itself.
     */
    protected static final Map<String, Timer> s_oProviderTimers =
            new TreeMap<String, Timer>();

    /**
     * Either injected through setLocationManager or resolved lazily from an action's context by
     * getLocationManager.
     */
    protected static LocationManager s_oLocationMgr = null;

    /**
     * Read by setAutoValues so a Once location setting keeps being tried on later actions while
     * this is false.
     */
    protected static boolean s_bLocationSent;
    
    public static void setLocationManager(LocationManager oLocationMgr) {
        synchronized (NMAppAction.class)
        {
            s_oLocationMgr = oLocationMgr;
        }
    }
    
    /**
     * Resolves the shared manager from this action's context on first use; a failed lookup is
     * logged and null is returned, so the next call tries again.
     */
    public LocationManager getLocationManager() {
        synchronized (NMAppAction.class)
        {
            try
            {
                if (s_oLocationMgr == null)
                {
                    s_oLocationMgr = 
                    (LocationManager) m_oContext.getSystemService(
                            Context.LOCATION_SERVICE);
                }
            }
            catch (Exception e)
            {
                if (NMLogger.isLoggable(NMLogTag.Param, Log.WARN))
                    NMLogger.w(NMLogTag.Param,
                            "Could not get location service", e);
            }
            return s_oLocationMgr;
        }
    }
    
    /**
     * Acts as both the location listener and the 30-second timeout task for one provider, so
     * whichever fires first cancels the timer and unregisters the same object.
     */
    private static class NMAppLocationListener extends TimerTask implements LocationListener {

    	private final String m_strProvider;
    	private final LocationManager m_oLocationMgr;
    	
    	private NMAppLocationListener(LocationManager oLocationMgr, String strProvider)
    	{
    		m_strProvider = strProvider;
    		m_oLocationMgr = oLocationMgr;
    	}
    	
    	@Override
    	public void onProviderDisabled(String strProvider) {
    		// Only unregisters; the timer stays in the map until it fires and runs stopUpdates.
    		if (strProvider.equals(m_strProvider))
    			m_oLocationMgr.removeUpdates(this);
    	}

    	@Override
    	public void onProviderEnabled(String strProvider) {
    	    
    	}

    	@Override
    	public void onLocationChanged(Location oLocation) {
    		// Unregister from location updates from this provider!
    		stopUpdates();
    	}

    	@Override
    	public void onStatusChanged(String strProvider, int nStatus, Bundle oExtras) {
    		// Any status other than AVAILABLE for its own provider ends the wait.
    		if (nStatus != LocationProvider.AVAILABLE &&
    				strProvider.equals(m_strProvider))
    			stopUpdates();
    	}

    	private void stopUpdates()
    	{
            // Same lock as queryLocation, so removing the entry and unregistering cannot
            // interleave with a new request; once removed, a later action may query the provider
            // again.
            synchronized (s_oProviderTimers)
        	{
        		Timer oTimer = s_oProviderTimers.get(m_strProvider);
        		if (oTimer != null)
        		{
        			oTimer.cancel();
        			s_oProviderTimers.remove(m_strProvider);
        		}
            	m_oLocationMgr.removeUpdates(this);
        	}    
    	}
    	
		/**
		 * Reached when 30 seconds pass without an earlier stop.
		 */
		@Override
		public void run() 
		{
			stopUpdates();
		}    	
    }// NMAppLocationListener
    
	/**
	 * Caller parameters are merged after the base fields, including the click flag, are set.
	 */
	protected NMAppAction(Context oContext, String strAppName,
			String strView, int nSequence, NMAppParameters oParam) {
		this(oContext, strAppName, strView, nSequence);
		merge(oParam);
	}
    
    /**
     * If the window manager lookup fails the field stays null, making resolution null and
     * orientation unknown.
     */
    protected NMAppAction(Context oContext, String strAppName,
                          String strView, int nSequence)
    {
        m_oContext = oContext;
        
        WindowManager oMgr = null;
        try
        {
            oMgr = (WindowManager)
            oContext.getSystemService(Context.WINDOW_SERVICE);
        }
        catch (Exception e)
        {
            NMLogger.w(NMLogTag.Param, "Could not determine window manager", e);
        }
        m_oWindowMgr = oMgr;
        m_strActionView = strView;
        m_strAppName = strAppName;
        m_nSequence = nSequence;
        // Every action starts flagged as a click.
        setClick(true);
    }

    @Override
    public String serialize() {
        if (m_nTimestamp == null)
            m_nTimestamp = System.currentTimeMillis();
        // Sent in whole seconds by integer division, e.g. 1700000000999 ms becomes 1700000000.
        setSingleValue(TIMESTAMP,
                       m_nTimestamp/1000);
        // Written just before serializing so they always match the action's own fields.
        setSingleValue(CLICK_SEQUENCE, m_nSequence);
        setSingleValue(VIEW, m_strActionView);
        setSingleValue(LIBRARY,
                "Android");
        String result = super.serialize();
        if (NMLogger.isLoggable(NMLogTag.Action, Log.VERBOSE))
        {
            NMLogger.v(NMLogTag.Action, "Serialized action: " + result);
        }
        return result;
    }

    public void setTimestamp(Long nTimestamp) {
        m_nTimestamp = nTimestamp;
    }
    
    public Long getTimestamp() {
        return m_nTimestamp;
    }
   
    @Override
    public String toString() {
        return "NMAppAction(" + m_strActionView + "," +
               m_nSequence + "," + m_nTimestamp + ")";
    }
    
    /**
     * Always sends on every action, Once only when bFirst is true; any other value sends nothing.
     */
    protected boolean isSendAutoValue(NMAppAutoValue oValue, boolean bFirst) {
        return oValue == NMAppAutoValue.Always ||
               oValue == NMAppAutoValue.Once && bFirst;
    }
    
    /**
     * The lookup runs under the class lock; on NameNotFoundException the cache stays null and is
     * retried later.
     */
    protected PackageInfo getPackageInfo()
    {
        synchronized (NMAppAction.class)
        {
            if (s_oPackageInfo == null)
            {
                try
                {
                    s_oPackageInfo = m_oContext.getPackageManager().
                                     getPackageInfo(m_oContext.getPackageName(), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    NMLogger.e(NMLogTag.Param,
                            "Could not file package info for this app", e);
                }
            }
        }
        return s_oPackageInfo;
    }
    
    /**
     * Orders the sides smaller first, so 1920 wide by 1080 high gives "1080x1920", the same as
     * portrait. Returns null while no window manager exists and nothing is cached.
     */
    protected String getResolution()
    {
        synchronized (NMAppAction.class)
        {
            if (s_strResolution == null && m_oWindowMgr != null)
            {
                synchronized (m_oDisplayMetrics)
                {
                    m_oWindowMgr.getDefaultDisplay().getMetrics(m_oDisplayMetrics);
                    if (m_oDisplayMetrics.widthPixels > m_oDisplayMetrics.heightPixels)
                        s_strResolution = m_oDisplayMetrics.heightPixels + "x" +
                                          m_oDisplayMetrics.widthPixels;
                    else
                        s_strResolution = m_oDisplayMetrics.widthPixels + "x" +
                                          m_oDisplayMetrics.heightPixels;
                }
                if (NMLogger.isLoggable(NMLogTag.Param, Log.DEBUG))
                    NMLogger.d(NMLogTag.Param, "Screen Resolution: " + s_strResolution);
            }
            return s_strResolution;

        }// synchronized
    }

    /**
     * Name precedence: explicit app name, then the label resource if its id is nonzero, then the
     * package name. The version needs package info, and the new map replaces any earlier APP
     * entry.
     */
    protected void setAutoAppInfo()
    {
        Map<String, String> oInfo = new TreeMap<String, String>();
        PackageInfo oPInfo = getPackageInfo();
        if (m_strAppName != null)
            oInfo.put(ATTR_APP_NAME, m_strAppName);
        else
        if (oPInfo != null)
        {
            String strInfo = null;
            int nStringId = oPInfo.applicationInfo.labelRes;
            if (nStringId != 0)
                strInfo = m_oContext.getString(nStringId);
            if (strInfo == null)
                strInfo = m_oContext.getPackageName();
            if (strInfo != null)
                oInfo.put(ATTR_APP_NAME, strInfo);
        }            
        if (oPInfo != null)
            oInfo.put(ATTR_APP_VERSION, oPInfo.versionName);
        m_oParameters.put(APP, oInfo);
    }

    protected void setAutoLanguage() {
        setSingleValue(LANG,
                       Locale.getDefault().getLanguage());
    }
    
    /**
     * Keeps the best fix across all providers, drops it if older than 30 minutes, and adds
     * latitude and longitude; provider errors are logged per provider and the loop continues.
     */
    public void setAutoLocation()
    {
    	LocationManager oLocationMgr = getLocationManager();
    	if (oLocationMgr != null)
    	{
    		List<String> lstProviders = oLocationMgr.getAllProviders();
    		if (lstProviders != null && lstProviders.size() > 0)
    		{
    			Location oLocation = null;
    			boolean bProviderFound = false;
    			for (String strProvider : lstProviders)
    			{
    				try
    				{
    					// Example: current fix at 10:00 with 50 m accuracy, candidate at 10:03
    					// with 10 m, 400 m away: 10:03 minus 5 min is before 10:00 and 400 < 1000,
    					// so it replaces; 2 km away it does not, unless it is over 15 minutes
    					// newer.
    					Location oTest =
    							oLocationMgr.getLastKnownLocation(strProvider);
    					
    					/*
    					 * Decide to replace location, either because the old one
    					 * was older and/or less accurate.
    					 * 
    					 * 1) If last location is more than 15 minutes old, the
    					 *    new location is always taken (could be better).
    					 *    
    					 * 2) Within a 5 min interval, prefer new location if it
    					 *    is more accurate than the current location as long
    					 *    as it is within 1 km of the current location
    					 *    (avoids that GPS wins here in an urban environment)
    					 *    
    					 * 3) Locations older than 30 minutes are discarded below
    					 */
    					if (oTest != null && (oLocation == null ||
    							(oLocation.getTime() + 15 * 60 * 1000L < oTest.getTime()) ||
    							oTest.hasAccuracy() && (!oLocation.hasAccuracy() ||
    									oLocation.getAccuracy() > oTest.getAccuracy()) &&
    									oTest.getTime() - 5 * 60 * 1000L < oLocation.getTime() &&
    									oTest.distanceTo(oLocation) < 1000))
    						oLocation = oTest;
    					// Counts an enabled provider even when its last fix was null or rejected;
    					// this alone gates the network request.
    					if (oLocationMgr.isProviderEnabled(strProvider))
    						bProviderFound = true;
    				}
    				catch (Exception e)
    				{
    					if (NMLogger.isLoggable(NMLogTag.Param, Log.WARN))
    						NMLogger.w(NMLogTag.Param,
    								"Could not determine last location from " +
    								strProvider, e);
    				}
    			}// for
    			
    			// 3) Discard last known locations older than 30 minutes
    			if (oLocation != null &&
    			   oLocation.getTime() + 30 * 60 * 1000L < System.currentTimeMillis())
    				oLocation = null;
    			
    			// No location found but at least one provider enabled, so a
    			// location update from the network provider is requested for
    			// later actions.
    			if (oLocation == null && bProviderFound)
    			{
    						// Only the network provider is queried, even if another provider made
    						// bProviderFound true; with network disabled nothing is requested.
    						if (oLocationMgr.isProviderEnabled(
    						        LocationManager.NETWORK_PROVIDER))
    						{
		    					queryLocation(oLocationMgr,
		    							      LocationManager.NETWORK_PROVIDER);
    						}
    			}
    			else
    			if (oLocation != null)
    			{
    				// Only latitude and longitude are sent, not accuracy or fix time.
    				Map<String, Double> oLocationMap = new TreeMap<String, Double>();
    				oLocationMap.put(ATTR_LOCATION_LAT,
    						oLocation.getLatitude());
    				oLocationMap.put(ATTR_LOCATION_LONG,
    						oLocation.getLongitude());
    				m_oParameters.put(LOCATION,
    						oLocationMap);
    			}
    			// Else no location found and no connected provider
    		}
    		// Else LocationManager found but no providers listed (no requests)
    	}
    	// No LocationManager
    }
    
    /**
     * Registers with zero minimum time and distance and arms a 30-second daemon timer, unless a
     * timer already exists for the provider. If requestLocationUpdates throws, for example on a
     * thread without a Looper, no timer is stored, so a later call retries.
     */
    protected void queryLocation(LocationManager oLocationMgr,
            String strProvider)
	{
		synchronized (s_oProviderTimers)
		{
			Timer oTimer = s_oProviderTimers.get(strProvider);
			if (oTimer == null)
			{
				NMAppLocationListener oLocationListener =
						new NMAppLocationListener(oLocationMgr, strProvider);
				try
				{
					oLocationMgr.requestLocationUpdates(strProvider,
							0, 0, oLocationListener);

					// Now waiting for 30 seconds - as we cannot
					// control the timeout for this type of request at
					// all
					oTimer = new Timer("LocationTimer-" +
							strProvider,
							true);
					// Schedules the listener itself; a TimerTask can be scheduled only once, so
					// each request needs a fresh listener.
					oTimer.schedule(oLocationListener, 30000);
					s_oProviderTimers.put(strProvider, oTimer);
				}
				catch (Exception e)
				{
					if (NMLogger.isLoggable(NMLogTag.Param, Log.WARN))
						NMLogger.w(NMLogTag.Param,
								"Could not request location updates from " +
										strProvider, e);
				}
			}
		}// synchronized(s_oProviderTimers)
	}

    
    /**
     * Reads current metrics each time, unlike the cached resolution, so it tracks rotation; equal
     * sides give square, no window manager gives unknown.
     */
    protected void setAutoOrientation()
    {
        String strOrientation = ORIENTATION_UNKNOWN;
        if (m_oWindowMgr != null)
        {
            Display oDisplay = m_oWindowMgr.getDefaultDisplay();
            synchronized (m_oDisplayMetrics)
            {
                oDisplay.getMetrics(m_oDisplayMetrics);
                if (m_oDisplayMetrics.widthPixels > m_oDisplayMetrics.heightPixels)
                    strOrientation = ORIENTATION_LANDSCAPE;
                else
                if (m_oDisplayMetrics.widthPixels < m_oDisplayMetrics.heightPixels)
                    strOrientation = ORIENTATION_PORTRAIT;
                else
                    strOrientation = ORIENTATION_SQUARE;
                if (NMLogger.isLoggable(NMLogTag.Param, Log.DEBUG))
                    NMLogger.d(NMLogTag.Param, "Orientation for size " +
                        m_oDisplayMetrics.widthPixels + "x" +
                        m_oDisplayMetrics.heightPixels +
                        ": " + strOrientation);
            }
        }
        setSingleValue(ORIENTATION, strOrientation);        
    }

    protected void setAutoDeviceInfo()
    {
        Map<String, String> oInfo = new TreeMap<String, String>();
        oInfo.put(ATTR_DEVICE_MODEL,
            Build.DEVICE + ";" + Build.BRAND);
        oInfo.put(ATTR_DEVICE_OS, "Android " + Build.VERSION.RELEASE);
        // May be null when resolution could not be determined.
        oInfo.put(ATTR_DEVICE_RESOLUTION, getResolution());
        m_oParameters.put(DEVICE, oInfo);
    }

    /**
     * Offset in seconds including daylight saving, e.g. 7200000 ms becomes 7200; the short English
     * name follows daylight status.
     */
    protected void setAutoTimezone()
    {
        Map<String, Object> oInfo = new TreeMap<String, Object>();
        Date oDate = new Date();
        TimeZone oTz = TimeZone.getDefault();
        boolean bDaylight = oTz.inDaylightTime(oDate);
        oInfo.put(ATTR_TIMEZONE_OFFSET,
        		  Integer.valueOf(
                          oTz.getOffset(oDate.getTime()) / 1000));
        oInfo.put(ATTR_TIMEZONE_CODE,
            oTz.getDisplayName(bDaylight, TimeZone.SHORT, Locale.ENGLISH));
        m_oParameters.put(TIMEZONE, oInfo);
    }
    
    /**
     * oConfig must not be null; each group is decided independently from its own setting.
     */
    public void setAutoValues(NMAppConfig oConfig, boolean bFirst)
    {
        if (isSendAutoValue(oConfig.getSendAppInfo(), bFirst))
            setAutoAppInfo();
        
        if (isSendAutoValue(oConfig.getSendDeviceInfo(), bFirst))
            setAutoDeviceInfo();

        if (isSendAutoValue(oConfig.getSendOrientation(), bFirst))
            setAutoOrientation();

        // A Once location is also retried on later actions while s_bLocationSent is false, so a
        // fix that arrives after the first action can still be sent.
        if (isSendAutoValue(oConfig.getSendLocation(), bFirst) ||
           (oConfig.getSendLocation() == NMAppAutoValue.Once && !s_bLocationSent))
        {
        	setAutoLocation();
        }
        
        if (isSendAutoValue(oConfig.getSendLanguage(), bFirst))
            setAutoLanguage();
        
        if (isSendAutoValue(oConfig.getSendTimezone(), bFirst))
            setAutoTimezone();
    }

    public boolean hasAutoLocation() {
        return getSingleValue(LOCATION) != null;
    }
}
