package de.briritra.tracker.net;

/**
 * Immutable snapshot of a status code and reason phrase, built anew by each getStatus() call.
 */
public class NMHttpStatus {

	private final int m_nStatusCode;
	private final String m_strReasonPhrase;

	public NMHttpStatus( int m_nStatusCode, String m_strReasonPhrase ) {
		this.m_nStatusCode = m_nStatusCode;
		this.m_strReasonPhrase = m_strReasonPhrase;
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
