/*
 * Turns a tracker parameter map into the form that is sent on the wire. encodeParameters either
 * encodes each value or compresses the whole set with gzip into a single action parameter, and
 * createQueryString joins the result into a key=value string. Subclasses supply the transport and
 * call these helpers. The shared configuration gives the gzip path the name of the action
 * parameter.
 */
package de.briritra.tracker.net;

import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMValueEncoding;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;
import de.briritra.tracker.util.NMValueEncoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractHttpClient implements INMHttpClient {
	protected final NMAppConfig m_oConfiguration;

	protected AbstractHttpClient( final NMAppConfig oConfiguration ) {
		m_oConfiguration = oConfiguration;
	}

	/**
	 * Joins entries as name=value separated by "&", writing a list value as one pair per element.
	 * Example: {a=[1,2], b=3} gives "a=1&a=2&b=3", and an empty list adds no pair. Nothing is
	 * escaped here, so values must already be encoded.
	 */
	protected String createQueryString( final Map<String, Object> oParameters, final String szCharset,
			final NMValueEncoding eEncoding ) throws UnsupportedEncodingException {
		final StringBuffer oQueryString = new StringBuffer();
		String szDelim = "";

		for( String szName : oParameters.keySet() ) {
			final Object oValue = oParameters.get( szName );
			if( oValue instanceof List<?> ) {
				for( Object oSubValue : (List<?>) oValue ) {
					oQueryString.append( szDelim ).append( szName );
					oQueryString.append( "=" ).append( oSubValue.toString() );
					szDelim = "&";
				}
			}
			else {
				oQueryString.append( szDelim ).append( szName );
				oQueryString.append( "=" ).append( oValue.toString() );
				szDelim = "&";
			}
		}

		return oQueryString.toString();
	}

	protected Map<String, Object> encodeParameters( Map<String, Object> oParameter, final NMAppMethod eHttpMethod,
			final String szCharset, final NMValueEncoding eRequestEncoding ) throws UnsupportedEncodingException {

		if( NMLogger.isLoggable( NMLogTag.Tracker, NMLogger.DEBUG ) ) {
			NMLogger.d( NMLogTag.Tracker,
					"Encoding parameters for " + eHttpMethod + "," + szCharset + "," + eRequestEncoding );
		}

		// Gzip: the parameters are first plain-encoded for GET and joined into one query string,
		// then that whole string is compressed. If the compressed form is kept, the request
		// carries only "enc" and the configured action parameter, in that order. Otherwise the
		// caller's map is returned as it was given.
		if( eRequestEncoding == NMValueEncoding.Gzip ) {
			final String szPlainRequestData = createQueryString(
					encodeParameters( oParameter, NMAppMethod.Get, szCharset, NMValueEncoding.Plain ), szCharset,
					NMValueEncoding.Plain );
			final String szTransmittedRequestData = NMValueEncoder.encode( szPlainRequestData, eHttpMethod, szCharset,
					eRequestEncoding );

			// only use the compressed form when it is actually shorter
			if( szPlainRequestData.length() > szTransmittedRequestData.length() ) {
				oParameter = new LinkedHashMap<>();
				oParameter.put( "enc", eRequestEncoding.getRequestValue() );
				oParameter.put( m_oConfiguration.getActionParameter(), szTransmittedRequestData );
			}

		}
		else if( !( eHttpMethod == NMAppMethod.Post && eRequestEncoding == NMValueEncoding.Plain ) ) {

			// A TreeMap sorts the keys, "enc" included, so the output order does not depend on the
			// input map. Values for which the encoder returns null are dropped. POST with plain
			// encoding skips this branch and returns the map unchanged.
			final Map<String, Object> oEncodedParameters = new TreeMap<>();
			if( eRequestEncoding != NMValueEncoding.Plain ) {
				oEncodedParameters.put( "enc", eRequestEncoding.getRequestValue() );
			}

			for( String szKey : oParameter.keySet() ) {
				final Object oParamValue = oParameter.get( szKey );
				if( oParamValue instanceof List<?> ) {
					final List<String> oTransmittedValues = new ArrayList<String>(
							( (List<?>) oParamValue ).size() );
					oEncodedParameters.put( szKey, oTransmittedValues );

					for( Object oValue : (List<?>) oParamValue ) {
						final String szEncodedValue = NMValueEncoder.encode( oValue.toString(), eHttpMethod, szCharset,
								eRequestEncoding );
						if( szEncodedValue != null ) {
							oTransmittedValues.add( szEncodedValue );
						}
					}
				}
				else {
					final String szTransmittedValue = NMValueEncoder.encode( oParamValue.toString(), eHttpMethod,
							szCharset, eRequestEncoding );
					if( szTransmittedValue != null ) {
						oEncodedParameters.put( szKey, szTransmittedValue );
					}
				}
			}

			oParameter = oEncodedParameters;
		}

		return oParameter;
	}

}
