/*
 * Basket action whose parameter value ("add", "delete", "show") is stored as the article action
 * attribute.
 */
package de.briritra.tracker.param;

public enum NMAppBasketAction {
	Add("add"),
	Delete("delete"),	
	Show("show");
	
	private final String m_strParamValue;

	private NMAppBasketAction(String strParamValue) {
		m_strParamValue = strParamValue;
	}

	public String getParamValue() {
		return m_strParamValue;
	}
	
	
}
