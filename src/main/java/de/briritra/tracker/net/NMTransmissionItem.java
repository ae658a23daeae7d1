/*
 * A queued request made of payload, method and timestamp, ordered so that older items come first.
 * Ties on the timestamp are broken by payload length, then by method ordinal, then by payload
 * text. Two items therefore compare equal only when all three fields match.
 */
package de.briritra.tracker.net;

import de.briritra.tracker.cfg.NMAppMethod;

class NMTransmissionItem implements Comparable<NMTransmissionItem> {

	private final long m_nTimestamp;
	private final NMAppMethod m_eMethod;
	private final String m_strPayload;

	protected NMTransmissionItem( final long nTimestamp, final String szPayload, final NMAppMethod eMethod ) {
		m_nTimestamp = nTimestamp;
		m_eMethod = eMethod;
		m_strPayload = szPayload;
	}

	public int compareTo( final NMTransmissionItem oItem ) {
		// Compares explicitly instead of subtracting, because a long difference cast to int could
		// overflow and flip the sign of the result.
		int nCompare = m_nTimestamp < oItem.m_nTimestamp ? -1 : m_nTimestamp > oItem.m_nTimestamp ? 1 : 0;
		if( nCompare == 0 ) {
			nCompare = m_strPayload.length() - oItem.m_strPayload.length();
		}

		if( nCompare == 0 ) {
			nCompare = m_eMethod.ordinal() - oItem.m_eMethod.ordinal();
		}

		if( nCompare == 0 ) {
			nCompare = m_strPayload.compareTo( oItem.m_strPayload );
		}

		return nCompare;
	}

	public boolean equals( final NMTransmissionItem oItem ) {
		return compareTo( oItem ) == 0;
	}

	@Override
	public String toString() {
		return "NMTransmissionItem(" + m_nTimestamp + "," + m_eMethod + "," + ( m_strPayload == null ? 0 : m_strPayload.length() ) + ")";
	}

	public String getPayload() {
		return m_strPayload;
	}

	public long getTimestamp() {
		return m_nTimestamp;
	}

	public NMAppMethod getMethod() {
		return m_eMethod;
	}
}
