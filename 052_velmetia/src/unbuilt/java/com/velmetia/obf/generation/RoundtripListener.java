/*
 * Keeps the roundtrip store in step with the model. notifyChanged reacts when packages are added
 * to or removed from a manager's package feature, and postLoad initialises the store for a loaded
 * resource's root package. Both paths do nothing while the roundtrip feature flag is off, and
 * notifyChanged ignores profiles and packages that fail the roundtrip-applicable expression. Both
 * paths share one store, fetched from the service locator.
 */
package com.velmetia.obf.generation;

import com.velmetia.obf.services.RoundtripStore;
import com.velmetia.obf.services.ServiceLocator;
import com.velmetia.obf.platform.PlatformContext;
import com.velmetia.obf.resources.ResourceHelper;
import com.velmetia.obf.expressions.ExpressionRegistry;
import com.velmetia.obf.notification.NotificationAdapter;
import com.velmetia.umllab.managers.ManagersPackage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;

/**
 * Listens for UML Lab Roundtrip Managers.
 * 
 */
public class RoundtripListener extends NotificationAdapter{

	/**
	 * This is resolved when the listener is constructed, so the service locator must already be
	 * able to supply a store at that point.
	 */
	private final RoundtripStore roundtripStore = ServiceLocator.getInstance().getRoundtripStore();

	@Override
	public void notifyChanged( Notification notification ) {
		// The flag is checked on every notification, so switching the feature takes effect without
		// re-registering the listener.
		if (!PlatformContext.getInstance().getFeatureRegistry().isFeatureEnabled("de.ixveza.feature.roundtrip")) {
			return;
		}
		
		if (ManagersPackage.eINSTANCE.getManager_Package().equals( notification.getFeature() )) {
			if (notification.getEventType() == Notification.ADD) {
				// The cast assumes the added value is a Package, and any other type would throw
				// ClassCastException.
				Package appliedRoundtripProfile = (Package) notification.getNewValue();
				
				// A Profile is itself a Package, so it is filtered out here.
				if (appliedRoundtripProfile instanceof Profile) {
					return;
				}
				
				if (isRoundtripApplicable( appliedRoundtripProfile )) {
					roundtripStore.addPackage( appliedRoundtripProfile );
				}
			} else  if (notification.getEventType() == Notification.REMOVE) {
				// For removals the package arrives as the old value, not the new one.
				Package unsetPackage = (Package) notification.getOldValue();
				
				if (unsetPackage instanceof Profile) {
					return;
				}
				
				// Clearing the returned entries drops the package's records. Event types other
				// than ADD and REMOVE fall through with no effect.
				if (isRoundtripApplicable( unsetPackage )) {
					//remove entry from roundtripstore
					roundtripStore.getEntries( unsetPackage ).clear();
				}
			}
		}		
	}

	/**
	 * Returns true if roundtrip is applicable to the package.
	 *  
	 * @param pkg the package
	 */
	@SuppressWarnings("boxing")
	private boolean isRoundtripApplicable( Package pkg ) {
		// A null or non-Boolean result from the expression counts as not applicable.
		return Boolean.TRUE.equals(ExpressionRegistry.PackageOperations.roundtripApplicable.evaluate( pkg, new Object[0] ));
	}
	
	@Override
	public IStatus preLoad( Resource resource, IProgressMonitor monitor, IAdaptable uiInfo ) throws CoreException {
		// Does no work before loading and returns null.
		return null;
	}

	@Override
	public IStatus postLoad( Resource resource, IProgressMonitor monitor, IAdaptable uiInfo ) throws CoreException {
		// This returns OK_STATUS when the feature is off or there is no root package, but null
		// after a successful initPackage.
		if (!PlatformContext.getInstance().getFeatureRegistry().isFeatureEnabled("de.ixveza.feature.roundtrip")) {
			return Status.OK_STATUS;
		}

		Package owner = ResourceHelper.getRootPackage( resource );
		if (owner == null) {
			return Status.OK_STATUS;
		}

		roundtripStore.initPackage( owner );
		return null;
	}
}
