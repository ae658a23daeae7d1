/*
 * Immutable pair of an HTTP status code and its reason phrase, built from a live response by
 * NMPlainHttpResponse.getStatus and shown by toString for logging.
 */
package de.briritra.tracker.net;

public class NMHttpStatus {

	private final int m_nStatusCode;
	private final String m_strReasonPhrase;

	public NMHttpStatus( int nStatusCode, String strReasonPhrase ) {
		this.m_nStatusCode = nStatusCode;
		this.m_strReasonPhrase = strReasonPhrase;
	}

	public int getStatusCode() {
		return m_nStatusCode;
	}

	public String getReasonPhrase() {
		return m_strReasonPhrase;
	}

	@Override
	public String toString() {
		return "NMHttpStatus [statusCode=" + m_nStatusCode + ", reasonPhrase=" + m_strReasonPhrase + "]";
	}

}
