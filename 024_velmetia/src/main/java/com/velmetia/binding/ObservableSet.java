/*
 * Keeps a set of target values held by a fixed source's property and reports each element added or
 * removed as a PropertyChangeEvent. The event's old or new value is the element itself. prepareAdd
 * and prepareRemove skip elements that would not change the set. Otherwise they build the event,
 * offer it to the property's filter for veto and warn the reverse link; afterAdd and afterRemove
 * then call attach or detach and fire the event only when the set was modified. The public
 * requestChange and requestRemoval methods run only the veto step, while assignValue and
 * removeAndNotify make the change and fire without veto.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.PropertyCell;
import com.velmetia.binding.api.SetValueMapping;
import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.collect.AbstractSet2;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class ObservableSet<Source, Target> extends AbstractSet2<Target> implements PropertyCell<Source, Target, Target>, SetValueMapping<Source, Target> {
    protected final Property<Source, Target> property;
    protected final Source source;

    public ObservableSet(Source source, Property<Source, Target> property) throws NullPointerException {
        // The default LinkedHashSet keeps elements in insertion order.
        this(new LinkedHashSet(), source, property);
    }

    public ObservableSet(Set<Target> targetMap, Source source, Property<Source, Target> property) throws NullPointerException {
        super(targetMap);
        // Rejecting a null source or property here lets every later getFilter and getReverseLink
        // call dereference property without a check.
        if (source == null || property == null) {
            throw new NullPointerException();
        }
        this.source = source;
        this.property = property;
    }

    @Override
    public final Property<Source, Target> getProperty() {
        return this.property;
    }

    @Override
    public final String getPropertyName() {
        return this.property.getPropertyName();
    }

    @Override
    public final Source getSource() {
        return this.source;
    }

    protected final void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        Adapter chain = this.property.getFilter();
        // With no filter there is nobody to veto or listen, so the change goes ahead silently.
        if (chain != null) {
            chain.vetoableChange(this.source, evt);
        }
    }

    protected final void firePropertyChange(PropertyChangeEvent evt) {
        Adapter chain = this.property.getFilter();
        if (chain != null) {
            chain.firePropertyChange(this.source, evt);
        }
    }

    @Override
    protected void clearCollection(Object state) {
        // Clears by removing elements one at a time through the iterator; prepareClear and
        // finishClear add no work of their own.
        Iterator<?> it = iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    protected Object prepareClear() {
        return null;
    }

    @Override
    protected void finishClear(Object state) {
    }

    @Override
    protected Object prepareAdd(Target value) {
        // An element already present gives a null state with no veto or reverse-link call.
        if (contains(value)) {
            return null;
        }
        PropertyChangeEvent evt = newChangeEvent(null, value);
        try {
            fireVetoableChange(evt);
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.beforeAttach(value, this.source, this.property.getPropertyName());
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    protected void afterAdd(Target value, boolean modified, Object state) {
        // When the add did not change the set, the prepared event is dropped.
        if (modified) {
            PropertyChangeEvent evt = (PropertyChangeEvent) state;
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.attach(value, this.source, this.property.getPropertyName());
            }
            firePropertyChange(evt);
        }
    }

    protected final PropertyChangeEvent newChangeEvent(Target oldV, Target newV) {
        return new PropertyChangeEvent(this.source, this.property.getPropertyName(), oldV, newV);
    }

    @Override
    protected Object prepareRemove(Object obj) {
        // An element not present gives a null state, so removing it raises nothing.
        if (!contains(obj)) {
            return null;
        }
        Object targetObj = obj;
        PropertyChangeEvent evt = newChangeEvent((Target) targetObj, null);
        try {
            fireVetoableChange(evt);
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.beforeDetach(targetObj, this.source, this.property.getPropertyName());
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    protected void afterRemove(Object obj, boolean modified, Object state) {
        if (modified) {
            PropertyChangeEvent evt = (PropertyChangeEvent) state;
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.detach(obj, this.source, this.property.getPropertyName());
            }
            firePropertyChange(evt);
        }
    }

    @Override
    public boolean containsLink(Target target) {
        return contains(target);
    }

    @Override
    public boolean containsTarget(Target target) {
        return contains(target);
    }

    @Override
    public int targetCount() {
        return size();
    }

    /**
     * Each element is its own link and its own target.
     */
    @Override
    public Target getTarget(Target each) {
        return each;
    }

    @Override
    public Target attach(Target obj) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        // Returns null when the element was added and the element itself when the set already held
        // it.
        return add(obj) ? null : obj;
    }

    @Override
    public Iterator<Target> linkIterator() {
        return iterator();
    }

    @Override
    public Target detach(Target _key) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        // Returns the element when it was removed, otherwise null.
        return remove(_key) ? _key : null;
    }

    @Override
    public void assignValue(Target target) {
        // Fires only when the set actually changed. requestChange carries the veto step.
        if (addToCollection(target, null)) {
            firePropertyChange(newChangeEvent(null, target));
        }
    }

    @Override
    public void requestChange(Target target) {
        // An element already present needs no veto, so nothing happens.
        if (!contains(target)) {
            try {
                fireVetoableChange(newChangeEvent(null, target));
            } catch (PropertyVetoException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void requestRemoval(Target target) {
        // Only the veto step runs, and the set is not changed. An absent element throws
        // NoSuchElementException.
        if (contains(target)) {
            try {
                fireVetoableChange(newChangeEvent(target, null));
                return;
            } catch (PropertyVetoException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        throw new NoSuchElementException();
    }

    @Override
    public void removeAndNotify(Target target) {
        // Removes with a null state, so no reverse-link detach runs; the removal event is fired
        // here instead. An absent element throws NoSuchElementException.
        if (removeFromCollection(target, null)) {
            firePropertyChange(newChangeEvent(target, null));
            return;
        }
        throw new NoSuchElementException();
    }
}
