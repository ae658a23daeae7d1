package de.briritra.tracker.cfg;

/**
 * The value encodings supported by the tracking library.
 * 
 */
public enum NMValueEncoding
{
	/**
	 * Plain encoding.
	 */
	Plain(INMAppConfigKeys.VALUE_ENCODING_PLAIN, 0),

	/**
	 * Gzip encoding.
	 */
	Gzip(INMAppConfigKeys.VALUE_ENCODING_GZIP, 1);

	/**
	 * The string valued used for configuration.
	 */
	private final String	m_strConfigValue;

	/**
	 * The numeric value used in requests.
	 */
	private final int	m_nRequestValue;

	/**
	 * Initialize an enum object.
	 * 
	 * @param strValue
	 *            the corresponding configuration string
	 * @param nRequestValue
	 *            the corresponding request value
	 */
	private NMValueEncoding(final String strValue, final int nRequestValue)
	{
		// The request number is kept apart from the constant order, so reordering constants does
		// not change the value sent.
		m_strConfigValue = strValue;
		m_nRequestValue = nRequestValue;
	} // End of constructor(strValue.String, nRequestValue.int)

	/**
	 * Null-safe and case-insensitive. It loops over all constants, so a new one is found without
	 * changes here. Unknown text returns null.
	 */
	public static NMValueEncoding encodingFromString(final String strValue)
	{
		NMValueEncoding nResult = null;
		if (strValue != null)
		{
			final NMValueEncoding[] arrValues = NMValueEncoding.values();
			for (final NMValueEncoding nEncoding : arrValues)
			{
				if (strValue.equalsIgnoreCase(nEncoding.m_strConfigValue))
				{
					nResult = nEncoding;
					break;
				}
			}
		}
		return nResult;
	}

	/**
	 * Get the request value for this encoding.
	 * 
	 * @return the request value
	 */
	public int getRequestValue()
	{
		return m_nRequestValue;
	} // End of getRequestValue()
}
