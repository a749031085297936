package com.velmetia.diagram.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

/**
 * Express a dynamic binding between one object to another object property.
 * Whenever the first object is changed or one of the bound objects property is
 * changed the target will be notified. If the bound property is changed, the
 * binding follows the new value.
 *
 */
public final class PropertyChangeBinding implements PropertyChangeListener {

	final Handler owner;
	final VisualElementAdapter notifier;

	final String propertyName;
	final ClassHandler propertyHandler;

	Object boundObject;

	PropertyChangeBinding(Handler owner, VisualElementAdapter notifier, Object object, String propertyName) {
		this.owner = owner;
		this.notifier = notifier;
		this.propertyName = propertyName;

		boundObject = object;

		try {
			// Taken from the public field of that name on the target feature's declaring class. A
			// missing field fails construction with an unchecked exception.
			propertyHandler = notifier.getContext().getElementHandler().getField(propertyName).getType();
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}

		attachListener();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {

		// A disposed notifier detaches this listener only when the next event arrives.
		if (notifier.isRemoved()) {
			// our owner does not exist anymore, clean up
			detachListener();
			return;
		}

		if (Integer.valueOf(8).equals(e.getPropagationId())) {
			// events with this propagation id are ignored
			return;
		}

		if (e.getSource() == notifier.getElement()) {
			// the notifier's target has been changed

			if (propertyName.equals(e.getPropertyName())) {
				// and the changed property is the one we bound to
				Object newObjectValue = e.getNewValue();
				// Compared by identity. Detach runs before the reassignment so the old object
				// stops reporting to this binding.
				if (newObjectValue != boundObject) {
					detachListener();
					boundObject = newObjectValue;
					attachListener();
				}
			}

		} else if (e.getSource() == boundObject) {
			// one of the bound object's properties has been changed, notify the owner
			owner.apply(notifier);
		}

	}

	void attachListener() {
		if (boundObject != null) {
			propertyHandler.addPropertyChangeListener(boundObject, this);
		}
	}

	void detachListener() {
		if (boundObject != null) {
			propertyHandler.removePropertyChangeListener(boundObject, this);
		}
	}

	public static PropertyChangeBinding bind(Handler owner, VisualElementAdapter notifier, Object object,
			String property) {
		// At most one binding per owner, notifier key and property. If one exists it is returned
		// and the given object is ignored.
		PropertyChangeBinding binding = findBinding(owner, notifier, property);
		if (binding == null) {
			binding = new PropertyChangeBinding(owner, notifier, object, property);
			notifier.addListener(binding);
		}
		return binding;
	}

	/**
	 * Returns the removed binding, or null if none was bound.
	 */
	public static PropertyChangeBinding unbind(Handler owner, VisualElementAdapter notifier, String property) {
		PropertyChangeBinding binding = findBinding(owner, notifier, property);
		if (binding != null) {
			notifier.removeListener(binding);
			binding.detachListener();
		}
		return binding;
	}

	@SuppressWarnings("unchecked")
	public static PropertyChangeBinding findBinding(Handler owner, VisualElementAdapter notifier, String property) {
		PropertyChangeBinding binding = null;
		for (PropertyChangeListener l : (List<PropertyChangeListener>) (List) notifier.getListeners()) {
			if (l instanceof PropertyChangeBinding) {
				PropertyChangeBinding aBinding = (PropertyChangeBinding) l;
				// Owner and notifier key are compared by reference, property names by value.
				if ((aBinding.owner == owner) && (aBinding.notifier.getElement() == notifier.getElement())
						&& Objects.equals(aBinding.propertyName, property)) {
					binding = aBinding;
					break;
				}
			}
		}
		return binding;
	}

}
