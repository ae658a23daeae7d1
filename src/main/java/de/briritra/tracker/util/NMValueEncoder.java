package de.briritra.tracker.util;

import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMValueEncoding;

import org.apache.commons.codec.binary.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes values like action names, sid or flags before adding them to the tracker URI.
 */
public class NMValueEncoder {
    /**
     * Gzip-compresses the input and Base64-encodes the result. Returns null on IOException.
     * Presizing to 4/3 of the input sets only the initial capacity.
     */
    public static String encodeGzipBase64 (byte [] a_abInput) {
	String strCompressed = null;
	try {
	    ByteArrayOutputStream oRawByteOutputStream = new ByteArrayOutputStream (
		a_abInput.length * 4 / 3);
	    Base64OutputStream oBase64Stream = new Base64OutputStream (oRawByteOutputStream);
	    GZIPOutputStream oGzipStream = new GZIPOutputStream (oBase64Stream);
	    oGzipStream.write (a_abInput);
	    oGzipStream.flush ();
	    // close writes the gzip trailer, so it must run before the buffer is read.
	    oGzipStream.close ();
	    strCompressed = oRawByteOutputStream.toString ();

	} catch (IOException e) {
	    if (NMLogger.isLoggable (NMLogTag.Param, NMLogger.ERROR)) {
		NMLogger.e (NMLogTag.Param, "Could not compress and encode bytes", e);
	    }
	}

	return strCompressed;

    }

    /**
     * Converts the specified value to form required by the method and URI encoding
     * 
     * @param a_strValue value of the parameter
     * @param a_eMethod encoding method
     * @param a_strCharset URI character set
     * @param a_eValueEncoding value encoding of specified value
     * @return URI safe encoded string
     */
    public static String encode (String a_strValue, NMAppMethod a_eMethod,
            String a_strCharset, NMValueEncoding a_eValueEncoding)
            throws UnsupportedEncodingException {
        if (NMLogger.isLoggable (NMLogTag.Tracker, NMLogger.DEBUG)) {
            NMLogger.d(NMLogTag.Tracker, "Encoding " + a_strValue + " to " + a_eValueEncoding);
        }

        String strEncoded = a_strValue;
        // Compresses the value's bytes in the URI charset, before any URL encoding.
        if (a_eValueEncoding == NMValueEncoding.Gzip) {
            strEncoded = encodeGzipBase64 (a_strValue.getBytes (a_strCharset));
        }

        // Only GET values are URL-encoded; other methods return the value as is.
        if (a_eMethod == NMAppMethod.Get) {
            strEncoded = URLEncoder.encode (strEncoded, a_strCharset);
            // URLEncoder encodes spaces as "+". Because a literal "+" in the input becomes "%2B",
            // this replace turns only spaces into "%20". ":" and "," stay literal, e.g. "a b:c,d"
            // becomes "a%20b:c,d".
            strEncoded = strEncoded.replace("%3A", ":").replace("%2C", ",").replace("+", "%20");
        }

        return strEncoded;
    }

}
