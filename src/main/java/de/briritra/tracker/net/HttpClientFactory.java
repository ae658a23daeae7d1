/*
 * Process-wide factory reached through getInstance, where each createHttpClient call builds a new
 * plain client from the given settings. The instance field is protected and not final, so a
 * subclass can replace it.
 */
package de.briritra.tracker.net;

import de.briritra.tracker.cfg.NMAppConfig;
import de.briritra.tracker.net.plain.NMPlainHttpClient;

public class HttpClientFactory {
	protected static HttpClientFactory instance = new HttpClientFactory();

	public static HttpClientFactory getInstance() {
		return instance;
	}

	public INMHttpClient createHttpClient( final NMAppConfig oConfig, final String szCharset,
			final String szUserAgent, final long nConnectionTimeout ) {
		return new NMPlainHttpClient( oConfig, szCharset, szUserAgent, nConnectionTimeout );
	}
}
