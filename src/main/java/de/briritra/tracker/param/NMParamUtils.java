/*
 * Keeps one stack of view names per app id in a static map shared by all callers, with push and
 * pop synchronized on the class.
 */
package de.briritra.tracker.param;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NMParamUtils {
	private static Map<String, LinkedList<String>> s_oAppTaxonomies = new TreeMap<String, LinkedList<String>>();

	/**
	 * Pushes the activity's view name and returns the live stack, which later pushes and pops keep
	 * changing.
	 */
	public synchronized static List<String> pushTaxonomyView(String strAppId, Activity oActivity) {
		LinkedList<String> oAppTaxonomy = s_oAppTaxonomies.get(strAppId);
		if(oAppTaxonomy == null) {
			oAppTaxonomy = new LinkedList<String>();
			s_oAppTaxonomies.put(strAppId, oAppTaxonomy);
		}
		oAppTaxonomy.add(getViewName(oActivity));
		return oAppTaxonomy;
	}

	/**
	 * An unknown app id yields a new empty list that is not registered, and popping an empty stack
	 * leaves it empty.
	 */
	public synchronized static List<String> popTaxonomyView(String strAppId) {
		LinkedList<String> oAppTaxonomy = s_oAppTaxonomies.get(strAppId);
		if(oAppTaxonomy == null) {
			oAppTaxonomy = new LinkedList<String>();
		}
		else {
			if(oAppTaxonomy.size() > 0)
				oAppTaxonomy.removeLast();
		}
		return oAppTaxonomy;
	}


	/**
	 * Uses the activity title, falling back to the class's canonical name when the title is null.
	 */
	public static String getViewName(Activity oActivity) {
		CharSequence strViewName = oActivity.getTitle();
		if(strViewName == null) {
			strViewName = oActivity.getClass().getCanonicalName();
		}
		return strViewName.toString();
	}

}
