/*
 * Sends one tracker request with the HttpRequest library and wraps the reply in
 * NMPlainHttpResponse. openUrl builds a GET with the parameters in the URL or a form POST, then
 * sets timeouts and headers, writes the form body and reads the status. A 401 with credentials at
 * hand sets m_bSendAuth and repeats the call. The flag belongs to the client, so once it is set,
 * every later request on that client sends basic authentication from the start.
 */
package de.briritra.tracker.net.plain;

import com.github.kevinsawicki.http.HttpRequest;

import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMValueEncoding;
import de.briritra.tracker.net.AbstractHttpClient;
import de.briritra.tracker.net.INMHttpClient;
import de.briritra.tracker.net.INMHttpResponse;
import de.briritra.tracker.net.NMHttpCookie;
import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NMPlainHttpClient extends AbstractHttpClient implements INMHttpClient {

	private final String m_strEncoding;
	private final String m_strUserAgent;
	private final long m_nTimeout;
	/**
	 * Set on the first 401 that arrives with credentials, and never reset here; setHeaders adds
	 * basic authentication while it is true.
	 */
	private boolean m_bSendAuth = false;

	public NMPlainHttpClient( final NMAppConfig oConfig, final String szEncoding, final String szUserAgent,
			final long nTimeout ) {
		super( oConfig );
		m_strEncoding = szEncoding;
		m_strUserAgent = szUserAgent;
		m_nTimeout = nTimeout;
	}

	public INMHttpResponse openUrl( final URL oURL, final NMAppMethod eMethod, final String szUsername,
			final String szPassword, final Map<String, Object> oParams, final String szCharset,
			final NMValueEncoding eEncoding, final List<NMHttpCookie> oCookies, final Long oTimeout )
					throws IOException {
		// Captured before any change, so the retry below runs at most once: in the nested call
		// this is already true, and a second 401 is returned as the response.
		final boolean bPreviousSendAuth = m_bSendAuth;

		try {
			HttpRequest oRequest;
			switch( eMethod ) {
				case Post:
					oRequest = createPostRequest( oURL );
					break;
				default:
					oRequest = createGetRequest( oURL, oParams, eEncoding );
			}
			oRequest.connectTimeout( (int) m_nTimeout ).readTimeout( (int) m_nTimeout );
			// Headers go on before the POST body, because a connection no longer accepts request
			// headers once its output has been opened.
			setHeaders( oRequest, szUsername, szPassword, oCookies );

			if( eMethod == NMAppMethod.Post ) {
				addPostParameters( oRequest, oParams, eEncoding );
			}

			// server demands authentication: switch to basic auth and send again
			if( !bPreviousSendAuth && ( oRequest.code() == HttpURLConnection.HTTP_UNAUTHORIZED )
					&& szUsername != null && szPassword != null ) {
				NMLogger.v( NMLogTag.Http, "Need to retransmit with authentication" );
				m_bSendAuth = true;
				return openUrl( oURL, eMethod, szUsername, szPassword, oParams, szCharset, eEncoding, oCookies,
						oTimeout );
			}

			return new NMPlainHttpResponse( oRequest );
		} catch( final HttpRequest.HttpRequestException e ) {
			throw new IOException( e.getMessage() );
		}
	}

	/**
	 * With gzip, the parameters may collapse into "enc" plus the action parameter; otherwise they
	 * go out as given, and the library URL-encodes each form value in m_strEncoding. A collection
	 * becomes one form field per element under the same key.
	 */
	@SuppressWarnings( "unchecked" )
	private void addPostParameters( final HttpRequest oRequest, final Map<String, Object> oParams,
			final NMValueEncoding eEncoding ) throws UnsupportedEncodingException {
		final Map<String, Object> oTransmissionParams = eEncoding == NMValueEncoding.Gzip
				? encodeParameters( oParams, NMAppMethod.Post, m_strEncoding, eEncoding ) : oParams;

		for( final Map.Entry<String, Object> oEntry : oTransmissionParams.entrySet() ) {
			if( oEntry.getValue() instanceof Collection<?> ) {
				for( final Object oValue : (Collection<Object>) oEntry.getValue() ) {
					oRequest.form( oEntry.getKey(), oValue, m_strEncoding );
				}
			}
			else {
				oRequest.form( oEntry, m_strEncoding );
			}
		}
	}

	private void setHeaders( final HttpRequest oRequest, final String szUsername, final String szPassword,
			final List<NMHttpCookie> oCookies ) throws IOException {
		if( m_strUserAgent != null ) {
			oRequest.header( "User-Agent", m_strUserAgent );
		}
		// Throws instead of sending an unauthenticated request when the flag is on but a
		// credential is missing.
		if( m_bSendAuth ) {
			if( szUsername != null && szPassword != null ) {
				oRequest.basic( szUsername, szPassword );
			}
			else {
				throw new IOException( "Missing credentials" );
			}
		}

		// Joins cookies as name=value separated by "; ", so [sid=1, u=2] gives "sid=1; u=2".
		if( oCookies != null && oCookies.size() > 0 ) {
			StringBuilder oCookieList = new StringBuilder();
			String szDelimiter = "";
			for( final NMHttpCookie oCookie : oCookies ) {
				oCookieList.append( szDelimiter ).append( oCookie.getName() ).append( '=' )
						.append( oCookie.getValue() );
				szDelimiter = "; ";
			}
			oRequest.header( "Cookie", oCookieList.toString() );
		}
	}

	private HttpRequest createGetRequest( final URL oURL, final Map<String, Object> oParams, final NMValueEncoding eEncoding )
			throws MalformedURLException, UnsupportedEncodingException {
		if( oParams != null ) {
			final String szQueryString = createQueryString(
					encodeParameters( oParams, NMAppMethod.Get, m_strEncoding, eEncoding ), m_strEncoding, eEncoding );
			final String szServerQueryString = oURL.getQuery();
			final URL oGetURL = szServerQueryString != null
					? new URL( oURL, oURL.getPath() + "?" + szServerQueryString + "&" + szQueryString )
							: new URL( oURL, "?" + szQueryString );
					NMLogger.v( NMLogTag.Http,
							"Creating GET request with " + eEncoding + " encoding to " + oGetURL );
					return HttpRequest.get( oGetURL );
		}
		return HttpRequest.get( oURL );
	}

	private HttpRequest createPostRequest( final URL oURL ) {
		return HttpRequest.post( oURL ).contentType( "application/x-www-form-urlencoded", m_strEncoding );
	}

	/**
	 * The cast requires a response produced by this client; any other INMHttpResponse type fails
	 * here.
	 */
	public NMHttpCookie getCookie( final INMHttpResponse oResponse, final String szName ) {
		final NMHttpCookie oValue = ( (NMPlainHttpResponse) oResponse ).getCookie( szName );
		NMLogger.v( NMLogTag.Http, "Cookie " + szName + " from " + oResponse + ": " + oValue );
		return oValue;
	}

	public void consumeContent( final INMHttpResponse oResponse ) {
		oResponse.consumeContent();
	}
}
