/*
 * Re-lays out diagram elements when stereotype applications change. When the adapter receives a
 * resource notification whose new value is a dynamic EObject, it adds itself to that object and
 * records it. Later, a change on such an object to a reference named base_… makes the editor's
 * layout update the affected base element. dispose detaches the adapter from every recorded
 * object, and it must come last because it nulls the list.
 */
package com.velmetia.obf.adapters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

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

import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.validation.ValidationScheduler;

/**
 * Lets you revalidate the metamodel stereotypes.
 */
public class StereotypeRevalidationAdapter extends AdapterImpl {

	private final DiagramEditor editor;

	/**
	 * Holds each dynamic object this adapter attached itself to, so that dispose can remove it
	 * from exactly those objects.
	 */
	private Collection<Notifier> notifiers = new ArrayList<Notifier>();

	public StereotypeRevalidationAdapter(DiagramEditor editor) {
		this.editor = editor;
	}

	@Override
	public void notifyChanged(Notification notification) {

		Object notifier = notification.getNotifier();
		Object value = notification.getNewValue();

		// Only resource-level notifications carrying a dynamic object as the new value attach the
		// adapter, and other resource changes are ignored.
		if (notifier instanceof Resource) {
			if (value instanceof DynamicEObjectImpl) {
				DynamicEObjectImpl eValue = (DynamicEObjectImpl) value;
				eValue.eAdapters().add(this);
				notifiers.add(eValue);
			}
		} else if (notifier instanceof DynamicEObjectImpl) {
			Object feature = notification.getFeature();
			// The base_ references link a stereotype application to the element it extends.
			if (feature instanceof EReference && ((EReference) feature).getName().startsWith("base_")) {
				Element element;
				// When the reference is cleared the new value is null, so the old value names the
				// element that lost the application.
				if (value == null) {
					element = (Element) notification.getOldValue();
				} else {
					element = (Element) value;
				}
				try {
					editor.getLayout().updateElement(element);
				} catch (Exception e) {
					UmlLabLogger.getInstance().log("Revalidating stereotypes failed", e, new Object[0]);
				}
			}

		}
	}

	public void dispose() {
		for (Notifier notifier : notifiers) {
			notifier.eAdapters().remove(this);
		}
		notifiers = null;
	}

	@SuppressWarnings("unused")
	private void validateStereotypeRules(Notification notification, DynamicEObjectImpl notifier) {
		Stereotype st = UMLUtil.getStereotype(notifier);
		if (st != null) {
			ConstraintStyleCache constraintStyles = (ConstraintStyleCache) editor.getAdapter(ConstraintStyleCache.class);

			for (Iterator<Constraint> itConstraint = st.getOwnedRules().iterator(); itConstraint.hasNext();) {
				Constraint constraint = itConstraint.next();
				ValidationScheduler.validate(constraint);
			}
		}
	}

}
