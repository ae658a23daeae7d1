package com.ixvorix.investorrelationscore.tools;

import android.text.Html;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IRStringUtils {

    private static final String DEBUG_TAG = IRStringUtils.class.getSimpleName();

    /**
     * The documents feed's "date" and the DB's date columns. The DB sorts these as text, which
     * this fixed-width, most-significant-first form keeps chronological.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The news feed's form, in UTC, e.g. 2010-03-12T13:22:40Z. */
    private static final String XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Lowercase hex MD5 of the UTF-8 bytes, 32 characters. */
    public static String createMD5FromString(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** Resolves HTML entities, e.g. "Q1 &amp; Q2" gives "Q1 & Q2". */
    public static String unescapeHTML(String html) {
        return Html.fromHtml(html).toString();
    }

    public static String stringFromDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** Null for null or for text not in the format. */
    public static Date dateFromString(String string) {
        return parse(string, new SimpleDateFormat(DATE_FORMAT, Locale.US));
    }

    public static Date dateFromXMLString(String string) {
        SimpleDateFormat format = new SimpleDateFormat(XML_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parse(string, format);
    }

    private static Date parse(String string, SimpleDateFormat format) {
        if (string == null) {
            return null;
        }
        try {
            return format.parse(string);
        } catch (ParseException e) {
            Log.e(DEBUG_TAG, "Unparseable date: " + string, e);
            return null;
        }
    }
}
