package de.briritra.tracker.net;

import de.briritra.tracker.cfg.NMAppMethod;
import de.briritra.tracker.cfg.NMValueEncoding;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP access of the tracker: fetching the configuration and sending hits. HttpClientFactory
 * builds the instance.
 */
public interface INMHttpClient {

	INMHttpResponse openUrl( URL oURL, NMAppMethod eMethod, String szUsername, String szPassword,
			Map<String, Object> oParams, String szCharset, NMValueEncoding eEncoding, List<NMHttpCookie> oCookies,
			Long oTimeout ) throws IOException;

	/**
	 * The cookie of that name the response sets, or null.
	 */
	NMHttpCookie getCookie( INMHttpResponse oResponse, String szName );

	/**
	 * Releases the response's connection.
	 */
	void consumeContent( INMHttpResponse oResponse );
}
