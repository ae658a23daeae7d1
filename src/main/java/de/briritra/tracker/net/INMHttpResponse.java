/*
 * Gives a caller the status, the body stream and the connection release of one tracker HTTP
 * answer.
 */
package de.briritra.tracker.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Answer to an INMHttpClient request.
 */
public interface INMHttpResponse {

	NMHttpStatus getStatus();

	InputStream getContentStream() throws IOException;

	void consumeContent();
}
