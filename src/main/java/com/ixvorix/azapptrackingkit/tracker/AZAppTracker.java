package com.ixvorix.azapptrackingkit.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import de.briritra.tracker.NMAppAction;
import de.briritra.tracker.NMAppResult;
import de.briritra.tracker.NMAppTracker;
import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.param.NMAppParameters;
import de.briritra.tracker.param.NMAppProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*AZAppTracker is Allianz application tracking wrapper ontop of the NMAppTracker Android SDK.*/
@SuppressWarnings("unused")
public class AZAppTracker {

	/**
	 * Used as om.app.universalName when non-empty; otherwise the application label is sent
	 * instead.
	 */
	private String mUniversalAppName; // UniversalAppName is sent as the attribute om.app.universalName
    /**
     * Becomes true only when the first action in startTracking is sent successfully; every track
     * method throws while it is false.
     */
    private boolean mSessionStarted = false; //Session Started status
    /**
     * Sent as document.path by setValue, which overwrites any document.path in the caller's map.
     */
    private String mViewName = ""; // ViewName is sent as the attribute document.path

    private final static String CUSTOM_ATTRIBUTE_PLUGIN_TAG = "20160118"; //Plugin Tag constant sent with every action
    private final static String CUSTOM_ATTRIBUTE_PLUGIN_NAME = "com.ixvorix.oneweb.mobile.android.nativetracking"; //Plugin Name constant sent with every action
        
	private final static String ERROR_ERRORINFO_NOT_SET = "ErrorInfo parameter not set";// Object is given but required properties are not set
    private final static String ERROR_PROCESSINFO_NOT_SET = "ProcessInfo parameter not set";// Object is given but required properties are not set
	private final static String ERROR_STARTING_TRACKING_SESSION = "Error generating tracking session";// Starting the tracking session failed
    private final static String ERROR_MISSING_PARAMETER = "A required parameter is missing";//Missing required parameter
    private final static String ERROR_NO_SESSION_STARTED = "No session started";//We cannot set Value, if no session started yet. This error is returned
    private final static String ERROR_TRACKING_SEND_ACTION_FAILED = "Failed to send tracking action";//Unable to send tracking action
    private final static String ERROR_NO_VIEW_NAME_SPECIFIED = "No viewName specified";//No view name specified
    private final static String ERROR_MISSING_TRACKER_URL = "No tracking specified"; //Tracker url is missing or invalid
    private final static String ERROR_MISSING_CUSTOMER_ID = "No customer id specified"; //No customer id has been specified
    private final static String ERROR_MISSING_APP_NAME = "No appName specified";// No app name specified
    private final static String ERROR_MISSING_VERSION = "No version specified";// No version information specified
    private final static String ERROR_JSON_GENERIC = "Generic JSON Error";// GENERIC JSON Error Handling

    private static final String DEBUG_TAG = "AZAppTracker"; //If you want filter your log, you can use this TAG field

    /*AZAppTracker constructor without any parameters, in this case mUniversalAppName is an empty string.*/
    public AZAppTracker() { this.mUniversalAppName = ""; }

    /*AZAppTracker contstructor with parameter mUniversalAppName, which is sent as the attribute om.app.universalName.*/
    public AZAppTracker(String universalAppName) { this.mUniversalAppName = universalAppName; }

