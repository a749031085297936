/*
 * Registers the default-scope value of the UI plug-in's perspective preference as the name of the
 * prompt constant, so PromptMode parsing of the default yields prompt.
 */
package com.velmetia.umllab.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferenceDefaultsInitializer extends AbstractPreferenceInitializer {

    public PreferenceDefaultsInitializer() {

    }

    @Override
    public void initializeDefaultPreferences() {

        DefaultScope defaultsScope = new DefaultScope();
        IEclipsePreferences uiPrefs = defaultsScope.getNode("com.velmetia.umllab.ui");
        uiPrefs.put("com.velmetia.umllab.ui.useUMLLabPerspective", PromptMode.prompt.name());
    }

}
