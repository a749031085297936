/*
 * Holds one ConstraintSettings per adapted package. It is created on the first getSettings call
 * and then reused.
 */
package com.velmetia.umllab.constraintconfig;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

public class SettingsAdapter extends AdapterImpl
{
	private ConstraintSettings settings;

	@Override
	public boolean isAdapterForType(final Object type)
	{
		if (type == ConstraintSettings.class)
		{
			return true;
		}
		return false;
	}

	public ConstraintSettings getSettings()
	{
		if (settings == null)
		{
			// The adapter must already be attached to a Package, because target is cast here.
			settings = new ConstraintSettings((org.eclipse.uml2.uml.Package) target);
		}
		return settings;
	}

}