    /*This is the core function of application trackign that is supposed to be launched in one of the apps onCreate methods. It starts a tracking session, that
    * is nessaccary for all upcomning tracking actions. It is not possible to track anything before StartTracking() is called*/
    public boolean startTracking(String customerId, String urlToConfig, String pathToConfig, Context context) throws Exception {

        /*The tracker URL and the customer id must not be empty.*/
        if ("".equals(urlToConfig)) throw new Exception(ERROR_MISSING_TRACKER_URL);
        if ("".equals(customerId)) throw new Exception(ERROR_MISSING_CUSTOMER_ID);

        /*API tool for setting config data from URL and path given*/
        NMAppConfig appconfig = new NMAppConfig();
        appconfig.setTrackerConfigPath(pathToConfig);
        appconfig.setCustomerId(customerId);

        //Parse URL from String to URL scehma, which is required by the tracker//
        URL url = null;
        // Any failure while parsing or setting the URL is reported as ERROR_MISSING_TRACKER_URL.
        try {
	        url = new URL(urlToConfig);
            appconfig.setTrackerURL(url);
		} catch (Exception e) {
            throw new Exception(ERROR_MISSING_TRACKER_URL);
        }

        Log.d(DEBUG_TAG, "AppMode: " + appconfig.getMode());

        // The configuration must be passed in before startSession, because the session uses this
        // tracker setup.
        NMAppTracker.getInstance().configure(appconfig);

        // If the session fails to start, mSessionStarted keeps its previous value and the method
        // throws instead of returning false.
        if (NMAppTracker.getInstance().startSession(context, true) != NMAppResult.Success) throw new Exception(ERROR_STARTING_TRACKING_SESSION);

        Log.d(DEBUG_TAG, "Successfully started new Session.");

        final NMAppParameters defaultParameters = new NMAppParameters();

        // An initial "native" action with empty parameters confirms the session can send data.
        NMAppAction action = NMAppTracker.getInstance().createAction(context,"native", defaultParameters);

        // If this first send fails, startTracking returns false without throwing, and later track
        // calls throw ERROR_NO_SESSION_STARTED.
        if (NMAppTracker.getInstance().sendAction(action, false) != NMAppResult.Success) {
            mSessionStarted = false;
        }
        else {
            mSessionStarted = true;
        }

        return mSessionStarted;
    }

    /*If you want to load configurationf from URL, not as an assets*/
    private String loadConfigFromServerURL(String configURL) throws Exception {
        //Recieve configuration from server//
        URL url = new URL(configURL);
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

        String text ="";
        String line;

        while ((line = reader.readLine()) != null) {
            // Every line, including the last, gets a trailing "\n"; an empty stream returns "".
            text += line + "\n";
        }
        Log.d(DEBUG_TAG, "text: " + text);

        reader.close();
        return text;
    }

