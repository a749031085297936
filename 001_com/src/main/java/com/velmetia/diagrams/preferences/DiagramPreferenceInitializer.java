/*
 * Fills the default scope of one preference node with a value for each key it lists. Reads and
 * "Restore Defaults" fall back to these values whenever the user has set nothing. Colors are
 * written as "red,green,blue" strings and the font as serialized FontData. The font default
 * depends on whether a UI thread is current.
 */
package com.velmetia.diagrams.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Class used to initialize default preference values.
 */
public class DiagramPreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// The node name matches the prefix of every key in PreferenceConstants, and the values are
		// written to the default scope only.
		IEclipsePreferences store = DefaultScope.INSTANCE
				.getNode("com.velmetia.diagrams.editor"); //$NON-NLS-1$

		store.putBoolean(PreferenceConstants.antialiasKey, true);
		store.putBoolean(PreferenceConstants.tentaclePreferenceKey, false);
		
		store.putBoolean(PreferenceConstants.explorativeBrowsingTentaclesKey, true);

		store.putBoolean(PreferenceConstants.linkTreeWithDiagramKey, true);			

		// The stored choice must equal one of the value constants the radio editors offer, or no
		// button is selected.
		store.put(PreferenceConstants.stereotypeVisualizationKey, PreferenceConstants.stereotypeEllipsisValue);			
		// A limit of 25 falls inside the 0 to 1000 range that the abbreviating editors accept.
		store.putInt(PreferenceConstants.stereotypeCharCountKey,25);

		store.put(PreferenceConstants.displayValuesKey, PreferenceConstants.displayValuesAbbreviateValue);			
		store.putInt(PreferenceConstants.defaultValueCharCountKey,25);
		
		// Each color is a comma-separated red,green,blue triple with components from 0 to 255.
		store.put(PreferenceConstants.elementBackgroundFromColorKey, "163,203,255"); //$NON-NLS-1$
		store.put(PreferenceConstants.elementBackgroundToColorKey, "244,249,255"); //$NON-NLS-1$
		store.put(PreferenceConstants.diagramBackgroundColorKey, "255,255,255"); //$NON-NLS-1$
		store.put(PreferenceConstants.diagramBackgroundEndColorKey, "255,255,255"); //$NON-NLS-1$
		store.put(PreferenceConstants.connectionLineColorKey, "51,51,51"); //$NON-NLS-1$
		store.put(PreferenceConstants.borderColorKey, "204,204,204"); //$NON-NLS-1$
		store.put(PreferenceConstants.innerSelectionColorKey, "110,133,13"); //$NON-NLS-1$
		store.put(PreferenceConstants.outerSelectionColorKey, "162,200,0"); //$NON-NLS-1$
		store.put(PreferenceConstants.foregroundColorKey, "51,51,51"); //$NON-NLS-1$
		
		FontData standardFontData = null;
		
		// getCurrent is null off the UI thread; in that case a fixed 9-point normal Arial is used
		// instead of the system font.
		Display display = Display.getCurrent();
		if (display != null) {
			// Only the first FontData of the system font is kept.
			standardFontData = display.getSystemFont().getFontData()[0];
		} else {
			standardFontData = new FontData("Arial", 9, SWT.NORMAL); //$NON-NLS-1$
		}
		
		// toString gives the form that FontData's String constructor parses back.
		store.put(PreferenceConstants.standardFontKey, standardFontData.toString());				

		store.putBoolean(PreferenceConstants.showContextHelpKey, false);		
		
		store.putBoolean(PreferenceConstants.collapseCompartmentsKey, false);
		
		store.put(PreferenceConstants.discardedInfosKey, "00000000000000000000000000000000000000000000000000");
		
		store.putBoolean(PreferenceConstants.showCommentIconsKey, true);
		
		store.putBoolean(PreferenceConstants.tentacleModifierPreferenceKey, true);
		store.putBoolean(PreferenceConstants.explorativeBrowsingModifierKey, true);
		
		store.put(PreferenceConstants.iconSchemeKey, PreferenceConstants.umlLabIconsValue);
	}
}
