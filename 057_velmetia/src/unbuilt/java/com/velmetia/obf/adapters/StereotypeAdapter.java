/*
 * Attaches itself to each dynamic object that a resource notification reports as a new value, and
 * records that object. Later changes on such an object to a reference whose name starts with base_
 * make the editor's mapper revalidate the stereotypes of the referenced element. dispose detaches
 * the adapter from every recorded object.
 */
package com.velmetia.obf.adapters;

import java.util.ArrayList;
import java.util.Collection;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.obf.validation.ConstraintValidator;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Reacts to stereotype instances added to a resource by placing itself
 * on each of them and, when a base reference of such an instance changes,
 * revalidating the stereotypes of the affected element.
 */
public class StereotypeAdapter extends AdapterImpl {

	private final DiagramEditor owner;
	/**
	 * Every dynamic object this adapter has attached itself to, kept so dispose can remove it
	 * again.
	 */
	private Collection<Notifier> notifiedObjects = new ArrayList<Notifier>();

	public StereotypeAdapter(DiagramEditor owner) {
		this.owner = owner;
	}

	@Override
	public void notifyChanged(Notification notification) {
		Object source = notification.getNotifier();
		Object result = notification.getNewValue();
		// Resource notifications only attach the adapter; they never trigger revalidation
		// themselves.
		if (source instanceof Resource) {
			if (result instanceof DynamicEObjectImpl) {
				DynamicEObjectImpl dyn = (DynamicEObjectImpl) result;
				dyn.eAdapters().add(this);
				notifiedObjects.add(dyn);
			}
		}
		else {
			if (source instanceof DynamicEObjectImpl) {

				EReference reference = null;
				Object feature = notification.getFeature();
				if (feature instanceof EReference) {
					reference = (EReference) feature;
					// A base_ reference links a stereotype application to the element it extends.
					// When the link is cleared, the new value is null and the old value is the
					// element that lost the stereotype.
					if (reference.getName().startsWith("base_")) {
						if (result == null)
							result = (Element) notification.getOldValue();
						Element element = (Element) result;

						// A failed revalidation is logged and not rethrown, so the notification
						// still completes.
						try {
							owner.getMapper().revalidateStereotype(element);
						}
						catch (Exception e) {
							UmlLabLogger.getInstance().log("Revalidating stereotypes failed", e, new Object[0]);
						}

					}
				}
			}
		}
	}

	public void dispose() {
		for (Notifier notifier : notifiedObjects) {
			notifier.eAdapters().remove(this);
		}
		notifiedObjects = null;
	}

	private void validateStereotype(Notification notification, DynamicEObjectImpl result) {
		Stereotype stereotype = UMLUtil.getStereotype(result);
		if (stereotype != null) {
			ConstraintStyleCache sel = (ConstraintStyleCache) owner.getAdapter(ConstraintStyleCache.class);
			for (Constraint constraint : stereotype.getOwnedRules()) {
				ConstraintValidator.validate(constraint);
			}
		}
	}

}