    /*Unlike setValue() method, this one is used by the tracking developer to send process data to server. Receives 4 arguments:
	* 1st - Context of inhereting application.
	* 2nd - Name of the tracking action, also sent as document.path.
	* 3rd - Map with parameters of tracking action.
	* 4th - Map with data of generated error (optional)
	* */
    public void sendAction(Context context, String processName, Map<String, String> processInfo, Map<String, String> errorInfo) throws Exception {
        if (!mSessionStarted) throw new Exception(ERROR_NO_SESSION_STARTED);

        List<String> pdataKeys = Arrays.asList("stepName", "name", "stepOrder", "conversion", "id", "attribute", "category");
        ArrayList<String> requiredParams = new ArrayList<String>(pdataKeys);
        // Only the presence of keys is checked; a key mapped to null passes here and fails or
        // yields null below.
        if (!processInfo.keySet().containsAll(requiredParams)) throw new Exception(ERROR_MISSING_PARAMETER);

        final NMAppParameters defaultParameters = NMAppTracker.getInstance().getDefaultParameters();
        defaultParameters.setValue("document.path", mViewName);

        String stepName = processInfo.get("stepName");
        String pName = processInfo.get("name");
        // A non-numeric stepOrder or id throws NumberFormatException before anything is sent.
        int step = Integer.parseInt(processInfo.get("stepOrder"));
        // Anything other than "true" in any letter case, including null, gives false ("lead").
        boolean isConversion =Boolean.parseBoolean(processInfo.get("conversion"));
        int pId = Integer.parseInt(processInfo.get("id"));
        String attribute = processInfo.get("attribute");
        String category = processInfo.get("category");

        //Zero-padding of step numbers below 10//
        String stepNameReadable = String.format("%s. %s (%s)",

                (step < 10) ? "0" + step : Integer.toString(step),
                stepName,
                (isConversion) ? "conversion" : "lead"
        );
        final NMAppProcess process;
        // Ids 1 to 3 map to Process1 to Process3; any other id falls back to Process1 and is only
        // logged.
        switch (pId) {
            case 1:
                process =  NMAppProcess.Process1;
                break;
            case 2:
                process =  NMAppProcess.Process2;
                break;
            case 3:
                process =  NMAppProcess.Process3;
                break;
            default:
                process =  NMAppProcess.Process1;
                Log.d(DEBUG_TAG, "Unhandled case!");
                break;
        }

        defaultParameters.setProcess(process, pName, stepName, step, isConversion);

        defaultParameters.setValue("nm.process.attribute", attribute);
        defaultParameters.setValue("nm.process.category", category);

        // This overwrites the mViewName set above, so processName is the document.path that is
        // sent.
        defaultParameters.setValue("document.path", processName);

        // errorInfo is optional; a missing "text" or "code" key passes null to setError.
        if (errorInfo != null) {
            String errorDetails = errorInfo.get("text");
            String errorCode = errorInfo.get("code");

            defaultParameters.setError(errorCode, errorDetails);
        }

        // The plugin name is the attribute key and the tag is its value.
        defaultParameters.setValue(CUSTOM_ATTRIBUTE_PLUGIN_NAME, CUSTOM_ATTRIBUTE_PLUGIN_TAG);

        final NMAppAction action = NMAppTracker.getInstance().createAction(context,processName,defaultParameters);
        final NMAppResult result = NMAppTracker.getInstance().sendAction(action, false);

        if (result != NMAppResult.Success) throw new Exception(ERROR_TRACKING_SEND_ACTION_FAILED);
    }
    /*SetValue is the core method of TrackingKit. It is used by all other track methods and sends the given attribute/value pairs as one tracking action.
    * The method takes the context, a Map of attributes and values and the name of the action.*/
    public void setValue(Context context, Map<String, Object> attributeValuePairs, String strViewName) throws Exception {
        if (!mSessionStarted) throw new Exception(ERROR_NO_SESSION_STARTED);
        final NMAppParameters parameters = new NMAppParameters();
        Object value;

        // Caller pairs are set first, so the fixed values set after the loop replace any caller
        // value with the same key.
        for(String attribute:attributeValuePairs.keySet()) {
            value = attributeValuePairs.get(attribute);

            // Each value must be non-null, because a null value throws NullPointerException at
            // toString here.
            Log.d(DEBUG_TAG, "Setting value [" + value.toString() + "] for key [" + attribute + "]");

            parameters.setValue(attribute, value);

        }

        // Set after the loop, so a caller's "document.path" is replaced by the stored view name.
        parameters.setValue("document.path", mViewName);
        parameters.setValue(CUSTOM_ATTRIBUTE_PLUGIN_NAME, CUSTOM_ATTRIBUTE_PLUGIN_TAG);
        // Runs last, so version and app name always replace caller values for those keys.
        injectSegmentationParameter(context, parameters);

        // strViewName becomes the action name; every helper below passes "native".
        final NMAppAction action = NMAppTracker.getInstance().createAction(context,strViewName,parameters);
        final NMAppResult result = NMAppTracker.getInstance().sendAction(action, false);
        if (result != NMAppResult.Success) throw new Exception(ERROR_TRACKING_SEND_ACTION_FAILED);
    }

    private void injectSegmentationParameter(Context context, NMAppParameters parameters) throws Exception {

        String appName = "";
        String appVersionName = "";

        /*version injection and it's handler*/
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getPackageInfo throws NameNotFoundException if the package cannot be resolved, and
        // setValue passes that exception on.
        appVersionName = packageInfo.versionName;
        parameters.setValue("om.app.universalVersion", appVersionName);
        Log.d(DEBUG_TAG, "context.getPackageName(): " + context.getPackageName());

        /*appName injection handler*/
        appName = (mUniversalAppName != null && !mUniversalAppName.isEmpty()) ? mUniversalAppName : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        parameters.setValue("om.app.universalName", appName);
    }

    /*This method is used to close the tracking session.*/
    public void stopTracking(Context context) throws Exception {
        if (!mSessionStarted) throw new Exception(ERROR_NO_SESSION_STARTED);

        //end the current session//
        NMAppTracker.getInstance().endSession(context, true);

        // Cleared after endSession, so every track call throws until startTracking succeeds again.
        mSessionStarted = false;
    }

    /*Forces sending of the buffered tracking data.*/
    public void flushBuffer() throws Exception {
        // Flushing requires a started session, the same as sending.
        if (!mSessionStarted) throw new Exception(ERROR_NO_SESSION_STARTED);
        NMAppTracker.getInstance().flush(false);
    }

