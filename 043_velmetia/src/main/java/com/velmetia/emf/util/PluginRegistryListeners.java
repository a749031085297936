package com.velmetia.emf.util;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.pde.core.IModelChangedEvent;
import org.eclipse.pde.core.IModelChangedListener;
import org.eclipse.pde.core.ModelChangedEvent;
import org.eclipse.pde.internal.core.IPluginModelListener;
import org.eclipse.pde.internal.core.PluginModelDelta;
import org.eclipse.pde.internal.core.PluginModelManager;

/**
 * Access to the extensions of the running platform and to change notifications of the plug-in
 * models of the workspace.
 */
@SuppressWarnings("restriction")
public final class PluginRegistryListeners {
	private PluginRegistryListeners() {
	}

	/**
	 * The extensions of an extension point, or none when the point or the registry is missing.
	 */
	public static IExtension[] getExtensions(String extensionPointId) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry == null ? null : registry.getExtensionPoint(extensionPointId);
		return point == null ? new IExtension[0] : point.getExtensions();
	}

	/**
	 * True when the platform runs with an extension registry.
	 */
	public static boolean isRegistryAvailable() {
		return Platform.getExtensionRegistry() != null;
	}

	/**
	 * True when the Eclipse platform runs.
	 */
	public static boolean isPlatformRunning() {
		return Platform.isRunning();
	}

	/**
	 * Unregisters a listener registered with addRegistryChangeListener.
	 */
	public static void removeRegistryChangeListener(IRegistryChangeListener listener) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			registry.removeRegistryChangeListener(listener);
		}
	}

	/**
	 * Registers the listener for changes of the extensions of one namespace.
	 */
	public static void addRegistryChangeListener(IRegistryChangeListener listener, String namespace) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			registry.addRegistryChangeListener(listener, namespace);
		}
	}

	/**
	 * Reports each change of the workspace and target plug-in models to the listener, as an event
	 * without change provider: added models as INSERT, removed ones as REMOVE, changed ones as
	 * CHANGE.
	 */
	public static void addModelChangedListener(final IModelChangedListener listener) {
		PluginModelManager.getInstance().addPluginModelListener(new IPluginModelListener() {
			public void modelsChanged(PluginModelDelta delta) {
				int kind = delta.getKind();
				if ((kind & PluginModelDelta.ADDED) != 0) {
					listener.modelChanged(new ModelChangedEvent(null, IModelChangedEvent.INSERT, delta.getAddedEntries(), null));
				}
				if ((kind & PluginModelDelta.REMOVED) != 0) {
					listener.modelChanged(new ModelChangedEvent(null, IModelChangedEvent.REMOVE, delta.getRemovedEntries(), null));
				}
				if ((kind & PluginModelDelta.CHANGED) != 0) {
					listener.modelChanged(new ModelChangedEvent(null, IModelChangedEvent.CHANGE, delta.getChangedEntries(), null));
				}
			}
		});
	}
}
