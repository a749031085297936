package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.binding.Binder;
import com.velmetia.bidimap.KeyedValues.KeyLookup;
import com.velmetia.bidimap.DefaultBidiMap.ValueSet;
import com.velmetia.bidimap.ValueSetMap;
import com.velmetia.collect.hooks.HookedMap;
import com.velmetia.obf.link.LinkMap;
import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that acts as an observable property.
 * Subclasses may add behaviors such as before adding, before removing, after adding, after removing 
 * by overriding methods. Additionally, it fires vetoable change events as well as
 * change events whenever the map changes. 
 * 
 * @param <E> The source object that owns the map. This is the object that will be passed into all listener events.
 * @param <K> The key type.
 * @param <V> The value type.
 * 
 */
public class ObservableMap<E, K, V> extends HookedMap<K, V> implements LinkWriter<E, Map.Entry<K, V>, V>, LinkMap<E, K, V> {
	
	/** The context for this map, will contain the name, binding and property listener for change notifications and vetoes. */
	protected final Bindable<E, V> context;
	/** The source object. */
	protected final E owner;
	
	/**
	 * Default constructor, creates a new instance of {@code LinkedHashMap} to back this map.
	 * @param token The source object.
	 * @param binding The binding context for the map to use.
	 * @throws NullPointerException If {@code token} or {@code binding} are null.
	 */
	public ObservableMap(E token, Bindable<E, V> binding) throws NullPointerException {
		this(new LinkedHashMap<K, V>(), token, binding);
	}
	
