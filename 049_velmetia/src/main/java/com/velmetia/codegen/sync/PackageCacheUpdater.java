package com.velmetia.codegen.sync;

import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.core.CodegenCore;
import com.velmetia.obf.environment.Environment;
import com.velmetia.obf.listeners.AbstractUmlListener;
import com.velmetia.obf.model.ModelLoader;
import com.velmetia.obf.preferences.Preference;
import com.velmetia.obf.preferences.PreferenceStore;
import com.velmetia.obf.stereotypes.StereotypeRegistry;
import com.velmetia.umllab.managers.ManagersPackage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Profile;

/**
 * Listener that keeps the code-writing info cache in step with packages added to or removed from
 * the manager, and saves the cache per resource.
 */
public class PackageCacheUpdater extends AbstractUmlListener {
	private final CodeWritingManager cache;
	
	public PackageCacheUpdater() {
		cache = CodegenCore.getDefault().getCodeWritingManager();
	}
	
	public void notifyChanged(Notification n) {
		PreferenceStore store = Environment.getInstance().getPreferenceStore();
		boolean extensionsEnabled = store.getBoolean(Preference.EXTENSIONS_ENABLED);
		boolean cacheSyncEnabled = store.getBoolean(Preference.CACHE_SYNC_ENABLED);

		// Work is done when either preference is on; only both off skips it.
		if (!extensionsEnabled && !cacheSyncEnabled) {
			return;
		}

		// Keep the cache in step with packages added to or removed from the manager
		if (ManagersPackage.eINSTANCE.getPackagesFeature().equals(n.getFeature())) {
			if (n.getEventType() == Notification.ADD) {
				org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) n.getNewValue();
				// Profiles are never cached, and other packages only when isCacheable holds.
				if (!(pack instanceof Profile)) {
					if (isCacheable(pack)) {
						cache.loadInfos(pack);
					}
				}
			}
			else if (n.getEventType() == Notification.REMOVE) {
				org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) n.getOldValue();
				if (!(pack instanceof Profile)) {
					if (isCacheable(pack)) {
						// Clears the infos held for the removed package.
						cache.getInfos(pack).clear();
					}
				}
			}
		}
	}
	
	private boolean isCacheable(org.eclipse.uml2.uml.Package pack) {
		// Only a value equal to Boolean.TRUE counts, so a missing or non-Boolean property means
		// not cacheable.
		return Boolean.TRUE.equals(StereotypeRegistry.Properties.CACHEABLE.getValue(pack, new Object[0]));
	}

	public IStatus validateResource(Resource res, IProgressMonitor monitor, IAdaptable adapter) throws CoreException {
		return null;
	}

	/**
	 * Saves the cached infos of the resource's root package, gated by the same two preferences as
	 * notifyChanged.
	 */
	public IStatus updateCacheForResource(Resource res, IProgressMonitor monitor, IAdaptable adapter) throws CoreException {
		PreferenceStore store = Environment.getInstance().getPreferenceStore();
		boolean extensionsEnabled = store.getBoolean(Preference.EXTENSIONS_ENABLED);
		boolean cacheSyncEnabled = store.getBoolean(Preference.CACHE_SYNC_ENABLED);

		if (!extensionsEnabled && !cacheSyncEnabled) {
			return Status.OK_STATUS;
		}
		
		org.eclipse.uml2.uml.Package toReload = ModelLoader.getRootPackage(res);
		// A resource without a root package has nothing to save.
		if (toReload == null) { return Status.OK_STATUS; }
		
		cache.saveInfos(toReload);
		return null;
	}
}
