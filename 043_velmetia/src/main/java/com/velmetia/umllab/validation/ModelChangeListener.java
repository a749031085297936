/*
 * Collects the UML packages touched by one committed batch of model changes and asks
 * ValidationScheduler to validate each of them once. A changed UML element contributes the package
 * returned for it by UmlLabUtil.getPackageOf. A change to a dynamic object's reference whose name
 * starts with "base_" contributes the packages of both the old and the new referenced element.
 * Packages are gathered first and scheduled only after every notification has been examined.
 */
package com.velmetia.umllab.validation;

import com.velmetia.emf.util.UmlLabUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Listens to resource-set changes and triggers a validation job for the changed elements.
 */
public class ModelChangeListener extends ResourceSetListenerImpl {

	/**
	 * When validation is off, the method returns before reading any notification, so no packages
	 * are looked up.
	 */
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		if (!ValidationScheduler.isValidationEnabled()) {
			return;
		}
		// A LinkedHashSet keeps each package once, in first-seen order, however many notifications
		// name it. Each package is therefore scheduled only once per event.
		Set<Package> changedPackages = new LinkedHashSet<Package>();

		List<Notification> notifications = event.getNotifications();

		for (Notification notification : notifications) {
			// Touch notifications change no value, so they cannot call for validation.
			if (notification.isTouch()) {
				continue;
			}

			Object notifier = notification.getNotifier();
			if (notifier instanceof Element) {
				Element element = (Element) notifier;

				// ignore changes previous to the element being added to a
				// resource
				Object feature = notification.getFeature();
				// A container reference set to null on an element that has no resource means the
				// element is outside any model. Looking up its package would find nothing useful,
				// so the notification is skipped.
				if (feature instanceof EReference && ((EReference) feature).isContainer() && notification.getNewValue() == null &&
						element.eResource() == null) {
					continue;
				}
				addOwningPackage(changedPackages, element);
			} else if (notifier instanceof DynamicEObjectImpl) {
				Object feature = notification.getFeature();
				if (feature instanceof EReference) {
					String featureName = ((EReference) feature).getName();
					// "base_" references are how stereotype applications point at the element they
					// extend. Re-targeting such a reference can affect both the element it left
					// and the element it now points to.
					if (featureName != null && featureName.startsWith("base_")) {
						Object oldValue = notification.getOldValue();
						if (oldValue instanceof Element) {
							addOwningPackage(changedPackages, (Element) oldValue);
						}

						Object newValue = notification.getNewValue();
						if (newValue instanceof Element) {
							addOwningPackage(changedPackages, (Element) newValue);
						}
					}
				}
			}
		}

		// Scheduling goes through ValidationScheduler.validate, which checks the enable flag again
		// and may reuse a job already pending on the package or a container.
		for (Package next : changedPackages) {
			ValidationScheduler.validate(next);
		}
	}

	/**
	 * An element for which no package is found adds nothing.
	 */
	private void addOwningPackage(Set<Package> changedPackages, Element element) {
		Package owningPackage = UmlLabUtil.getPackageOf(element);
		if (owningPackage != null) {
			changedPackages.add(owningPackage);
		}
	}
}
