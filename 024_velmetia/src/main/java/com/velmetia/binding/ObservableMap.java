/*
 * Keeps a key-to-value map that reports each change as a java.beans PropertyChangeEvent on behalf
 * of a fixed source object and property. For a put, a remove or a key move, the code first builds
 * an event whose old and new values are map entries and offers it to the property's filter for
 * veto. It also warns the reverse link of values about to leave or join. After the backing map
 * changes, it completes attach or detach on the reverse link and fires the event. Each prepare
 * hook passes its event to the matching after hook as an opaque state object, and a null state
 * means nothing is reported. A veto is rethrown as IllegalArgumentException.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.Lookup;
import com.velmetia.binding.api.PropertyCell;
import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.collect.HookedMap;
import com.velmetia.multimap.KeyIndexedMap;
import com.velmetia.multimap.KeyedIterable;
import com.velmetia.multimap.KeyedMap;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Source is the object whose property this map holds, Key the map keys and Target the values; in
 * the PropertyCell view a whole entry is the link between source and value.
 */
public class ObservableMap<Source, Key, Target> extends HookedMap<Key, Target> implements PropertyCell<Source, Map.Entry<Key, Target>, Target>, Lookup<Source, Key, Target> {
    protected final Property<Source, Target> property;
    protected final Source source;

    /**
     * The default backing LinkedHashMap keeps entries in insertion order.
     */
    public ObservableMap(Source source, Property<Source, Target> property) throws NullPointerException {
        this(new LinkedHashMap(), source, property);
    }

    public ObservableMap(Map<Key, Target> targetMap, Source source, Property<Source, Target> property) throws NullPointerException {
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
        // With no filter there is nobody to veto or listen, so the change goes ahead silently.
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

    /**
     * Moves the value stored under {@code oldKey} to {@code newKey} and returns the value that was replaced there.
     */
    @Override
    public Target combine(Object oldKey, Object newKey) {
        // A null here means nothing is stored under oldKey, so the call changes nothing, fires
        // nothing and returns null.
        Target val = get(oldKey);
        if (val != null) {
            Object state = buildRekeyEvent((Key) oldKey, (Key) newKey, val);
            // The backing map is written directly rather than through put and remove, so the only
            // events raised are the ones buildRekeyEvent prepared. Those are fired by finishRekey
            // once both writes are done.
            this.map.remove(oldKey);
            Target oldVal = this.map.put((Key) newKey, val);
            // Example: with {a=X, b=Y}, combine(a, b) vetoes the removal of (b,Y) and the move
            // (a,X)->(b,X), ends with {b=X}, detaches Y, fires both events and returns Y.
            finishRekey((Key) oldKey, (Key) newKey, val, oldVal, state);
            return oldVal;
        }
        return null;
    }

    public boolean containsEntry(Entry<Key, Target> e) {
        Object val = e.getValue();
        if (val != null) {
            // A null value can never match, because preparePut refuses to store nulls.
            return val.equals(get(e.getKey()));
        }
        return false;
    }

    @Override
    public boolean containsTarget(Object target) {
        return containsValue(target);
    }

    @Override
    public int targetCount() {
        return size();
    }

    public Target valueOf(Entry<Key, Target> e) {
        return e == null ? null : e.getValue();
    }

    @Override
    public Iterator<Target> iterator() {
        return values().iterator();
    }

    public Entry<Key, Target> putEntry(Entry<Key, Target> e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        Object old = put(e.getKey(), e.getValue());
        // The displaced value is returned under the caller's key as a new entry, so its identity
        // differs from any entry held by the map.
        return old == null ? null : new AbstractMap.SimpleEntry(e.getKey(), old);
    }

    @Override
    public Iterator<Entry<Key, Target>> linkIterator() {
        return entrySet().iterator();
    }

    public Entry<Key, Target> removeEntry(Entry<Key, Target> e) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        Object target = e.getValue();
        if (target == null) {
            return null;
        }
        Object key = e.getKey();
        Object old = get(key);
        // Removes only when the entry's value equals the current one. A stale entry whose key now
        // holds a different value leaves the map alone and yields null.
        if (target.equals(old)) {
            remove(key);
            return new AbstractMap.SimpleEntry(key, old);
        }
        return null;
    }

