/*
 * Seeds the default scope of the com.velmetia.umllab.ui node with the name of PromptMode.prompt
 * for the perspective preference, which a store falls back to when no other scope sets that key.
 */
package com.velmetia.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferenceDefaultsInitializer extends AbstractPreferenceInitializer
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void initializeDefaultPreferences() {
    IEclipsePreferences defaultNode = new DefaultScope().getNode("com.velmetia.umllab.ui");
    defaultNode.put("com.velmetia.umllab.ui.useUMLLabPerspective", PromptMode.prompt.name());
  }
}
