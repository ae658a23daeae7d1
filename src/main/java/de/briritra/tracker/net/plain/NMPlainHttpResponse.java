/*
 * Wraps a finished HttpRequest as an INMHttpResponse. Status, body stream and headers are read
 * from the request, cookies are parsed out of Set-Cookie headers by a regex, and consumeContent
 * disconnects the request.
 */
package de.briritra.tracker.net.plain;

import com.github.kevinsawicki.http.HttpRequest;

import de.briritra.tracker.net.INMHttpResponse;
import de.briritra.tracker.net.NMHttpCookie;
import de.briritra.tracker.net.NMHttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NMPlainHttpResponse implements INMHttpResponse {

	private static final String HTTP_SET_COOKIE = "Set-Cookie";

	/**
	 * Group 1 is the name up to the first "=", group 2 the value up to the first ";", and the rest
	 * holds the attributes. For example, "sid=abc; Path=/" gives "sid" and "abc". A cookie with an
	 * empty value does not match.
	 */
	private static final Pattern PATTERN_COOKIE = Pattern.compile( "([^=]+)=([^;]+)(.*)" );

	private final HttpRequest m_oRequest;

	public NMPlainHttpResponse( final HttpRequest oResponse ) {
		m_oRequest = oResponse;
	}

	public NMHttpStatus getStatus() {
		return new NMHttpStatus( m_oRequest.code(), m_oRequest.message() );
	}

	public InputStream getContentStream() throws IllegalStateException, IOException {
		return m_oRequest.stream();
	}

	public Collection<String> getHeaderValues( final String szName ) {
		final Map<String, List<String>> oHeaders = m_oRequest.headers();
		if( oHeaders != null ) {
			// Header names are case-insensitive (a server may send "Set-cookie"). Null when the
			// header is absent, which getCookie checks for.
			for( final Map.Entry<String, List<String>> oHeader : oHeaders.entrySet() ) {
				if( szName.equalsIgnoreCase( oHeader.getKey() ) ) {
					return oHeader.getValue();
				}
			}
			return null;
		}
		// Returned only when the request reports no header map at all.
		return Collections.emptyList();
	}

	public NMHttpCookie getCookie( final String szName ) {
		final Collection<String> oCookieValues = getHeaderValues( HTTP_SET_COOKIE );
		if( oCookieValues != null ) {
			for( String szValue : oCookieValues ) {
				final Matcher oMatcher = PATTERN_COOKIE.matcher( szValue );
				// Returns the first Set-Cookie value whose name matches exactly; the comparison is
				// case-sensitive and the name is not trimmed.
				if( oMatcher.find() && oMatcher.group( 1 ).equals( szName ) ) {
					return new NMHttpCookie( szName, oMatcher.group( 2 ) );
				}
			}
		}
		return null;
	}

	public void consumeContent() {
		m_oRequest.disconnect();
	}
}
