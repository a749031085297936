package com.velmetia.vetoable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners for all properties in its own list, and the listeners of each named property in
 * a separate child support stored under that name.
 */
public class KeyedVetoableSupport extends VetoableChangeSupport {

	private static final long serialVersionUID = -7756743382930300932L;
	protected final Object source;
	/**
	 * Being transient, this list is not serialized; after deserialization it is null, which every
	 * method treats as having no listeners.
	 */
	protected transient ArrayList<VetoableChangeListener> listeners;
	/**
	 * Created on the first named registration; the LinkedHashMap makes
	 * getVetoableChangeListeners() list properties in the order they were first registered.
	 */
	protected Map<String,VetoableChangeSupport> keyedSupports;
	
	public KeyedVetoableSupport(Object sourceBean) {
		super(sourceBean);
		source = sourceBean;
	}

	// Creates the support that holds the listeners of a single property.
	protected VetoableChangeSupport newChildSupport() {
		// The child keeps the same source, and its listeners go into its own all-properties list.
		return new KeyedVetoableSupport(source);
	}

	@Override
	public void addVetoableChangeListener(VetoableChangeListener listener) {
		if (listener == null) {
			return;
		}
		// A proxy is unwrapped so its listener is stored under its property name rather than
		// called for every property.
		if (listener instanceof VetoableChangeListenerProxy) {
			VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy) listener;
			// Call two argument add method.
			addVetoableChangeListener(proxy.getPropertyName(),
					proxy.getListener());
		} else {
			if (this.listeners == null) {
				listeners = new ArrayList<VetoableChangeListener>();
			}
			// Duplicates are kept: a listener added twice is called twice and needs two removes.
			listeners.add(listener);
		}
	}

	/**
	 * Removes a VetoableChangeListener from the listener list. This removes a
	 * VetoableChangeListener that was registered for all properties.
	 * 
	 * @param listener
	 *            The VetoableChangeListener to be removed
	 */
	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (listener instanceof VetoableChangeListenerProxy) {
			VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy) listener;
			// Call two argument remove method.
			removeVetoableChangeListener(proxy.getPropertyName(),
					proxy.getListener());
		} else {
			if (this.listeners == null) {
				return;
			}
			listeners.remove(listener);
		}
	}

	/**
	 * Returns an array of all the listeners that were added to the
	 * VetoableChangeSupport object with addVetoableChangeListener().
	 * <p>
	 * If some listeners have been added with a named property, then the
	 * returned array will be a mixture of VetoableChangeListeners and
	 * <code>VetoableChangeListenerProxy</code>s. If the calling method is
	 * interested in distinguishing the listeners then it must test each element
	 * to see if it's a <code>VetoableChangeListenerProxy</code>, perform the
	 * cast, and examine the parameter.
	 * 
	 * <pre>
	 * VetoableChangeListener[] listeners = support.getVetoableChangeListeners();
	 * for (int i = 0; i &lt; listeners.length; i++) {
	 * 	if (listeners[i] instanceof VetoableChangeListenerProxy) {
	 * 		VetoableChangeListenerProxy proxy = (VetoableChangeListenerProxy) listeners[i];
	 * 		if (proxy.getPropertyName().equals(&quot;foo&quot;)) {
	 * 			// proxy is a VetoableChangeListener which was associated
	 * 			// with the property named &quot;foo&quot;
	 * 		}
	 * 	}
	 * }
	 * </pre>
	 * 
	 * @see VetoableChangeListenerProxy
	 * @return all of the <code>VetoableChangeListeners<code>s added or an
	 *         empty array if no listeners have been added
	 */
	public VetoableChangeListener[] getVetoableChangeListeners() {
		List<VetoableChangeListener> list = new ArrayList<>();
		if (this.listeners != null) {
			list.addAll(this.listeners);
		}
		if (this.keyedSupports != null) {
			for (String propertyName : keyedSupports.keySet()) {
				VetoableChangeSupport support = keyedSupports
						.get(propertyName);
				for (VetoableChangeListener vetoable : support
						.getVetoableChangeListeners()) {
					// Each named listener is wrapped again so callers can tell which property it
					// belongs to.
					list.add(new VetoableChangeListenerProxy(propertyName,
							vetoable));
				}
			}
		}
		return list.toArray(new VetoableChangeListener[0]);
	}

	public void addVetoableChangeListener(String propertyName,
			VetoableChangeListener listener) {
		if (listener == null || propertyName == null) {
			return;
		}
		if (keyedSupports == null) {
			keyedSupports = new LinkedHashMap<>();
		}
		VetoableChangeSupport support = keyedSupports.get(propertyName);
		if (support == null) {
			// A child is created on first use and stays in the map even after its last listener is
			// removed.
			support = newChildSupport();
			keyedSupports.put(propertyName, support);
		}
		support.addVetoableChangeListener(listener);
	}

	/**
	 * @param propertyName
	 * @param listener
	 * @see java.beans.VetoableChangeSupport#removeVetoableChangeListener(java.lang.String,
	 *      java.beans.VetoableChangeListener)
	 */
	public void removeVetoableChangeListener(String propertyName,
			VetoableChangeListener listener) {
		if (listener == null || propertyName == null) {
			return;
		}
		if(keyedSupports == null) {
			return;
		}
		VetoableChangeSupport support = keyedSupports.get(propertyName);
		if (support == null) {
			return;
		}
		support.removeVetoableChangeListener( listener);
	}

	/**
	 * @param propertyName
	 * @return
	 * @see java.beans.VetoableChangeSupport#getVetoableChangeListeners(java.lang.String)
	 */
	public VetoableChangeListener[] getVetoableChangeListeners(
			String propertyName) {
		List<VetoableChangeListener> list = new ArrayList<>();
		// A null name yields an empty array, never the all-properties listeners.
		if (keyedSupports != null && propertyName != null) {
			VetoableChangeSupport support = keyedSupports.get(propertyName);
			if (support != null) {
				list.addAll(Arrays.asList(support.getVetoableChangeListeners()));
			}
		}
		return list.toArray(new VetoableChangeListener[0]);
	}

	/**
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 * @throws PropertyVetoException
	 * @see java.beans.VetoableChangeSupport#fireVetoableChange(java.lang.String,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void fireVetoableChange(String propertyName, Object oldValue,
			Object newValue) throws PropertyVetoException {
		// Avoids building an event when nothing was ever registered; an emptied list still counts
		// as registered.
		if (listeners == null && keyedSupports == null) {
			return;
		}
		fireVetoableChange(new PropertyChangeEvent(
				source, propertyName, oldValue, newValue));
	}

	/**
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 * @throws PropertyVetoException
	 * @see java.beans.VetoableChangeSupport#fireVetoableChange(java.lang.String,
	 *      int, int)
	 */
	public void fireVetoableChange(String propertyName, int oldValue,
			int newValue) throws PropertyVetoException {
		if (oldValue == newValue) {
			return;
		}
		fireVetoableChange(propertyName, new Integer(oldValue), new Integer(newValue));
	}

	/**
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 * @throws PropertyVetoException
	 * @see java.beans.VetoableChangeSupport#fireVetoableChange(java.lang.String,
	 *      boolean, boolean)
	 */
	public void fireVetoableChange(String propertyName, boolean oldValue,
			boolean newValue) throws PropertyVetoException {
		if (oldValue == newValue) {
			return;
		}
		fireVetoableChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
	}

	/**
	 * @param evt
	 * @throws PropertyVetoException
	 * @see java.beans.VetoableChangeSupport#fireVetoableChange(java.beans.PropertyChangeEvent)
	 */
	public void fireVetoableChange(PropertyChangeEvent evt)
			throws PropertyVetoException {
		Object oldValue = evt.getOldValue();
		Object newValue = evt.getNewValue();
		String propertyName = evt.getPropertyName();
		// Equal non-null values fire nothing, but if either value is null the event is always
		// fired, even when both are null.
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
			return;
		}

		List<VetoableChangeListener> targetListeners = null;
		VetoableChangeSupport targetSupport = null;

		if (listeners != null) {
			// Snapshot taken before any listener runs, so listeners that add or remove listeners
			// during dispatch do not shift the index loop below.
			targetListeners = (List<VetoableChangeListener>) listeners.clone();
		}
		if (keyedSupports != null && propertyName != null) {
			targetSupport = keyedSupports.get(propertyName);
		}

		// All-properties listeners run first, then the named ones. A PropertyVetoException from
		// any listener stops the rest at once, and listeners already called get no reverting
		// event.
		if (listeners != null) {
			for (int i = 0; i < targetListeners.size(); i++) {
				targetListeners.get(i).vetoableChange(evt);
			}
		}

		if (targetSupport != null) {
			// The child runs the same equality check again before calling its own listeners.
			targetSupport.fireVetoableChange(evt);
		}
	}

	/**
	 * Checks if there are any listeners for a specific property. If
	 * <code>propertyName</code> is null, only check for listeners registered
	 * through {@link #addVetoableChangeListener(VetoableChangeListener)}.
	 * 
	 * @param propertyName
	 *            the name of the property to check listeners for, or null.
	 * @return true if there are one or more listeners for the given property
	 */
	public boolean hasListeners(String propertyName) {
		// All-properties listeners count for any name, including null.
		if ((listeners != null) && (!listeners.isEmpty())) {
			return true;
		}
		if ((keyedSupports != null) && (propertyName != null)) {
			VetoableChangeSupport support = keyedSupports.get(propertyName);
			// The child is asked with null because its listeners sit in its all-properties list.
			if (support == null || !support.hasListeners(null)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
