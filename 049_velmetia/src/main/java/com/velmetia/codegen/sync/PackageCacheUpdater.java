package com.velmetia.codegen.sync;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ManagersPackage;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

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
 * the manager, and saves the cache per resource. It works while the round-trip or the EMF feature
 * is licensed, and only for packages that code is generated for.
 */
public class PackageCacheUpdater extends SaveParticipant {
	private final CodeWritingManager cache;
	
	public PackageCacheUpdater() {
		cache = CodegenPlugin.getDefault().getCodeWritingManager();
	}
	
	public void notifyChanged(Notification n) {
		// Keep the cache in step with packages added to or removed from the manager
		if (ManagersPackage.eINSTANCE.getModelChildrenReference().equals(n.getFeature())) {
			LicenseManager store = UmlLabPlugin.getInstance().getSharedState();
			boolean extensionsEnabled = isLicensed(store, "de.ixveza.feature.roundtrip");
			boolean cacheSyncEnabled = isLicensed(store, "de.ixveza.feature.emf");

			// Work is done when either feature is licensed; only both unlicensed skips it.
			if (!extensionsEnabled && !cacheSyncEnabled) {
				return;
			}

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
		// Only packages that code is generated for are cached.
		return CodegenPlugin.getDefault().isGeneratorPackage(pack);
	}

	public IStatus preSave(Resource res, IProgressMonitor monitor, IAdaptable adapter) throws CoreException {
		return null;
	}

	/**
	 * Saves the cached infos of the resource's root package, gated by the same two features as
	 * notifyChanged.
	 */
	public IStatus postSave(Resource res, IProgressMonitor monitor, IAdaptable adapter) throws CoreException {
		LicenseManager store = UmlLabPlugin.getInstance().getSharedState();
		boolean extensionsEnabled = isLicensed(store, "de.ixveza.feature.roundtrip");
		boolean cacheSyncEnabled = isLicensed(store, "de.ixveza.feature.emf");

		if (!extensionsEnabled && !cacheSyncEnabled) {
			return Status.OK_STATUS;
		}
		
		org.eclipse.uml2.uml.Package toReload = UmlLabUtil.getRootPackage(res);
		// A resource without a root package has nothing to save.
		if (toReload == null) { return Status.OK_STATUS; }
		
		cache.saveInfos(toReload);
		return null;
	}

	/**
	 * Whether the marketplace grants the feature (asked without activating a licence, as the
	 * listener runs on every model load); a refusal counts as unlicensed.
	 */
	private static boolean isLicensed(LicenseManager store, String featureId) {
		try {
			LicenseResponse response = store.getLicenseResponse(featureId);
			return response != null && response.getValidity() == LicenseResponse.Validity.LICENSED;
		} catch (LicenseException e) {
			return false;
		}
	}
}
