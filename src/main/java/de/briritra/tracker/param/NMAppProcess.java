/*
 * Three fixed process slots, each pairing its number with a key from FORMAT_VALUE_PROCESS_ID, such
 * as "p02" for Process2.
 */
package de.briritra.tracker.param;

import java.util.Locale;

public enum NMAppProcess {
	Process1(1), Process2(2), Process3(3);
	
	private int m_nId;
	private String m_strKey;

	private NMAppProcess(int nId) {
		m_nId = nId;
		m_strKey = String.format(Locale.US, INMAppParameters.FORMAT_VALUE_PROCESS_ID, nId);
	}
	
	public int getId() {
		return m_nId;
	}
	
	public String getKey() {
		return m_strKey;
	}
	
}