	/**
	 * Construct a new instance that delegates to {@code backingMap}.
	 * @param backingMap The map to delegate to.
	 * @param token The source object owner.
	 * @param binding The binding context to manage property events.
	 * @throws NullPointerException If any parameter is null.
	 */
	public ObservableMap(Map<K, V> backingMap, E token, Bindable<E, V> binding) throws NullPointerException {
		super(backingMap);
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

	// Moves the value stored under fromKey to toKey and returns the value previously stored under toKey
	@Override
	@SuppressWarnings("unchecked")
	public Object lookup(Object fromKey, Object toKey) {
		// A null from get means the key holds nothing, so the move is skipped and no veto or
		// change is fired.
		Object value = get(fromKey);
		if (value == null) return null;
		// Every veto runs before the backing map is touched, so a veto, raised as
		// IllegalArgumentException, leaves both keys as they were.
		Object events = prepareMove((K) fromKey, (K) toKey, (V) value);
		// The move writes to delegate instead of this map, so capturePutValue and captureRemoveKey don't
		// add their own vetoes and events; only the pair from prepareMove is fired.
		delegate.remove(fromKey);
		Object old = delegate.put((K) toKey, (V) value);
		// Runs after both writes, and only now do the reverse binder and change listeners learn
		// the map changed.
		finishMove((K) fromKey, (K) toKey, (V) value, (V) old, events);
		return old;
	}

	public boolean containsEntry(Entry<K, V> entry) {
		Object value = entry.getValue();
		// A null value never matches, so an entry carrying null always reports false.
		if (value == null) return false;
		return value.equals(get(entry.getKey()));
	}

	@Override
	public boolean containsTarget(Object value) {
		return containsValue(value);
	}

	@Override
	public int linkCount() {
		return size();
	}

	public V extractValue(Entry<K, V> entry) {
		return entry==null? null : entry.getValue();
	}

	@Override
	public Iterator<V> iterator() {
		return values().iterator();
	}

	public Entry<K, V> putEntry(Entry<K, V> entry) throws UnsupportedOperationException, IllegalArgumentException,
			ClassCastException, NullPointerException {
		// Returns the displaced mapping as a new entry, or null when put returned no previous
		// value.
		V old = put(entry.getKey(), entry.getValue());
		return old==null? null : new AbstractMap.SimpleEntry<>(entry.getKey(), old);
	}

	@Override
	public Iterator<Entry<K, V>> linkIterator() {
		return entrySet().iterator();
	}

	public Entry<K, V> removeEntry(Entry<K, V> entry) throws UnsupportedOperationException, IllegalArgumentException,
			ClassCastException, NullPointerException {
		Object value = entry.getValue();
		// A null value never matches a stored value, so nothing is removed.
		if (value == null) return null;
		
		K oldKey = entry.getKey();
		V oldVal = get(oldKey);
		// Removes only on an exact match. For example, with {a=1}, removeEntry(a=2) returns null
		// and keeps a=1.
		if (value.equals(oldVal)) {
			remove(oldKey);
			return new AbstractMap.SimpleEntry<>(oldKey, oldVal);
		} else return null;
	}

	@Override
	protected void clearEntries(Object clearEvent) {
		// captureClear returns null and finishClear does nothing, so any notice of a clear can
		// only come from these single removals.
		for (Iterator<Entry<K, V>> iter = entrySet().iterator(); iter.hasNext(); ) {
			iter.next();
			iter.remove();
		}
	}

	@Override
	protected Object captureClear() {
		return null;
	}

	@Override
	protected void finishClear(Object clearEvent) {
		
	}
	
	// Vetoes a move and returns the events to fire once it is done, or null if both keys are equal
	protected Object prepareMove(final K fromKey, final K toKey, final V value) {
		// Equal keys make the move a no-op for listeners. The null return makes finishMove fire
		// nothing.
		if (fromKey == toKey || (fromKey != null && fromKey.equals(toKey))) return null;
		
		PropertyChangeEvent removeEvent;
		PropertyChangeEvent addEvent;
		// If we have existing key value
		V existing = get(toKey);
		// A value under toKey that equals the moving value is not treated as replaced, so no
		// remove event is made for it.
		if (existing != null && !existing.equals(value)) {
			// Then it will be removed
			removeEvent = createEvent(toKey, null, existing, null);
			try {
				fireVetoable(removeEvent);
			} catch (PropertyVetoException e) {
				// A veto is rethrown unchecked, because map mutators cannot throw the checked
				// PropertyVetoException.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			// Reverse update before
			Binder<V, E> reverse = context.getReverse();
			// The binder's insert comes before the write, and finishMove calls detach after it.
			// The two calls are kept in pairs.
			if (reverse != null) reverse.beforeDetach(existing, owner, context.getName());
		} else removeEvent = null;
		
		// Old and new entries hold the same value, under fromKey and toKey.
		addEvent = createEvent(fromKey, toKey, value, value);
		// Add the new element
		try {
			fireVetoable(addEvent);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		// removeEvent is null when no distinct value was under toKey.
		return new EventPair(removeEvent, addEvent);
	}
	
	// Fires the events captured by prepareMove
	protected void finishMove(final K fromKey, final K toKey, final V value,
			final V replaced, final Object preparation) {
		if (preparation == null) return;
		
		EventPair pair = (EventPair)preparation;
		PropertyChangeEvent addEvent = pair.addEvent;
		
		// The remove event fires only when the write really displaced a value, and it fires before
		// the add event.
		if (replaced != null && pair.removeEvent != null) {
			PropertyChangeEvent removeEvent = pair.removeEvent;
			
			// Reverse update the replaced value
			Binder<V, E> reverse = context.getReverse();
			if (reverse != null) reverse.detach(replaced, owner, context.getName());
			fireChange(removeEvent);
		}
		fireChange(addEvent);
	}

	@Override
	protected Object capturePutValue(K key, V value) {
		// Nulls are rejected because get returning null is how this class tells that a key is
		// absent.
		if (value == null) throw new NullPointerException();
		V existing = get(key);
		// Putting an equal value returns null, so commitPut fires nothing and listeners see no
		// change.
		if (value.equals(existing)) return null;
		// A key with no prior value yields a null old entry. For example, put(a,1) on an empty map
		// gives old null and new a=1, and then put(a,2) gives old a=1 and new a=2.
		PropertyChangeEvent event = createEvent(existing==null? null:key, key, existing, value);
		
		try {
			fireVetoable(event);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		Binder<V, E> reverse = context.getReverse();
		if (reverse != null) {
			String name = context.getName();
			// Before the write the replaced value gets insert and the new one gets remove.
			// commitPut then runs detach and attach on the same pair.
			if (existing != null) reverse.beforeDetach(existing, owner, name);
			reverse.beforeAttach(value, owner, name);
		}
		
		return event;
	}

	@Override
	protected void commitPut(K key, V value, V old, Object event) {
		if (event == null) return;
		
		PropertyChangeEvent evt = (PropertyChangeEvent) event;
		
		Binder<V, E> reverse = context.getReverse();
		if (reverse != null) {
			String name = context.getName();
			if (old != null) reverse.detach(old, owner, name);
			reverse.attach(value, owner, name);
		}
		
		fireChange(evt);
	}

	@Override
	protected Object captureRemoveKey(Object keyObj) {
		@SuppressWarnings("unchecked")
		K key = (K) keyObj;
		V value = get(key);
		// An absent key returns null, which makes finishRemove do nothing.
		if (value != null) {
			PropertyChangeEvent event = createEvent(key, null, value, null);
			try {
				fireVetoable(event);
			} catch (PropertyVetoException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			Binder<V, E> reverse = context.getReverse();
			if (reverse != null) reverse.beforeDetach(value, owner, context.getName());
			return event;
		}
		return null;
	}
	
	final PropertyChangeEvent createEvent(final K oldKey, final K newKey, V oldValue, V newValue) {
		// A null value gives a null entry, so a null side in an event means no mapping.
		Entry<K, V> oldEntry = oldValue==null? null : new AbstractMap.SimpleEntry<>(oldKey, oldValue);
		Entry<K, V> newEntry = newValue==null? null : new AbstractMap.SimpleEntry<>(newKey, newValue);
		return newEvent(oldEntry, newEntry);
	}
	
	final PropertyChangeEvent newEvent(Entry<K, V> oldEntry, Entry<K, V> newEntry) {
		// The event source is always the owner and the property name comes from the binding.
		return new PropertyChangeEvent(owner, context.getName(), oldEntry, newEntry);
	}

	@Override
	protected void commitRemove(Object key, V valueObj, Object changeEvent) {
		if (changeEvent != null) {
			PropertyChangeEvent event = (PropertyChangeEvent) changeEvent;
			Binder<V, E> reverse = context.getReverse();
			if (reverse != null) reverse.detach(valueObj, owner, context.getName());
			fireChange(event);
		}
	}

	@Override
	public void connect(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void beforeConnect(Object value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Linear scan returning the first match in the backing map's order. The value must be
	 * non-null.
	 */
	private Entry<K, V> findEntry(V value) {
		for (Entry<K, V> entry : delegate.entrySet()) {
			if (value.equals(entry.getValue())) return entry; 
		}
		return null;
	}
	
	@Override
	public void beforeDisconnect(Object valueObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = findEntry((V)valueObj);
		// Only vetoes the removal of a held value; the map is not changed here.
		if (entry == null) throw new NoSuchElementException();
		
		try {
			fireVetoable(newEvent(entry, null));
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	@Override
	public void disconnect(Object valueObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = findEntry((V)valueObj);
		if (entry == null) throw new NoSuchElementException();
		
		K key = entry.getKey();
		// Removes and then fires a change without vetoing first.
		doRemove(key, null);
		fireChange(newEvent(entry, null));
	}

	@Override
	public V targetOf(Entry<K, V> entryObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = entryObj;
		return extractValue(entry);
	}

	@Override
	public boolean containsLink(Entry<K, V> entryObj) {
		@SuppressWarnings("unchecked") Entry<K, V> entry = entryObj;
		return containsEntry(entry);
	}

	@Override
	public Entry<K, V> removeLink(Entry<K, V> entryObj) throws UnsupportedOperationException,
			IllegalArgumentException, ClassCastException, NullPointerException {
		@SuppressWarnings("unchecked") Entry<K, V> entry = entryObj;
		return removeEntry(entry);
	}

	@Override
	public Entry<K, V> addLink(Entry<K, V> entryObj) throws UnsupportedOperationException,
			IllegalArgumentException, ClassCastException, NullPointerException {
		@SuppressWarnings("unchecked") Entry<K, V> entry = entryObj;
		return putEntry(entry);
	}
	
	/**
	 * Subclass backed by a {@code ValueSetMap}, whose key lookup derives the key of each value.
	 * @param <E> The source object that owns the map. This is the object that will be passed into all listener events.
	 * @param <K> The key type.
	 * @param <V> The value type.
	 * 
	 */
	public static class ObservableBiMap<E, K, V> extends ObservableMap<E, K, V> implements ValueSetMap<K, V> {
		
		/**
		 * Construct new instance that delegates to {@code backingMap}.
		 * @param backingMap The map to delegate to.
		 * @param token The source object owner.
		 * @param binding The binding context to manage property events.
		 * @throws NullPointerException If any parameter is null.
		 */
		public ObservableBiMap(ValueSetMap<K, V> backingMap, E token, Bindable<E, V> binding) throws NullPointerException {
			super(backingMap, token, binding);
		}

		/**
		 * Construct a new instance that delegates to a new instance of {@code LinkedHashMap}.
		 * @param token The source object owner.
		 * @param binding The binding context to manage property events.
		 * @throws NullPointerException If any parameter is null.
		 */
		public ObservableBiMap(E token, Bindable<E, V> binding) throws NullPointerException {
			super(token, binding);
		}

		@Override
		public void connect(Object value) {
			// The key is derived from the value by the backing map's key lookup, not given by the
			// caller.
			K key = keyLookup().lookup(value);
			V result = doPut(key, (V) value, null);
			// Fires a change with no veto. The old entry is whatever doPut displaced under the
			// same key.
			fireChange(createEvent(key, key, result, (V) value));	
		}

		@Override
		public void beforeConnect(Object value) {
			K key = keyLookup().lookup(value);
			V result = get(key);
			// Only vetoes; nothing is changed.
			try {
				fireVetoable(createEvent(key, key, result, (V) value));
			} catch (PropertyVetoException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		@Override
		public Set<V> valueSet() {
			// Builds a new view on each call.
			return new ValueSet<>(this, keyLookup(), super.values());
		}

		@Override
		public KeyLookup<? extends K> keyLookup() {
			return ((ValueSetMap<K, V>)delegate).keyLookup();
		}

		@Override
		public V putValue(K key, V value) {
			V result;
			// Vetoes before the backing map is written, and finishIndexed fires the events after,
			// the same order as lookup.
			Object old = lookupOld(key, value);
			
			result = putDelegate(key, value, old);
			
			finishIndexed(key, value, result, old);
			return result;
		}
		
		protected V putDelegate(K key, V value, Object old) {
			return ((ValueSetMap<K, V>)delegate).putValue(key, value);
		}
		
		// Prepares a move of the value to the key its key lookup gives
		protected Object lookupOld(K key, V value) {
			// The target key is what the lookup gives for the value. When it equals key,
			// prepareMove returns null and nothing fires.
			return prepareMove(key, keyLookup().lookup(value), value);
		}

		protected void finishIndexed(K key, V value, V old, Object old2) {
			finishMove(key, keyLookup().lookup(value), value, old, old2);
		}

		@Override
		public Collection<V> values() {
			return valueSet();
		}
	}
	
	/**
	 * Carries prepareMove's events to finishMove. removeEvent may be null.
	 */
	private static final class EventPair {
		
		final PropertyChangeEvent removeEvent;
		final PropertyChangeEvent addEvent;
		
		EventPair(PropertyChangeEvent removeEvent, PropertyChangeEvent addEvent) {
			this.removeEvent = removeEvent;
			this.addEvent = addEvent;
		}
		
	}

	
}
