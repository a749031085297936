package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.binding.Binder;
import com.velmetia.collect.hooks.AbstractCollectionDecorator;
import com.velmetia.obf.link.LinkSet;
import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A set that acts as an observable property. Subclasses may add behaviors such as before adding, 
 * before removing, after adding, after removing by overriding methods. 
 * Additionally, it fires vetoable change events as well as change events whenever the set changes. 
 *  
 * @param <E> The source object that owns the set. This is the object that will be passed into all listener events.
 * @param <V> The element type.
 */
public class ObservableSet<E, V> extends AbstractCollectionDecorator<V> implements LinkWriter<E, V, V>, LinkSet<E, V> {
	
	/** The context for this set, will contain the name, binding and property listener for change notifications and vetoes. */
	protected final Bindable<E, V> context;
	/** The source object. */
	protected final E owner;

	/**
	 * Default construction. Creates a backing set of type {@code LinkedHashSet}. 
	 * @param token The source object.
	 * @param binding The binding context for the set to use.
	 * @throws NullPointerException If {@code token} or {@code binding} are null.
	 */
	public ObservableSet(E token, Bindable<E, V> binding) throws NullPointerException {
		this(new LinkedHashSet<V>(), token, binding);
	}
	
	/**
	 * Construct a new instance with a given backing set, source object, and binding context.
	 * 
	 * @param backingSet The set to use for element storage.
	 * @param token The source object.
	 * @param binding The binding context for the set.
	 * @throws NullPointerException If any of the parameters are {@code null}.
	 */
	public ObservableSet(Set<V> backingSet, E token, Bindable<E, V> binding) throws NullPointerException {
		super(backingSet);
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

	@Override
	protected void clearElements(Object clearEvent) {
		for (Iterator<V> iter = iterator(); iter.hasNext(); ) {
			iter.next();
			iter.remove();
		}
	}

	@Override
	protected Object prepareClear() {
		return null;
	}

	@Override
	protected void finishClear(Object ignore) {
		
	}

	@Override
	protected Object prepareAdd(V value) {
		// An element already held is a no-op with no veto and no event.
		if (contains(value)) return null;
		PropertyChangeEvent event = createEvent(null, value);
		
		try {
			fireVetoable(event);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		Binder<V, E> reverse = context.getReverse();
		// The binder's remove comes before the write.
		if (reverse != null) reverse.beforeAttach(value, owner, context.getName());
		
		return event;
	}

	@Override
	protected void finishAdd(V value, boolean doRemove, Object captured) {
		if (!doRemove) return;
		
		PropertyChangeEvent evt = (PropertyChangeEvent) captured;
		
		Binder<V, E> reverse = context.getReverse();
		if (reverse != null) reverse.attach(value, owner, context.getName());
		
		fireChange(evt);
	}

	/**
	 * Set events carry the element itself, not an entry. A null side means absence.
	 */
	final protected PropertyChangeEvent createEvent(V oldValue, V newValue) {
		return new PropertyChangeEvent(owner, context.getName(), oldValue, newValue);
	}

	@Override
	protected Object prepareRemove(Object obj) {
		// An element not held needs no veto and returns null.
		if (!contains(obj)) return null;
		
		@SuppressWarnings("unchecked") V value = (V) obj;
		PropertyChangeEvent event = createEvent(value, null);

		try {
			fireVetoable(event);
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		Binder<V, E> reverse = context.getReverse();
		// The binder's insert comes before the removal.
		if (reverse != null) reverse.beforeDetach(value, owner, context.getName());
		
		return event;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void finishRemove(Object value, boolean doAdd, Object captured) {
		if (!doAdd) return;
		
		PropertyChangeEvent evt = (PropertyChangeEvent) captured;
		
		Binder<V, E> reverse = context.getReverse();
		if (reverse != null) reverse.detach((V) value, owner, context.getName());
		
		fireChange(evt);
	}

	@Override
	public boolean containsLink(V element) {
		return contains(element);
	}

	@Override
	public boolean containsTarget(V target) {
		return contains(target);
	}

	@Override
	public int linkCount() {
		return size();
	}

	@Override
	public V targetOf(V element) {
		return element;
	}

	@Override
	public V addLink(V e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException,
			NullPointerException {
		// Returns null when the element was added and returns the element when add reported no
		// change.
		return add(e)? null : e;
	}

	@Override
	public Iterator<V> linkIterator() {
		return iterator();
	}

	@Override
	public V removeLink(V e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException,
			NullPointerException {
		// Returns the element when it was removed and null otherwise.
		return remove(e)? e : null;
	}

	@Override
	public void connect(V value) {
		// Fires a change with no veto, and only when the element was really inserted.
		if (insertElement(value, null)) fireChange(createEvent(null, value));
	}

	@Override
	public void beforeConnect(V value) {
		if (contains(value)) return;
		
		try {
			fireVetoable(createEvent(null, value));
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void beforeDisconnect(V value) {
		// Only vetoes the removal of a held element; the set is not changed.
		if (!contains(value)) throw new NoSuchElementException();
		
		try {
			fireVetoable(createEvent(value, null));
		} catch (PropertyVetoException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void disconnect(V value) {
		// Fires a change with no veto. An element that is not held raises NoSuchElementException.
		if (removeElement(value, null)) fireChange(createEvent(value, null));
		else throw new NoSuchElementException();
	}

}
