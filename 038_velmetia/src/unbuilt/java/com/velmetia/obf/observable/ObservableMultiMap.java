/*
 * Wraps a multi-valued map so that each put or remove of a single key-value pair is announced to
 * listeners as a property change whose old and new values are key-value entries. The capture
 * methods putWithEvent, removeWithEvent and captureRemove veto the change and call the reverse
 * binder. They return event objects that the matching finishPut, finishRemove and finishRemoveAll
 * methods take back to attach or detach through the binder and fire the change. Every event
 * carries the same owner and binding name. Both listener paths do nothing when the context has no
 * filter.
 */
package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.bidimap.CollectionBinder;
import com.velmetia.bidimap.MultiValueMap;
import com.velmetia.collect.hooks.AbstractMultimap;
import com.velmetia.obf.link.LinkMultiMap;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A multi map that acts as an observable property.
 * Subclasses may add behaviors such as before adding, before removing, after adding, after removing 
 * by overriding methods. Additionally, it fires vetoable change events as well as
 * change events whenever the map changes. 
 * 
 * @param <E> The source object that owns the map. This is the object that will be passed into all listener events.
 * @param <K> The key type.
 * @param <V> The value type.
 * 
 */
public class ObservableMultiMap<E, K, V, C extends Collection<V>> extends AbstractMultimap<K, V, C> implements LinkMultiMap {

	/** The context for this map, will contain the name, binding and property listener for change notifications and vetoes. */
	protected final Bindable<E, V> context;
	/** The source object. */
	protected final E owner;
	
	public ObservableMultiMap(MultiValueMap<K, V, C> map, Class<? extends Collection<?>> collectionType, E token, Bindable<E, V> binding) {
		super(map, collectionType);
		// Java requires the super call first, so the null check on token and binding follows it;
		// either one being null throws NullPointerException.
		if (token == null || binding == null) throw new NullPointerException();
		owner = token; context = binding;
	}
	
