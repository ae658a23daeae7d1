/*
 * Three taxonomy slots whose keys, formatted like "nm.tx.01", name the taxonomy-list entries in
 * NMAppParameters.
 */
package de.briritra.tracker.param;

import java.util.Locale;

public enum NMAppTaxonomy {
	Tax01(1), Tax02(2), Tax03(3);

	private int m_nTaxId;
	private String m_strTaxKey;

	private NMAppTaxonomy(int nTaxId) {
		m_nTaxId = nTaxId;
		m_strTaxKey = String.format(Locale.US, INMAppParameters.FORMAT_PARAM_TAX, nTaxId);
	}
	
	int getId() {
		return m_nTaxId;
	}
	
	String getKey() {
		return m_strTaxKey;
	}
	
}
