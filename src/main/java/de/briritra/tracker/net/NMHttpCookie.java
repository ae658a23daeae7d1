/*
 * Immutable name/value pair for one cookie. It is parsed from "Set-Cookie" response headers and
 * sent back by the plain client inside a joined "Cookie" request header.
 */
package de.briritra.tracker.net;

public class NMHttpCookie {

	public static final String HEADER = "Set-Cookie";

	private final String m_strName;
	private final String m_strValue;

	public NMHttpCookie( final String szName, final String szValue ) {
		m_strName = szName;
		m_strValue = szValue;
	}

	public String getValue() {
		return m_strValue;
	}

	public String getName() {
		return m_strName;
	}

	@Override
	public String toString() {
		return "NMHttpCookie [name=" + m_strName + ", value=" + m_strValue + "]";
	}

}
