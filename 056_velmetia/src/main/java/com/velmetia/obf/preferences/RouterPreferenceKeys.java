/*
 * Preference key and stored values for the global connection router: ROUTER_PREFERENCE holds one
 * of the three router ids, and a further key names the layout factory preference.
 */
package com.velmetia.obf.preferences;

public interface RouterPreferenceKeys {
	
	String ROUTER_PREFERENCE = "com.velmetia.diagrams.layout.ConnectionRouterPreference";
	
	// Ids of router strategies
	String SHORTEST_PATH_ROUTER = "com.velmetia.diagrams.layout.GlobalShortestPathRouter";
	String MANHATTAN_ROUTER = "com.velmetia.diagrams.layout.GlobalManhattanRouter";
	String BENDPOINT_ROUTER = "com.velmetia.diagrams.layout.GlobalBendpointRouter";
	
	// Layout strategy factory
	String LAYOUT_FACTORY_PREFERENCE = "com.velmetia.diagrams.layoutlayoutFactoryPreference";

}
