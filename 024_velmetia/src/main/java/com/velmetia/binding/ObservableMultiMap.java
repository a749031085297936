/*
 * Keeps a multimap, each key holding a collection of values, that reports every value added or
 * removed as a PropertyChangeEvent from a fixed source and property. The hooks come in pairs:
 * addState, removeState and prepareRemove build the event, offer it to the property's filter for
 * veto, warn the reverse link and return the event as state. notifyAdd, notifyRemove and
 * notifyKeyClear then complete the reverse-link call and fire the event, but only when the change
 * happened. Each event carries a single key-value entry, so removing a whole key yields one event
 * per value it held. A veto is rethrown as IllegalArgumentException.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.MultiValueOwner;
import com.velmetia.binding.property.Property;
import com.velmetia.collect.AbstractObservableMultimap;
import com.velmetia.multimap.AbstractCollectionFactory;
import com.velmetia.multimap.Multimap;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObservableMultiMap<Source, Key, Target, C extends Collection<Target>> extends AbstractObservableMultimap<Key, Target, C> implements MultiValueOwner<Source, Key, Target, C> {
    protected final Property<Source, Target> property;
    protected final Source source;

    public ObservableMultiMap(Multimap<Key, Target, C> mapToWrap, Class<? extends Collection<?>> containerType, Source source, Property<Source, Target> property) {
        super(mapToWrap, containerType);
        if (source == null || property == null) {
            throw new NullPointerException();
        }
        this.source = source;
        this.property = property;
    }

    public ObservableMultiMap(Map<Key, C> mapToWrap, Class<Key> typeHint, AbstractCollectionFactory<Target, C> factory, Source source, Property<Source, Target> property) {
        super(mapToWrap, typeHint, factory);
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

    public boolean containsEntry(Entry<Key, Target> e) {
        // Membership is tested against the view of all key-value pairs, so both key and value must
        // match.
        return ((Multimap) this.map).entryCollection().contains(e);
    }

    @Override
    public boolean containsTarget(Object target) {
        return ((Multimap) this.map).valueCollection().contains(target);
    }

    @Override
    public int targetCount() {
        return ((Multimap) this.map).valueCollection().size();
    }

    public Target valueOf(Entry<Key, Target> e) {
        return e == null ? null : e.getValue();
    }

    @Override
    public Iterator<Target> iterator() {
        return ((Multimap) this.map).valueCollection().iterator();
    }

    public Entry<Key, Target> putEntry(Entry<Key, Target> e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        // Adds straight to the collection returned for the key and always returns null, since
        // adding to a collection displaces no single value.
        this.map.get(e.getKey()).add(e.getValue());
        return null;
    }

    @Override
    public Iterator<Entry<Key, Target>> linkIterator() {
        return ((Multimap) this.map).entryCollection().iterator();
    }

    public Entry<Key, Target> removeEntry(Entry<Key, Target> e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        // Returns the caller's entry itself when its value was present and removed, otherwise
        // null.
        return this.map.get(e.getKey()).remove(e.getValue()) ? e : null;
    }

    @Override
    public Object addState(Key key, Target value) {
        if (value == null) {
            throw new NullPointerException();
        }
        // No duplicate check is made here, so the veto runs even when the add will not change the
        // collection; notifyAdd then reports only if modified is true.
        PropertyChangeEvent evt = buildEvent(null, key, null, value);
        try {
            fireVetoableChange(evt);
            if (this.property.getReverseLink() != null) {
                this.property.getReverseLink().beforeAttach(value, this.source, this.property.getPropertyName());
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void notifyAdd(Key key, Target value, boolean modified, Object state) {
        if (modified) {
            // The assertion only runs with assertions enabled; a modified add always follows an
            // addState that returned an event.
            assert state != null;
            PropertyChangeEvent evt = (PropertyChangeEvent) state;
            if (this.property.getReverseLink() != null) {
                this.property.getReverseLink().attach(value, this.source, this.property.getPropertyName());
            }
            firePropertyChange(evt);
        }
    }

    @Override
    public Object prepareRemove(Object key) {
        Collection<Target> toEvict;
        try {
            // A key of the wrong type gives a null state, so notifyKeyClear reports nothing.
            toEvict = get(key);
        } catch (ClassCastException e) {
            return null;
        }
        // Each value still under the key gets its own removal event. Each event is vetoed and
        // announced to the reverse link as it is built, and any veto aborts the whole key removal.
        List<PropertyChangeEvent> removeEvts = new ArrayList(toEvict.size());
        for (Target each : toEvict) {
            removeEvts.add(buildRemoveEvent((Key) key, each));
        }
        return removeEvts;
    }

    @Override
    public void notifyKeyClear(Object key, C oldValue, Object state) {
        if (state != null) {
            for (PropertyChangeEvent event : (List<PropertyChangeEvent>) state) {
                // Each event's old value is the (key, value) entry made by buildRemoveEvent, and
                // its value is what gets detached.
                notifyRemoved((Target) ((Entry) event.getOldValue()).getValue(), event);
            }
        }
    }

    @Override
    public Object removeState(Object key, Object value) {
        Collection<Target> targets;
        try {
            targets = get(key);
        } catch (ClassCastException e) {
            return null;
        }
        // A value not under the key gives a null state, and notifyRemove is then expected to see
        // no modification.
        if (targets.contains(value)) {
            return buildRemoveEvent((Key) key, (Target) value);
        }
        return null;
    }

    private PropertyChangeEvent buildRemoveEvent(Key key, Target value) {
        PropertyChangeEvent evt = buildEvent(key, null, value, null);
        try {
            fireVetoableChange(evt);
            if (this.property.getReverseLink() != null) {
                this.property.getReverseLink().beforeDetach(value, this.source, this.property.getPropertyName());
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private PropertyChangeEvent buildEvent(Key oldKey, Key newKey, Target oldVal, Target newVal) {
        AbstractMap.SimpleEntry newEntry = null;
        // Same event shape as ObservableMap: a null value on either side becomes a null event
        // value instead of an entry.
        AbstractMap.SimpleEntry entry = oldVal == null ? null : new AbstractMap.SimpleEntry(oldKey, oldVal);
        if (newVal != null) {
            newEntry = new AbstractMap.SimpleEntry(newKey, newVal);
        }
        return new PropertyChangeEvent(this.source, this.property.getPropertyName(), entry, newEntry);
    }

    @Override
    public void notifyRemove(Object key, Object value, boolean modified, Object state) {
        if (modified) {
            assert state != null;
            notifyRemoved((Target) value, (PropertyChangeEvent) state);
        }
    }

    private void notifyRemoved(Target oldVal, PropertyChangeEvent evt) {
        if (this.property.getReverseLink() != null) {
            this.property.getReverseLink().detach(oldVal, this.source, this.property.getPropertyName());
        }
        firePropertyChange(evt);
    }

    @Override
    protected void clearMap(Object state) {
        // Clears by removing each key through the entry-set iterator; prepareClear and afterClear
        // do nothing themselves.
        Iterator<Entry<Key, C>> it = entrySet().iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    protected void afterClear(Object state) {
    }

    @Override
    protected Object prepareClear() {
        return null;
    }

    @Override
    public Target getTarget(Entry<Key, Target> each) {
        return valueOf((Entry<Key, Target>) (Entry) each);
    }

    @Override
    public Entry<Key, Target> detach(Entry<Key, Target> _key) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        return removeEntry((Entry<Key, Target>) (Entry) _key);
    }

    @Override
    public Entry<Key, Target> attach(Entry<Key, Target> obj) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        return putEntry((Entry<Key, Target>) (Entry) obj);
    }

    @Override
    public boolean containsLink(Entry<Key, Target> obj) {
        return containsEntry((Entry<Key, Target>) (Entry) obj);
    }
}
