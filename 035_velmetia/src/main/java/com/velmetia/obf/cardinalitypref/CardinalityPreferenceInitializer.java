/*
 * Sets the default cardinality of both association ends to 0..* in the default scope of the class
 * diagram node, after the inherited defaults are set.
 */
package com.velmetia.obf.cardinalitypref;

import com.velmetia.diagrams.preferences.DiagramPreferenceInitializer;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class CardinalityPreferenceInitializer extends DiagramPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		// The superclass runs first so that its defaults are in place before these two keys are
		// added.
		super.initializeDefaultPreferences();

		IEclipsePreferences node = new DefaultScope().getNode("com.velmetia.diagrams.classdiagram.gef");
		node.put("com.velmetia.diagrams.classdiagram.gef.DefaultSourceRoleCardinality", "0..*");
		node.put("com.velmetia.diagrams.classdiagram.gef.DefaultTargetRoleCardinality", "0..*");
	}

}