    /*TrackPageView() tracks a screen view and remembers it as the current view name.*/
    public void trackPageView(Context context, final String viewName) throws Exception {
        // Must come before setValue, since setValue sends mViewName as document.path; the other
        // order would send the previous view name.
        setViewName(viewName);

        setValue(context, new HashMap<String, Object>() {{ put("document.path", viewName); }}, "native");
    }

    /*TrackButtonView() tracks the view of a button.*/
    public void trackButtonView(Context context, final String viewName) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("document.container", viewName); }}, "native");
    }

    /*TrackButtonClick() method works mostly the same way as TrackButtonView, but tracks a click on the button*/
    public void trackButtonClick(Context context, final String viewName) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("document.container.clicked", viewName); }}, "native");
    }

    /*Measures the conversion funnel*/
    public void trackProcess(Context context, final String processName, final String processStep, final String customAttribute, final String customCategory) throws Exception {
        // All four arguments must be non-null and non-empty; otherwise nothing is sent.
        if ((processName == null) || processName.isEmpty() || (processStep == null) || processStep.isEmpty() || (customAttribute == null) || customAttribute.isEmpty() || (customCategory == null) || customCategory.isEmpty())
            throw new Exception(ERROR_MISSING_PARAMETER);
        setValue(context, new HashMap<String, Object>() {{
            put("nm.process", processName);
            put("nm.process.step", processStep);
            put("nm.process.attribute", customAttribute);
            put("nm.process.category", customCategory);
        }}, "native");
    }

    /*Tracks the view of a container, sent as "type|name"*/
    public void trackContainerView(Context context, final String containerType, final String containerName) throws Exception {
        setValue(context, new HashMap<String, Object>() {{
            // For example, type "teaser" and name "News" give "teaser|News"; a null argument
            // appears as "null".
            put("document.container", String.format("%s|%s", containerType, containerName));
        }}, "native");
    }

    /*Tracks a click on a container, sent as "type|name"*/
    public void trackContainerClick(Context context, final String containerType, final String containerName) throws Exception {
        setValue(context, new HashMap<String, Object>() {{
            put("document.container.clicked", String.format("%s|%s", containerType, containerName));
        }}, "native");
    }

    /*Sends information about device user is using for opening application.*/
    public void trackDeviceInfo(Context context, final String model, final String os, final String resolution) throws Exception {
        setValue(context, new HashMap<String, Object>() {{
            put("nm.device.model", model);
            put("nm.device.os", os);
            put("nm.device.resolution", resolution);
        }}, "native");
    }

    /*Sends information about orientation of the device - portrait orientation can differ from landscape orientation of application*/
    public void trackOrientation(Context context, final String orientation) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("nm.orientation", orientation); }}, "native");
    }

    /*Sends information about language of user's operating system - for some cases it is identical with the language of the application*/
    public void trackLanguage(Context context, final String language) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("nm.lang", language); }}, "native");
    }

    /*Sends information about timezone and it's GMT code*/
    public void trackTimezone(Context context, final int timezoneOffset, final String timezoneName) throws Exception {
        setValue(context, new HashMap<String, Object>() {{
            // The offset is sent as a decimal string, for example -300 becomes "-300".
            put("nm.timezone.offset", Integer.toString(timezoneOffset));
            put("nm.timezone.code", timezoneName);
        }}, "native");
    }

    /**
     * Sends longitude and latitude as strings; note the argument order is longitude first.
     */
    public void trackGeolocation(Context context, final float longtitude, final float latitude) throws Exception {
        setValue(context, new HashMap<String, Object>() {{
            // Float.toString gives, for example, 13.4f as "13.4".
            put("nm.location.long", Float.toString(longtitude));
            put("nm.location.lat", Float.toString(latitude));
        }}, "native");
    }

    public void trackHelpText(Context context, final String helpText) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("nm.helptext", helpText); }}, "native");
    }

    public void trackErrorText(Context context, final String errorText) throws Exception {
        setValue(context, new HashMap<String, Object>() {{ put("nm.apperror", errorText); }}, "native");
    }

    public String getViewName() {
        return mViewName;
    }

    public void setViewName(String viewName) {
        this.mViewName = viewName;
    }
}