    @Override
    protected void clearMap(Object state) {
        // Clears by removing entries one at a time through the entry-set iterator; prepareClear
        // and afterClear add no work of their own.
        Iterator<Entry<Key, Target>> it = entrySet().iterator();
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
    protected void afterClear(Object state) {
    }

    protected Object buildRekeyEvent(Key oldKey, Key newKey, Target value) {
        // Moving a key onto itself yields a null state, so finishRekey fires nothing.
        if (oldKey == newKey || (oldKey != null && oldKey.equals(newKey))) {
            return null;
        }
        PropertyChangeEvent evtRemoved = null;
        Target oldVal = get(newKey);
        // A value already at newKey is treated as displaced only when it differs from the moving
        // value. If it is equal, no removal event exists, and finishRekey skips the detach even
        // though put returns it.
        if (oldVal != null && !oldVal.equals(value)) {
            evtRemoved = buildEvent(newKey, null, oldVal, null);
            try {
                fireVetoableChange(evtRemoved);
                Binder bidi = this.property.getReverseLink();
                if (bidi != null) {
                    bidi.beforeDetach(oldVal, this.source, this.property.getPropertyName());
                }
            } catch (PropertyVetoException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // The move event has old entry (oldKey, value) and new entry (newKey, value).
        PropertyChangeEvent evtAdded = buildEvent(oldKey, newKey, value, value);
        try {
            fireVetoableChange(evtAdded);
        } catch (PropertyVetoException e2) {
            throw new IllegalArgumentException(e2.getMessage(), e2);
        }
        return new ChangeEventPair(evtRemoved, evtAdded);
    }

    protected void finishRekey(Key key, Key newKey, Target value, Target oldValue, Object state) {
        PropertyChangeEvent evtRemoved;
        if (state != null) {
            ChangeEventPair evts = (ChangeEventPair) state;
            PropertyChangeEvent evtAdded = evts.putEvent;
            // Detaching needs both a displaced value and a prepared removal event, matching the
            // beforeDetach call in buildRekeyEvent.
            if (oldValue != null && evts.removeEvent != null) {
                evtRemoved = evts.removeEvent;
                Binder bidi = this.property.getReverseLink();
                if (bidi != null) {
                    bidi.detach(oldValue, this.source, this.property.getPropertyName());
                }
                // The removal of the displaced value is fired before the move event, so listeners
                // see the slot emptied before it is refilled.
                firePropertyChange(evtRemoved);
            }
            firePropertyChange(evtAdded);
        }
    }

    @Override
    protected Object preparePut(Key key, Target value) {
        // Refusing nulls keeps the rest of the class free to read a null from get as "no entry".
        if (value == null) {
            throw new NullPointerException();
        }
        Target oldVal = get(key);
        // Putting a value equal to the current one returns a null state, so afterPut reports
        // nothing.
        if (value.equals(oldVal)) {
            return null;
        }
        PropertyChangeEvent evt;
        // An insertion has no old entry and a replacement keeps the key on both sides. For
        // example, put(a,X) on an empty map gives null->(a,X), and a later put(a,Y) gives
        // (a,X)->(a,Y).
        if (oldVal == null) {
            evt = buildEvent(null, key, oldVal, value);
        } else {
            evt = buildEvent(key, key, oldVal, value);
        }
        try {
            fireVetoableChange(evt);
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                String propertyName = this.property.getPropertyName();
                if (oldVal != null) {
                    // The old value is warned of detachment before the new one of attachment, the
                    // same order afterPut completes them in.
                    bidi.beforeDetach(oldVal, this.source, propertyName);
                }
                bidi.beforeAttach(value, this.source, propertyName);
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    protected void afterPut(Key key, Target value, Target oldValue, Object state) {
        // A null state means preparePut found nothing to change.
        if (state != null) {
            PropertyChangeEvent evt = (PropertyChangeEvent) state;
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                String propertyName = this.property.getPropertyName();
                if (oldValue != null) {
                    bidi.detach(oldValue, this.source, propertyName);
                }
                bidi.attach(value, this.source, propertyName);
            }
            firePropertyChange(evt);
        }
    }

    @Override
    protected Object prepareRemove(Object key) {
        // Nothing stored under the key means no veto, no reverse-link call and a null state for
        // afterRemove.
        Target oldVal = get(key);
        if (oldVal == null) {
            return null;
        }
        PropertyChangeEvent evt = buildEvent((Key) key, null, oldVal, null);
        try {
            fireVetoableChange(evt);
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.beforeDetach(oldVal, this.source, this.property.getPropertyName());
            }
            return evt;
        } catch (PropertyVetoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    final PropertyChangeEvent buildEvent(Key oldKey, Key newKey, Target oldVal, Target newVal) {
        // A null value on either side becomes a null event value, not an entry with a null value.
        return newEvent(oldVal == null ? null : new AbstractMap.SimpleEntry(oldKey, oldVal), newVal == null ? null : new AbstractMap.SimpleEntry(newKey, newVal));
    }

    final PropertyChangeEvent newEvent(Entry<Key, Target> oldVal, Entry<Key, Target> newVal) {
        return new PropertyChangeEvent(this.source, this.property.getPropertyName(), oldVal, newVal);
    }

    @Override
    protected void afterRemove(Object key, Target value, Object state) {
        if (state != null) {
            PropertyChangeEvent evt = (PropertyChangeEvent) state;
            Binder bidi = this.property.getReverseLink();
            if (bidi != null) {
                bidi.detach(value, this.source, this.property.getPropertyName());
            }
            firePropertyChange(evt);
        }
    }

    @Override
    public void assignValue(Target target) {
        // A bare value carries no key in this base map, so the value-only operations are
        // unsupported here; BidiObservableMap overrides them.
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestChange(Target target) {
        throw new UnsupportedOperationException();
    }

    private Entry<Key, Target> findEntryByValue(Target target) {
        // Linear scan in the backing map's iteration order that returns the first entry whose
        // value equals target. A null target throws NullPointerException from equals.
        for (Entry<Key, Target> e : this.map.entrySet()) {
            if (target.equals(e.getValue())) {
                return e;
            }
        }
        return null;
    }

    @Override
    public void requestRemoval(Object target) {
        // Only the veto step runs; the map is not changed.
        Entry<Key, Target> e = findEntryByValue((Target) target);
        if (e == null) {
            throw new NoSuchElementException();
        }
        try {
            fireVetoableChange(newEvent(e, null));
        } catch (PropertyVetoException es) {
            throw new IllegalArgumentException(es.getMessage(), es);
        }
    }

    @Override
    public void removeAndNotify(Object target) {
        Entry<Key, Target> e = findEntryByValue((Target) target);
        if (e == null) {
            throw new NoSuchElementException();
        }
        // doRemove is given a null state, so no prepared event is involved. The removal event
        // fired next skips the veto and the reverse link.
        doRemove(e.getKey(), null);
        firePropertyChange(newEvent(e, null));
    }

    @Override
    public Target getTarget(Entry<Key, Target> each) {
        // In the link view each entry is a link and its value the target.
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

    /**
     * Events prepared for a key change: the removal of the value displaced at the new key and the move itself.
     */
    private static final class ChangeEventPair {
        final PropertyChangeEvent putEvent;
        final PropertyChangeEvent removeEvent;

        ChangeEventPair(PropertyChangeEvent removeEvent, PropertyChangeEvent putEvent) {
            this.removeEvent = removeEvent;
            this.putEvent = putEvent;
        }
    }

    /**
     * The backing map is a KeyedMap whose key extractor derives each value's key from the value
     * itself.
     */
    public static class BidiObservableMap<Source, Key, Target> extends ObservableMap<Source, Key, Target> implements KeyedMap<Key, Target> {
        public BidiObservableMap(KeyedMap<Key, Target> targetMap, Source source, Property<Source, Target> property) throws NullPointerException {
            super(targetMap, source, property);
        }

        public BidiObservableMap(Source source, Property<Source, Target> property) throws NullPointerException {
            super(source, property);
        }

        @Override
        public void assignValue(Target target) {
            Object key = getKeyExtractor().getKey(target);
            // Writes through putInMap with a null state and no veto or reverse-link call, then
            // fires one event. If the key was empty the old side of that event is null.
            firePropertyChange(buildEvent((Key) key, (Key) key, super.putInMap((Key) key, target, null), target));
        }

        @Override
        public void requestChange(Target target) {
            Object key = getKeyExtractor().getKey(target);
            Object oldVal = get(key);
            try {
                // Veto step only for the write assignValue would do; the map is not changed.
                fireVetoableChange(buildEvent((Key) key, (Key) key, (Target) oldVal, target));
            } catch (PropertyVetoException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        @Override
        public Set<Target> values() {
            return new KeyIndexedMap.ValueSet<>(this, getKeyExtractor(), super.values());
        }

        @Override
        public KeyIndexedMap.KeyExtractor<? extends Key> getKeyExtractor() {
            return ((KeyedMap) this.map).getKeyExtractor();
        }

        @Override
        public Target replaceValue(Key _key, Target value) {
            // Treats the write as moving the value from _key to the key its extractor reports. If
            // the two keys are equal, buildRekeyEvent returns null and firePut reports nothing.
            Object state = buildPutEvent(_key, value);
            Target old = putInMap(_key, value, state);
            firePut(_key, value, old, state);
            return old;
        }

        protected Target putInMap(Key _key, Target value, Object state) {
            return (Target) ((KeyedMap) this.map).replaceValue(_key, value);
        }

        protected Object buildPutEvent(Key _key, Target _value) {
            return buildRekeyEvent(_key, (Key) getKeyExtractor().getKey(_value), _value);
        }

        protected void firePut(Key _key, Target _new, Target _old, Object state) {
            finishRekey(_key, (Key) getKeyExtractor().getKey(_new), _new, _old, state);
        }
    }
}