	public ObservableMultiMap(Map<K, C> map, Class<K> keyType, CollectionBinder<V, C> binder, E token, Bindable<E, V> binding) {
		super(map, keyType, binder);
		// Same null rule as the other constructor.
		if (token == null || binding == null) throw new NullPointerException();
		owner = token; context = binding;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Bindable<E, V> getBinding() { 
		return context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getName() {
		return context.getName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final E getSource() {
		return owner;
	}
	
	/**
	 * Fire a vetoable change event.
	 * @param event The change event to fire.
	 * @throws PropertyVetoException If the event was vetoed.
	 */
	protected final void fireVetoable(PropertyChangeEvent event) throws PropertyVetoException {
		Adapter propertyListener = context.getFilter();
		if (propertyListener != null) propertyListener.vetoableChange(owner, event);
	}
	
	/**
	 * Fire a change event.
	 * @param event The change event to fire.
	 */
	protected final void fireChange(PropertyChangeEvent event) {
		Adapter changeListener = context.getFilter();
		if (changeListener != null) changeListener.firePropertyChange(owner, event);
	}
	
	/**
	 * Matches against every key-value pair of the delegate, viewed as a MultiValueMap, so an entry
	 * is found only if that value sits under that key.
	 */
	public boolean containsEntry(Entry<K, V> entry) {
		return ((MultiValueMap<K, V, C>) delegate).allEntries().contains(entry);
	}

	@Override
	public boolean holdsValue(Object value) {
		return ((MultiValueMap<K, V, C>) delegate).allValues().contains(value);
	}

	/**
	 * Counts values across all keys, not keys: a key holding three values and another holding one
	 * give 4.
	 */
	@Override
	public int linkCount() {
		return ((MultiValueMap<K, V, C>) delegate).allValues().size();
	}

	public V extractValue(Entry<K, V> entry) {
		return entry==null? null : entry.getValue();
	}

	/**
	 * Walks the values of all keys together, as the delegate's allValues view orders them.
	 */
	@Override
	public Iterator<V> iterator() {
		return ((MultiValueMap<K, V, C>) delegate).allValues().iterator();
	}

	/**
	 * Adds straight into the collection the delegate holds for the key instead of going through
	 * putWithEvent, so this method itself fires no veto or change event. It returns null whether
	 * or not the value was new.
	 */
	public Entry<K, V> putEntry(Entry<K, V> entry) throws UnsupportedOperationException, IllegalArgumentException,
			ClassCastException, NullPointerException {
		K key = entry.getKey();
		V value = entry.getValue();

		delegate.get(key).add(value);
		
		return null;
	}

	@Override
	public Iterator<Entry<K, V>> linkIterator() {
		return ((MultiValueMap<K, V, C>) delegate).allEntries().iterator();
	}

	public Entry<K, V> removeEntry(Entry<K, V> entry) throws UnsupportedOperationException, IllegalArgumentException,
			ClassCastException, NullPointerException {
		// Returns the given entry when its value was removed from its key's collection, and null
		// when it was not there.
		return delegate.get(entry.getKey()).remove(entry.getValue())? entry : null;
	}

	@Override
	public Object putWithEvent(K key, V value) {
		// Null values are refused before any listener sees them.
		if (value == null) throw new NullPointerException();
		
		// No old entry is built: createEvent(null, key, null, value) gives old value null and new
		// value the entry (key, value). A veto is rethrown as IllegalArgumentException.
		PropertyChangeEvent event = createEvent(null, key, null, value);
		
		try {
			fireVetoable(event);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		if (context.getReverse() != null) context.getReverse().remove(value, owner, context.getName());
		
		return event;
	}

	@Override
	public void finishPut(K key, V value, boolean captured, Object event) {
		// Only a captured put reaches attach and then fireChange, so the reverse binder is updated
		// before listeners hear of the change.
		if (!captured) return;
		
		assert event != null;
		PropertyChangeEvent evt = (PropertyChangeEvent) event;
		
		if (context.getReverse() != null) context.getReverse().attach(value, owner, context.getName());
		
		fireChange(evt);
	}

	@Override
	public Object captureRemove(Object objKey) {
		// Prepare a removal event for every value of the key
		Collection<V> allValues;
		try {
			allValues = valuesFor(objKey);
		} catch (ClassCastException e) {
			// A key of the wrong type makes valuesFor throw ClassCastException; returning null
			// then makes finishRemoveAll return at once.
			return null;
		}
		
		@SuppressWarnings("unchecked") K key = (K) objKey;
		// Each value is vetoed in turn by removeEvent, so a veto on any of them throws
		// IllegalArgumentException and no list is returned. A key with two values yields a list of
		// two events.
		List<PropertyChangeEvent> events = new ArrayList<>(allValues.size());
		for (V val : allValues) events.add(removeEvent(key, val));
		return events;
	}

	@Override
	public void finishRemoveAll(Object key, C removed, Object allEvents) {
		if (allEvents == null) return;
		
		@SuppressWarnings("unchecked") List<PropertyChangeEvent> events = (List<PropertyChangeEvent>)allEvents;
		for (PropertyChangeEvent event : events) {
			// The old value of each event is the entry removeEvent built from the key and value,
			// so its value tells notifyRemoved what to detach.
			@SuppressWarnings("unchecked") Entry<K, V> entry = (Entry<K, V>)event.getOldValue();
			V val = entry.getValue();
			notifyRemoved(val, event);
		}
	}

	@Override
	public Object removeWithEvent(Object objKey, Object objValue) {
		Collection<V> allValues;
		try {
			allValues = valuesFor(objKey);
		} catch (ClassCastException e) {
			return null;
		}
		
		// Only a value held under that key gets a vetoed event; otherwise null is returned, as for
		// a key of the wrong type.
		if (allValues.contains(objValue)) {
			@SuppressWarnings("unchecked") PropertyChangeEvent event = 
					removeEvent((K) objKey, (V) objValue);
			return event;
		}
		return null;
	}

	private PropertyChangeEvent removeEvent(K key, V value) {
		PropertyChangeEvent event = createEvent(key, null, value, null);
		
		try {
			fireVetoable(event);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		if (context.getReverse() != null) context.getReverse().insert(value, owner, context.getName());
		
		return event;
	}

	/**
	 * Null values give null entries: createEvent(k, null, v, null) yields old (k, v) and new null,
	 * which is how removals differ from adds.
	 */
	private PropertyChangeEvent createEvent(K oldKey, K newKey, V oldVal, V newVal) {
		Entry<K, V> oldEntry = oldVal==null? null 
				: new AbstractMap.SimpleEntry<>(oldKey, oldVal);
		Entry<K, V> newEntry = newVal==null? null 
				: new AbstractMap.SimpleEntry<>(newKey, newVal);
		
		return new PropertyChangeEvent(owner, context.getName(), oldEntry, newEntry);
	}

	@Override
	public void finishRemove(Object key, Object value, boolean removed, Object changeEvent) {
		if (!removed) return;
		assert changeEvent != null;
		
		@SuppressWarnings("unchecked") V val = (V) value;
		notifyRemoved(val, (PropertyChangeEvent) changeEvent);
	}

	/**
	 * Detaches through the reverse binder before firing, the same order finishPut uses for attach.
	 */
	private void notifyRemoved(V value, PropertyChangeEvent event) {
		if (context.getReverse() != null) context.getReverse().detach(value, owner, context.getName());
		fireChange(event);
	}

	/**
	 * Empties the map one entry at a time through the entry-set iterator. captureClear returns
	 * null and finishClear is empty, so clearing adds no event of its own here.
	 */
	@Override
	protected void clearEntries(Object ignore) {
		for (Iterator<Entry<K, V>> iter = entrySet().iterator(); iter.hasNext(); ) {
			iter.next();
			iter.remove();
		}
	}

	@Override
	protected void finishClear(Object placeholder) {
		
	}

	@Override
	protected Object captureClear() {
		return null;
	}

	/**
	 * These four adapt untyped link calls to the entry methods; an argument that is not a
	 * Map.Entry makes the cast throw ClassCastException.
	 */
	@Override
	public Object valueOf(Object entryObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = (Entry<K, V>) entryObj;
		return extractValue(entry);
	}

	@Override
	public boolean holdsElement(Object entryObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = (Entry<K, V>) entryObj;
		return containsEntry(entry);
	}

	@Override
	public Object removeChecked(Object entryObj) throws UnsupportedOperationException,
			IllegalArgumentException, ClassCastException, NullPointerException {
		@SuppressWarnings("unchecked") Entry<K, V> entry = (Entry<K, V>) entryObj;
		return removeEntry(entry);
	}

	@Override
	public Object addChecked(Object entryObj) throws UnsupportedOperationException,
			IllegalArgumentException, ClassCastException, NullPointerException {
		@SuppressWarnings("unchecked") Entry<K, V> entry = (Entry<K, V>) entryObj;
		return putEntry(entry);
	}

}
