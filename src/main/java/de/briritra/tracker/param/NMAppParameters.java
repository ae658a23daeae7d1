/*
 * Collects tracking parameters in a sorted map and writes them out as one JSON object. Most keys
 * hold lists: setX replaces the list with one element, addX appends to it, and removeX drops the
 * key. The click flag, form, target and error hold single values instead. Values passed through
 * setValue, setValues, addValue, setAllValues and merge are deep-copied on the way in, but getters
 * return the stored objects themselves. serialize walks maps, lists and scalars recursively
 * through a JSONStringer and returns null on failure.
 */
package de.briritra.tracker.param;

import static de.briritra.tracker.param.INMAppParameters.*;

import de.briritra.tracker.util.NMLogTag;
import de.briritra.tracker.util.NMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class NMAppParameters {
	/**
	 * Values are a List for list-style keys, a Boolean for the click flag, a String for form and
	 * target, and a Map for the error. The typed getters cast to these types, so storing another
	 * type under a key makes its getter throw ClassCastException.
	 */
	protected final Map<String, Object> m_oParameters;
	
	public NMAppParameters() {
		// we use a sorted tree map, so the parameter order is fixed
		m_oParameters = new TreeMap<String, Object>();
	}
	
	/**
	 * Builds a deep copy of another parameter set through merge; since this set starts empty, it
	 * ends up with exactly the other set's keys.
	 */
	public NMAppParameters(NMAppParameters oCopy) {
		this();
		merge(oCopy);
	}

	protected Object getSingleValue(String strParam) {
		return m_oParameters.get(strParam);
	}

	protected void setSingleValue(String strParam, Object oValue) {
		m_oParameters.put(strParam, oValue);
	}

	/**
	 * Wraps one copied value in a new single-element list, discarding any earlier list:
	 * setValue(BUTTON_VIEW, "buy") stores ["buy"]. A null value gives [null], which hasValue
	 * counts as present and serialize writes as [null].
	 */
	public NMAppParameters setValue(String strParam, Object oValue) {
		List<Object> oValues = new ArrayList<Object>(1);
		oValues.add(copyObject(oValue));
		setSingleValue(strParam, oValues);
		return this;
	}

	/**
	 * oValues must not be null, since copyList reads its size; the copy becomes the new list for
	 * the key.
	 */
	public NMAppParameters setValues(String strParam, List<? extends Object> oValues) {
		setSingleValue(strParam, copyList(oValues));
		return this;
	}

	/**
	 * Values are copied but not wrapped in lists, so each entry is stored as given, and keys
	 * absent from oOrigin are left untouched.
	 */
	public NMAppParameters setAllValues(Map<String, Object> oOrigin) {
		for(String strParam: oOrigin.keySet()) {
			setSingleValue(strParam, copyObject(oOrigin.get(strParam)));
		}
		return this;
	}

	/**
	 * The key must be absent or already hold a List; a single value such as the form string would
	 * fail the cast. A missing key starts a new one-element list.
	 */
	@SuppressWarnings("unchecked")
	public void addValue(String strParam, Object oValue) {
		List<Object> oValues = (List<Object>) m_oParameters.get(strParam);
		if(oValues == null) {
			oValues = new ArrayList<Object>(1);
			m_oParameters.put(strParam, oValues);
		}
		oValues.add(copyObject(oValue));
	}

	/**
	 * Returns the stored list itself, so edits to it change these parameters; returns null when
	 * the key is unset.
	 */
	@SuppressWarnings("unchecked")
	public List<? extends Object> getValues(String strParam) {
		return (List<? extends Object>) m_oParameters.get(strParam);
	}

	public void removeValues(String strParam) {
		m_oParameters.remove(strParam);
	}

	public void removeAllValues() {
		m_oParameters.clear();
	}

	/**
	 * False both for an absent key and for a key mapped to null, for example after setForm(null).
	 */
	public boolean hasValue(String strParam) {
		return m_oParameters.get(strParam) != null;
	}

	/**
	 * An unset flag counts as a click, so only setClick(false) makes this false.
	 */
	public boolean isClick() {
		Boolean bFlag = (Boolean) m_oParameters.get(CLICK_FLAG);
		return(bFlag == null ? true : bFlag);
	}

	public void setClick(boolean bClick) {
		setSingleValue(CLICK_FLAG, bClick);
	}

	public String getForm() {
		return (String) m_oParameters.get(FORM);
	}

	public void setForm(String strForm) {
		setSingleValue(FORM, strForm);
	}

	public void removeForm() {
		removeValues(FORM);
	}

	public String getTarget() {
		return (String) m_oParameters.get(TARGET);
	}

	public void setTarget(String strTarget) {
		setSingleValue(TARGET, strTarget);
	}

	public void removeTarget() {
		removeValues(TARGET);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getButtonViews() {
		return (List<String>) getValues(BUTTON_VIEW);
	}

	public void setButtonViews(List<String> oButtonViews) {
		setValues(BUTTON_VIEW, oButtonViews);
	}

	public void setButtonView(String strButtonView) {
		setValue(BUTTON_VIEW, strButtonView);
	}

	public void addButtonView(String strButtonView) {
		addValue(BUTTON_VIEW, strButtonView);
	}

	public void removeButtonViews() {
		removeValues(BUTTON_VIEW);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getButtonClicks() {
		return (List<String>) getValues(BUTTON_CLICK);
	}

	public void setButtonClicks(List<String> oButtonClicks) {
		setValues(BUTTON_CLICK, oButtonClicks);
	}

	public void setButtonClick(String strButtonClick) {
		setValue(BUTTON_CLICK, strButtonClick);
	}

	public void addButtonClick(String strButtonClick) {
		addValue(BUTTON_CLICK, strButtonClick);
	}

	public void removeButtonClicks() {
		removeValues(BUTTON_CLICK);
	}

	@SuppressWarnings("unchecked")
	public List<String> getAdViews() {
		return (List<String>) getValues(AD_VIEW);
	}

	public void setAdViews(List<String> oAdViews) {
		setValues(AD_VIEW, oAdViews);
	}

	public void setAdView(String strAdView) {
		setValue(AD_VIEW, strAdView);
	}

	public void addParamAdView(String strAdView) {
		addValue(AD_VIEW, strAdView);
	}

	public void removeAdViews() {
		removeValues(AD_VIEW);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getAdClicks() {
		return (List<String>) getValues(AD_CLICK);
	}

	public void setAdClicks(List<String> oAdClicks) {
		setValues(AD_CLICK, oAdClicks);
	}

	public void setAdClick(String strAdClick) {
		setValue(AD_CLICK, strAdClick);
	}

	public void addParamAdClick(String strAdClick) {
		addValue(AD_CLICK, strAdClick);
	}

	public void removeAdClicks() {
		removeValues(AD_CLICK);
	}
	
	
	/**
	 * Stores the taxonomy list as the single element of a list, so getTaxonomies returns a list of
	 * lists: setTaxonomy(Tax01, [a, b]) gives [[a, b]] under "nm.tx.01".
	 */
	public void setTaxonomy(NMAppTaxonomy taxonomy, List<String> oTaxonomies) {
		setValue(taxonomy.getKey(), oTaxonomies);
	}

	public void setTaxonomies(NMAppTaxonomy taxonomy, List<List<String>> lTaxonomies) {
		setValues(taxonomy.getKey(), lTaxonomies);
	}


	public void addTaxonomy(NMAppTaxonomy taxonomy, List<String> oTaxonomies) {
		addValue(taxonomy.getKey(), oTaxonomies);
	}

	@SuppressWarnings("unchecked")
	public List<List<String>> getTaxonomies(NMAppTaxonomy taxonomy) {
		return (List<List<String>>) getValues(taxonomy.getKey());
	}

	public void removeTaxonomy(NMAppTaxonomy taxonomy) {
		removeValues(taxonomy.getKey());
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getCustom01() {
		return (List<String>) getValues(CUSTOM01);
	}

	public void setCustom01(List<String> oCustoms) {
		setValues(CUSTOM01, oCustoms);
	}

	public void setCustom01(String strCustom) {
		setValue(CUSTOM01, strCustom);
	}

	public void addCustom01(String strCustom) {
		addValue(CUSTOM01, strCustom);
	}

	public void removeCustom01() {
		removeValues(CUSTOM01);
	}

	@SuppressWarnings("unchecked")
	public List<String> getCustom02() {
		return (List<String>) getValues(CUSTOM02);
	}

	public void setCustom02(List<String> oCustoms) {
		setValues(CUSTOM02, oCustoms);
	}

	public void setCustom02(String strCustom) {
		setValue(CUSTOM02, strCustom);
	}

	public void addCustom02(String strCustom) {
		addValue(CUSTOM02, strCustom);
	}

	public void removeCustom02() {
		removeValues(CUSTOM02);
	}

	@SuppressWarnings("unchecked")
	public List<String> getCustom03() {
		return (List<String>) getValues(CUSTOM03);
	}

	public void setCustom03(List<String> oCustoms) {
		setValues(CUSTOM03, oCustoms);
	}

	public void setCustom03(String strCustom) {
		setValue(CUSTOM03, strCustom);
	}

	public void addCustom03(String strCustom) {
		addValue(CUSTOM03, strCustom);
	}

	public void removeCustom03() {
		removeValues(CUSTOM03);
	}

	@SuppressWarnings("unchecked")
	public List<String> getCustom04() {
		return (List<String>) getValues(CUSTOM04);
	}

	public void setCustom04(List<String> oCustoms) {
		setValues(CUSTOM04, oCustoms);
	}

	public void setCustom04(String strCustom) {
		setValue(CUSTOM04, strCustom);
	}

	public void addCustom04(String strCustom) {
		addValue(CUSTOM04, strCustom);
	}

	public void removeCustom04() {
		removeValues(CUSTOM04);
	}

	@SuppressWarnings("unchecked")
	public List<String> getCustom05() {
		return (List<String>) getValues(CUSTOM05);
	}
	
	public void setCustom05(List<String> oCustoms) {
		setValues(CUSTOM05, oCustoms);
	}

	public void setCustom05(String strCustom) {
		setValue(CUSTOM05, strCustom);
	}

	public void addCustom05(String strCustom) {
		addValue(CUSTOM05, strCustom);
	}

	public void removeCustom05() {
		removeValues(CUSTOM05);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getError() {
		return (Map<String, Object>) getSingleValue(ERROR);
	}

	public void setError(String strCode, String strText) {
		Map<String, Object> oValues = new TreeMap<String, Object>();
		oValues.put(ATTR_ERROR_CODE, strCode);
		oValues.put(ATTR_ERROR_TEXT, strText);
		setSingleValue(ERROR, oValues);
	}

	/**
	 * getCanonicalName is null for anonymous and local classes, and getMessage may be null. Null
	 * map values are skipped when serializing, so such an error is written with one attribute, or
	 * as {} when both are null.
	 */
	public void setError(Throwable oE) {
		setError(oE.getClass().getCanonicalName(), oE.getMessage());
	}

	public void removeError() {
		removeValues(ERROR);
	}

	/**
	 * The pair goes into a TreeMap so the attributes serialize as name, then value; setValue then
	 * copies it into a fresh map.
	 */
	public void setEntryField(String strName, String strValue) {
		Map<String, String> oValues = new TreeMap<String, String>();
		oValues.put(ATTR_ENTRYFIELD_NAME, strName);
		oValues.put(ATTR_ENTRYFIELD_VALUE, strValue);
		setValue(ENTRYFIELD, oValues);
	}

	public void addEntryField(String strName, String strValue) {
		Map<String, String> oValues = new TreeMap<String, String>();
		oValues.put(ATTR_ENTRYFIELD_NAME, strName);
		oValues.put(ATTR_ENTRYFIELD_VALUE, strValue);
		addValue(ENTRYFIELD, oValues);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getEntryFields() {
		return (List<Map<String, String>>) getValues(ENTRYFIELD);
	}

	public void removeEntryFields() {
		removeValues(ENTRYFIELD);
	}

	/**
	 * The id attribute is the enum's key string such as "p01", not its number. Step order and
	 * conversion are boxed to Integer and Boolean and serialize as a JSON number and boolean.
	 */
	protected Map<String, Object> createProcessMap(NMAppProcess oProcess, String strProcessName, String strStepName, int nStepOrder,
			boolean bConversion) {
		Map<String, Object> oValues = new TreeMap<String, Object>();
		oValues.put(ATTR_PROCESS_ID, oProcess.getKey());
		oValues.put(ATTR_PROCESS_NAME, strProcessName);
		oValues.put(ATTR_PROCESS_STEPNAME, strStepName);
		oValues.put(ATTR_PROCESS_STEPORDER, nStepOrder);
		oValues.put(ATTR_PROCESS_CONVERSION, bConversion);
		return oValues;
	}

	public void setProcess(NMAppProcess oProcess, String strProcessName, String strStepName, int nStepOrder,
			boolean bConversion) {
		setValue(PROCESS, createProcessMap(oProcess, strProcessName, strStepName, nStepOrder, bConversion));
	}

	public void addProcess(NMAppProcess oProcess, String strProcessName, String strStepName, int nStepOrder,
			boolean bConversion) {
		addValue(PROCESS, createProcessMap(oProcess, strProcessName, strStepName, nStepOrder, bConversion));
	}

	/**
	 * Matches entries by comparing their id attribute with the process key. The result is a new
	 * list holding the stored maps themselves. It is null rather than empty when nothing matches,
	 * when no processes are set, or when oProcess is null.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getProcesses(NMAppProcess oProcess) {
		List<Map<String, Object>> oReturn = null;
		List<Map<String, Object>> oProcesses = (List<Map<String, Object>>) m_oParameters.get(PROCESS);
		if (oProcesses != null && oProcesses.size() > 0) {
			ArrayList<Map<String, Object>> oReturnTmp = new ArrayList<Map<String, Object>>(oProcesses.size());
			for(Map<String, Object> oMap: oProcesses) {
				// the process id is stored as the process key string
				if (oProcess != null && oProcess.getKey().equals(oMap.get(ATTR_PROCESS_ID))){
					oReturnTmp.add(oMap);
				}
			}
			if (oReturnTmp.size() != 0) {
				oReturnTmp.trimToSize();
				oReturn = oReturnTmp;
			}
		}
		return oReturn;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getProcesses() {
		return (List<Map<String, Object>>) getValues(PROCESS);
	}

	/**
	 * Matching maps are gathered first and removed afterwards, because removing from the list
	 * inside the for-each loop would throw ConcurrentModificationException. oProcess must not be
	 * null. The PROCESS key stays even when its list becomes empty, so hasValue still reports it
	 * and serialize writes an empty array.
	 */
	@SuppressWarnings("unchecked")
	public void removeProcesses(NMAppProcess oProcess) {
		final List<Map<String, Object>> oProcesses = (List<Map<String, Object>>) m_oParameters.get(PROCESS);
		if (oProcesses != null) {
			String strId = oProcess.getKey();
			List<Map<String, Object>> oProcessToBeRemoved = new ArrayList<Map<String, Object>>(oProcesses.size());
			for(Map<String, Object> oMap: oProcesses) {
				String strMapId = (String)oMap.get(ATTR_PROCESS_ID);
				if (strMapId != null && strId.equals(strMapId)) {
					oProcessToBeRemoved.add(oMap);
				}
			}
			if (oProcessToBeRemoved.size() > 0) {
				oProcesses.removeAll(oProcessToBeRemoved);
			}
		}	
	}

	public void removeProcesses() {
		removeValues(PROCESS);
	}

	/**
	 * Null fields are stored but skipped by serializeMap: a view passes a null quantity and
	 * action, so its JSON has neither attribute. Price and margin are boxed to Float. The product
	 * taxonomy lists are held by reference here and copied when setValue or addValue copies the
	 * whole map.
	 */
	protected Map<String, Object> createArticleMap(String strId, String strName, float fPrice, float fMargin, Float fQuantity, NMAppBasketAction oAction,
			List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		Map<String, Object> oValues = new TreeMap<String, Object>();
		oValues.put(ATTR_ARTICLE_ID, strId);
		oValues.put(ATTR_ARTICLE_NAME, strName);
		oValues.put(ATTR_ARTICLE_PRICE, fPrice);
		oValues.put(ATTR_ARTICLE_MARGIN, fMargin);
		oValues.put(ATTR_ARTICLE_PRODTX01, oProdTx01);
		oValues.put(ATTR_ARTICLE_PRODTX02, oProdTx02);
		oValues.put(ATTR_ARTICLE_PRODTX03, oProdTx03);
		oValues.put(ATTR_ARTICLE_CUSTOM01, strC01);
		oValues.put(ATTR_ARTICLE_CUSTOM02, strC02);
		oValues.put(ATTR_ARTICLE_CUSTOM03, strC03);
		if (oAction != null)
			oValues.put(ATTR_ARTICLE_ACTION, oAction.getParamValue());
		oValues.put(ATTR_ARTICLE_QUANTITY, fQuantity);
		return oValues;
	}

	public void setArticleView(String strId, String strName, float fPrice, float fMargin, List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		setValue(ARTICLE_VIEW, createArticleMap(strId, strName, fPrice, fMargin, null, null, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	public void addArticleView(String strId, String strName, float fPrice, float fMargin, List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		addValue(ARTICLE_VIEW, createArticleMap(strId, strName, fPrice, fMargin, null, null, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getArticleViews() {
		return (List<Map<String, Object>>) getValues(ARTICLE_VIEW);
	}

	public void removeArticleViews() {
		removeValues(ARTICLE_VIEW);
	}

	public void setArticleBasket(String strId, String strName, float fPrice, float fMargin, float fQuantity, NMAppBasketAction oAction,
			List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		setValue(ARTICLE_BASKET, createArticleMap(strId, strName, fPrice, fMargin, fQuantity, oAction, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	public void addArticleBasket(String strId, String strName, float fPrice, float fMargin, float fQuantity, NMAppBasketAction oAction,
			List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		addValue(ARTICLE_BASKET, createArticleMap(strId, strName, fPrice, fMargin, fQuantity, oAction, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getArticleBaskets() {
		return (List<Map<String, Object>>) getValues(ARTICLE_BASKET);
	}

	public void removeArticleBaskets() {
		removeValues(ARTICLE_BASKET);
	}

	public void setArticleBuy(String strId, String strName, float fPrice, float fMargin, float fQuantity, 
			List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		setValue(ARTICLE_BUY, createArticleMap(strId, strName, fPrice, fMargin, fQuantity, null, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	public void addArticleBuy(String strId, String strName, float fPrice, float fMargin, float fQuantity,
			List<String> oProdTx01, List<String> oProdTx02, List<String> oProdTx03,
			String strC01, String strC02, String strC03) {
		addValue(ARTICLE_BUY, createArticleMap(strId, strName, fPrice, fMargin, fQuantity, null, oProdTx01, oProdTx02, oProdTx03, strC01, strC02, strC03));
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getArticleBuys() {
		return (List<Map<String, Object>>) getValues(ARTICLE_BUY);
	}

	public void removeArticleBuys() {
		removeValues(ARTICLE_BUY);
	}

	/**
	 * Recursively copies lists and maps, rebuilding maps as TreeMaps and lists as ArrayLists; any
	 * other object, such as a String or Float, is shared rather than copied.
	 */
	@SuppressWarnings("unchecked")
	protected Object copyObject(Object oValue) {
		if(oValue instanceof List<?>) {
			return copyList((List<Object>) oValue);
		}
		else if(oValue instanceof Map<?, ?>) {
			return copyMap((Map<String, Object>) oValue);
		}
		return oValue;
	}

	/**
	 * Keys must be Strings. The copy is a TreeMap, so a caller's HashMap comes back sorted by key.
	 */
	protected Map<String, Object> copyMap(Map<String, Object> oMap) {
		 Map<String, Object> oCopy = new TreeMap<String, Object>();
		for(String strKey: oMap.keySet()) {
			oCopy.put(strKey, copyObject(oMap.get(strKey)));
		}
		return oCopy;
	}

	protected List<Object> copyList(List<? extends Object> oList) {
		List<Object> oCopy = new ArrayList<Object>(oList.size());
		for(Object oValue: oList) {
			oCopy.add(copyObject(oValue));
		}
		return oCopy;
	}

	/**
	 * Each key present in oOther replaces ours with a deep copy, whole lists included, rather than
	 * being appended to; keys found only in this set stay.
	 */
	public NMAppParameters merge(NMAppParameters oOther) {
		for(String strParam: oOther.m_oParameters.keySet()) {
			Object oValue = oOther.m_oParameters.get(strParam);
			m_oParameters.put(strParam, copyObject(oValue));
		}
		return this;
	}

	/**
	 * A null or empty map writes nothing, not "{}", and null entries are skipped. A failure is
	 * logged with its key and value, then rethrown so serialize can report it.
	 */
	protected JSONStringer serializeMap(JSONStringer sb, Map<String, Object> oMap) throws JSONException {
		if(oMap != null && oMap.size() > 0) {
			sb.object();
			for (String strKey : oMap.keySet()){
				Object oValue = oMap.get(strKey);
				if (oValue != null){
					try{
						sb.key(strKey);
						serializeValue(sb, oValue);
					} catch (JSONException e) {
						NMLogger.w(NMLogTag.Param, "Could not serialize " + strKey + ":" + oValue, e);
						throw e;
					}
				}
			}
			sb.endObject();
		}
		return sb;
	}

	@SuppressWarnings("unchecked")
	protected JSONStringer serializeValue(JSONStringer sb, Object oIn) throws JSONException {
		if(oIn instanceof Map<?, ?>) {
			serializeMap(sb, (Map<String, Object>) oIn);
		}
		else if(oIn instanceof List<?>) {
			serializeList(sb, (List<Object>) oIn);
		}
		else if(oIn == null || oIn instanceof String || oIn instanceof Boolean
				|| oIn instanceof Number) {
			sb.value(oIn);
		}
		else {
			// any other object is written as its string form
			sb.value(oIn.toString());
		}
		return sb;
	}

	/**
	 * Unlike serializeMap, an empty list still writes [].
	 */
	protected JSONStringer serializeList(JSONStringer sb, List<? extends Object> oValueList) throws JSONException {
		if(oValueList != null) {
			sb.array();
			for(Object oValue: oValueList) {
				serializeValue(sb, oValue);
			}
			sb.endArray();
		}
		return sb;
	}

	/**
	 * Any exception while writing is logged as an error and turns into a null result, so callers
	 * must check for null. For example, after setButtonView("buy") and setClick(false) the output
	 * is {"nm.button.view":["buy"],"nm.click":false}.
	 */
	public String serialize() {
		try {
			JSONStringer sb = new JSONStringer();
			serializeMap(sb, m_oParameters);
			return sb.toString();
		} catch (Exception e) {
			NMLogger.e(NMLogTag.Param, "Could not encode values", e);
			return null;
		}
	}
}
