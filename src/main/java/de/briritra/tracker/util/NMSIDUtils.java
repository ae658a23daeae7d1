package de.briritra.tracker.util;

import android.text.TextUtils;

/**
 * Utility functions to deal with netmind extended sids.
 */
public class NMSIDUtils {
    /**
     * An extended sid has five dash-separated parts. Returns the first four rejoined, a four-part
     * sid unchanged, and null for any other part count or a null input.
     */
    public static String getPlainSID (String a_strSID) {
	String strOutputSID = null;

	if (a_strSID != null) {
	    String [] asSIDParts = TextUtils.split (a_strSID, "-");
	    if (asSIDParts.length == 5) {
		// Example: "a-b-c-d-1234567890" becomes "a-b-c-d".
		strOutputSID = asSIDParts [0] + "-" + asSIDParts [1] + "-"
		    + asSIDParts [2] + "-" + asSIDParts [3];
	    } else if (asSIDParts.length == 4) {
		strOutputSID = a_strSID;
	    }
	}

	return strOutputSID;
    }

    /**
     * Returns the timestamp from the extended sid.
     * 
     * @param a_strSID extendend sid
     * @return timestamp of the sid
     */
    public static Long getTrackerTimestamp (String a_strSID) {
	Long nTimestamp = null;

	if (a_strSID != null) {
	    String [] asSIDParts = TextUtils.split (a_strSID, "-");
	    if (asSIDParts.length == 5) {
		String strTimestamp = asSIDParts [4];
		// Accepts exactly ten digits with no leading zero, taken as seconds and converted to
		// milliseconds. Example: "1000000000" gives 1000000000000. Anything else yields null.
		if (strTimestamp.matches ("^[1-9][0-9]{9}$")) {
		    nTimestamp = Long.valueOf (strTimestamp) * 1000;
		}
	    }
	}

	return nTimestamp;
    }
}
