package com.velmetia.umllab.constraintconfig;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;

/**
 * Instances of this class adapt a Package to a real implementation {@link ConstraintSettings}
 * which encapsulates the constraint settings of a model.
 */
public class SettingsAdapterFactory extends AdapterFactoryImpl
{

	private static final SettingsAdapterFactory INSTANCE = new SettingsAdapterFactory();

	/**
	 * Finds the adapter already on the package or attaches a new one, so all callers share one
	 * ConstraintSettings per package.
	 */
	public static ConstraintSettings settingsOf(org.eclipse.uml2.uml.Package pkg)
	{
		return INSTANCE.adaptNotifier(pkg, ConstraintSettings.class).getSettings();
	}

	public SettingsAdapter adaptNotifier(Notifier target, Object type)
	{
		return (SettingsAdapter) super.adapt(target, type);
	}

	@Override
	protected Adapter createAdapter(Notifier target)
	{
		return new SettingsAdapter();
	}

	@Override
	public boolean isFactoryForType(Object type)
	{
		if (type == ConstraintSettings.class)
		{
			return true;
		}
		return false;
	}

	/**
	 * Routed through adaptNotifier so every adapt call hands back a SettingsAdapter, which
	 * settingsOf depends on.
	 */
	@Override
	public Adapter adapt(Notifier target, Object type)
	{
		return adaptNotifier(target, type);
	}
}
