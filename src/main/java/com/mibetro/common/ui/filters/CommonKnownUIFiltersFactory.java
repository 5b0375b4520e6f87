/*
 * Holds the two search-pattern XML attribute names and builds the name filter for an online list
 * search activity.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;

public class CommonKnownUIFiltersFactory {
	public static String DEFAULT_SEARCH_PATTERN_XML_ATTRIBUTE = "p";
	public static String PROVIDER_SEARCH_PATTERN_XML_ATTRIBUTE = "d";
	
	public static UIFilterByName getFilterByName(BaseOnlineListSearchActivity view) {
		return new UIFilterByName(view);
	}
	
}
