/*
 * Keeps the ordered targets that one source object holds through a multi-valued property, and
 * reports each change to them as property-change events. Changes are handled in the hook methods
 * overridden from HookedList. The index-based add, remove and set prepare hooks offer a vetoable
 * event to the descriptor's filter adapter, run the reverse-link binder's before step and return
 * that event. The matching after hook then completes the reverse link and fires the event as a
 * property change. The same targets are also exposed as IndexedEntry links, and nested subclasses
 * add a RandomAccess marker or a hash set for fast membership tests.
 */
package com.velmetia.binding;

import com.velmetia.binding.api.ChainList;
import com.velmetia.binding.api.PropertyCell;
import com.velmetia.obf.binding.Binder;
import com.velmetia.binding.property.Property;
import com.velmetia.collect.HookedList;
import com.velmetia.multimap.AbstractIndexedEntry;
import com.velmetia.multimap.IndexedEntry;
import com.velmetia.obf.changes.Adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.Set;

/**
 * The source and descriptor are fixed at construction, so every event this list creates names the
 * same source and property name.
 */
public class PropertyList<Source, Target> extends HookedList<Target> implements PropertyCell<Source, IndexedEntry<Target>, Target>, ChainList<Source, Target> {

    protected final Property<Source, Target> descriptor;
    protected final Source source;
    /**
     * When true, adding or setting a target that this list already contains is refused with an
     * IllegalArgumentException.
     */
    private final boolean unique;

    public PropertyList(Source source, Property<Source, Target> descriptor) throws NullPointerException {
        this(new ArrayList(), source, descriptor, true);
    }

    public PropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor) throws NullPointerException {
        this(backing, source, descriptor, true);
    }

    public PropertyList(Source source, Property<Source, Target> descriptor, boolean unique) throws NullPointerException {
        this(new ArrayList(), source, descriptor, unique);
    }

    /**
     * The null check comes after super(backing) because Java requires the super call first, so a
     * null source or descriptor fails only after the backing list has been handed to HookedList.
     * The two- and three-argument constructors without a flag pass true, so lists are unique
     * unless the caller asks otherwise.
     */
    public PropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor, boolean unique) throws NullPointerException {
        super(backing);
        this.unique = unique;
        if (source == null || descriptor == null) {
            throw new NullPointerException();
        }
        this.source = source;
        this.descriptor = descriptor;
    }

    @Override
    public final Property<Source, Target> getProperty() {
        return descriptor;
    }

    @Override
    public final String getPropertyName() {
        return descriptor.getPropertyName();
    }

    @Override
    public final Source getSource() {
        return source;
    }

    /**
     * With no filter on the descriptor, nothing can veto and the change goes ahead. A
     * PropertyVetoException from the adapter reaches the caller unchanged; the hooks below wrap
     * it.
     */
    protected final void fireVetoableChange(PropertyChangeEvent ev) throws PropertyVetoException {
        Adapter adapter = descriptor.getFilter();
        if (adapter != null) {
            adapter.vetoableChange(source, ev);
        }
    }

    protected final void firePropertyChange(PropertyChangeEvent ev) {
        Adapter adapter = descriptor.getFilter();
        if (adapter != null) {
            adapter.firePropertyChange(source, ev);
        }
    }

    public final boolean isUnique() {
        return unique;
    }

    /**
     * A negative index leaves that side of the event null, so adding at index 3 gives old = null
     * and new = (3, item), and removing from index 3 gives old = (3, item) and new = null. A move
     * from 1 to 4 carries the same item on both sides with indexes 1 and 4.
     */
    protected final PropertyChangeEvent createChangeEvent(int oldIndex, int newIndex, Target oldValue, Target newValue) {
        ConstantProperty<Target> oldLink = oldIndex < 0 ? null : new ConstantProperty<Target>(oldIndex, oldValue);
        ConstantProperty<Target> newLink = newIndex < 0 ? null : new ConstantProperty<Target>(newIndex, newValue);
        return new PropertyChangeEvent(source, descriptor.getPropertyName(), oldLink, newLink);
    }

    @Override
    protected void clearCollection(Object event) {
        if (randomAccess) {
            // Going from the end means each removal leaves the lower indexes still to be visited
            // unchanged.
            for (int i = size() - 1; i >= 0; i--) {
                remove(i);
            }
        } else {
            ListIterator iterator = listIterator(size());
            while (iterator.hasPrevious()) {
                iterator.previous();
                iterator.remove();
            }
        }
    }

    @Override
    public Target getFirst() {
        // Empty lists throw NoSuchElementException, not the IndexOutOfBoundsException that get(0)
        // would give.
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(0);
    }

    @Override
    public Target getLast() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(size() - 1);
    }

    @Override
    public Target move(int from, int to) {
        // Equal indexes return the element with no veto or event, and only get's own bounds check
        // applies to them.
        if (from == to) {
            return get(from);
        } else if (from < 0 || from >= size() || to < 0 || to >= size()) {
            throw new IndexOutOfBoundsException();
        }
        // The veto is offered before anything is moved, so a veto leaves the list unchanged.
        Object event = createMoveEvent(from, to);
        Target oldValue = moveItem(from, to, event);
        notifyMoved(from, to, oldValue, event);
        return oldValue;
    }

    /**
     * Works on the backing list directly rather than on this list's add and remove, so only the
     * single move event is fired. For [a, b, c, d], move(0, 2) removes a to give [b, c, d], then
     * inserts it at 2, giving [b, c, a, d].
     */
    protected Target moveItem(int from, int to, Object event) {
        List<Target> backing = (List<Target>) this.collection;
        Target oldValue = backing.remove(from);
        backing.add(to, oldValue);
        return oldValue;
    }

    @Override
    public ChainList<Source, Target> slice(int fromIndex, int toIndex) {
        // The slice gets this list and fromIndex together with a view of that range of the backing
        // list.
        return new OffsetTransformList<>(this, fromIndex, ((List) collection).subList(fromIndex, toIndex));
    }

    /**
     * For [a, b], the entry (1, b) is found, while (5, b) and (0, b) are not, because the index
     * must be in range and the value must equal the element at that index. An entry with a null
     * value is never contained.
     */
    public boolean containsEntry(IndexedEntry<Target> entry) {
        if (entry == null) {
            throw new NullPointerException();
        }
        if (isEmpty()) {
            return false;
        }
        Target targetOfEntry = entry.getValue();
        if (targetOfEntry == null) {
            return false;
        }

        // Integer.MIN_VALUE stands for any position, -2147483647 for the last position
        int indexOfEntry = entry.getIndex();
        if (indexOfEntry == Integer.MIN_VALUE) {
            return this.contains(targetOfEntry);
        } else if (indexOfEntry == -2147483647) {
            return targetOfEntry.equals(getLast());
        } else if (indexOfEntry > -1 && indexOfEntry < this.size() && targetOfEntry.equals(this.get(indexOfEntry))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsTarget(Object value) {
        return contains(value);
    }

    @Override
    public int targetCount() {
        return size();
    }

    public Target valueOf(IndexedEntry<Target> entry) {
        return entry == null ? null : entry.getValue();
    }

    /**
     * The last-position index appends, any other index except the any-position value is used as
     * the insertion point, and the same entry object is returned, so its index is not changed to
     * where the value landed. The any-position value is refused because an insert needs a definite
     * place.
     */
    public IndexedEntry<Target> addEntry(IndexedEntry<Target> entryToBeAdded) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        if (entryToBeAdded.getIndex() == -2147483647) {
            add(entryToBeAdded.getValue());
        } else if (entryToBeAdded.getIndex() == Integer.MIN_VALUE) {
            throw new IllegalArgumentException();
        } else {
            add(entryToBeAdded.getIndex(), entryToBeAdded.getValue());
        }
        return entryToBeAdded;
    }

    @Override
    public ListIterator<IndexedEntry<Target>> entryIterator() {
        return new ListEntryIterator(listIterator());
    }

    /**
     * Returns a new ConstantProperty carrying the index the element actually had.
     * NoSuchElementException is thrown when no element matched. An any-position entry is matched
     * with equals, whereas an entry with a fixed or last index must hold the very same object, or
     * a null value meaning whatever is at that place.
     */
    public IndexedEntry<Target> removeEntry(IndexedEntry<Target> entryToBeRemoved) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        Object targetToBeRemoved = entryToBeRemoved.getValue();
        Object removedTarget;
        int removedIndex;
        int indexToBeRemoved = entryToBeRemoved.getIndex();
        if (indexToBeRemoved == Integer.MIN_VALUE) {
            if (targetToBeRemoved == null) {
                throw new NullPointerException();
            }
            if (!randomAccess) {
                ListIterator iterator = listIterator();
                while (iterator.hasNext()) {
                    removedTarget = iterator.next();
                    if (targetToBeRemoved.equals(removedTarget)) {
                        iterator.remove();
                        // After next() and remove(), the cursor has moved back by one, so
                        // nextIndex() is the index the removed element had.
                        return new ConstantProperty(iterator.nextIndex(), removedTarget);
                    }
                }
            } else {
                removedIndex = indexOf(targetToBeRemoved);
                if (removedIndex >= 0) {
                    removedTarget = remove(removedIndex);
                    return new ConstantProperty(removedIndex, removedTarget);
                }
            }
        } else if (indexToBeRemoved == -2147483647) {
            if (targetToBeRemoved == null || targetToBeRemoved == getLast()) {
                removedIndex = size() - 1;
                removedTarget = remove(removedIndex);
                return new ConstantProperty(removedIndex, removedTarget);
            }
        } else if (randomAccess) {
            removedTarget = get(indexToBeRemoved);
            if (targetToBeRemoved == null || targetToBeRemoved == removedTarget) {
                remove(indexToBeRemoved);
                return new ConstantProperty(indexToBeRemoved, removedTarget);
            }
        } else {
            ListIterator<Target> iterator = listIterator(indexToBeRemoved);
            removedTarget = iterator.next();
            if (targetToBeRemoved == null || targetToBeRemoved == removedTarget) {
                iterator.remove();
                return new ConstantProperty(indexToBeRemoved, removedTarget);
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Steps run in this order: uniqueness check, veto, then reverse-link preparation. A veto
     * becomes an IllegalArgumentException with the veto as its cause, so List.add never throws a
     * checked exception. The returned event is later passed to afterAdd.
     */
    @Override
    protected Object prepareAdd(int index, Target itemToBeAdded) {
        if (unique && contains(itemToBeAdded)) {
            throw new IllegalArgumentException("A link to the target already exists");
        }
        PropertyChangeEvent ev = createChangeEvent(-1, index, null, itemToBeAdded);
        try {
            fireVetoableChange(ev);
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        Binder h = descriptor.getReverseLink();
        if (h != null) {
            h.beforeAttach(itemToBeAdded, source, descriptor.getPropertyName());
        }
        return ev;
    }

    /**
     * The event is the one returned by prepareAdd, so the reverse link is completed before
     * listeners hear of the change.
     */
    @Override
    protected void afterAdd(int index, Target addedValue, Object event) {
        PropertyChangeEvent propertyEvent = (PropertyChangeEvent) event;
        Binder h = descriptor.getReverseLink();
        if (h != null) {
            h.attach(addedValue, source, descriptor.getPropertyName());
        }
        firePropertyChange(propertyEvent);
    }

    @Override
    protected Object prepareRemove(int index, Target itemToBeRemoved) {
        // UNKNOWN_VALUE means the caller did not know which element it was removing, so the
        // element is read here. This lets the event and the binder see the real target.
        if (itemToBeRemoved == HookedList.UNKNOWN_VALUE) {
            itemToBeRemoved = get(index);
        }
        PropertyChangeEvent ev = createChangeEvent(index, -1, itemToBeRemoved, null);
        try {
            fireVetoableChange(ev);
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        Binder h = descriptor.getReverseLink();
        if (h != null) {
            h.beforeDetach(itemToBeRemoved, source, descriptor.getPropertyName());
        }
        return ev;
    }

    @Override
    protected void afterRemove(int index, Target removedValue, Object event) {
        PropertyChangeEvent ev = (PropertyChangeEvent) event;
        Binder h = descriptor.getReverseLink();
        if (h != null) {
            h.detach(removedValue, source, descriptor.getPropertyName());
        }
        firePropertyChange(ev);
    }

    /**
     * The value-based removal hook pair does nothing here; the index-based pair above carries the
     * veto, reverse link and events.
     */
    @Override
    protected void afterRemove(Object value, boolean existed, Object event) {
    }

    @Override
    protected Object prepareRemove(Object removedValue) {
        return null;
    }

    /**
     * Returns null when the same object is set again. afterSet then does nothing. An equal but
     * distinct object still counts as present and is rejected in a unique list. Both items are
     * prepared here, as in prepareAdd and prepareRemove; the new item is linked in afterSet.
     */
    @Override
    protected Object prepareSet(int index, Target itemToBeSet) {
        // Null is refused before anything else, so a null target can never be set, even in a
        // non-unique list.
        if (itemToBeSet == null) {
            throw new NullPointerException();
        }
        Object oldItem = this.get(index);
        if (oldItem == itemToBeSet) {
            return null;
        }
        if (unique && contains(itemToBeSet)) {
            throw new IllegalArgumentException("A link to the target already exists");
        }
        PropertyChangeEvent event = createChangeEvent(index, index, (Target) oldItem, itemToBeSet);
        try {
            fireVetoableChange(event);
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        Binder h = descriptor.getReverseLink();
        // Both before steps run only after the veto has passed, so a vetoed set calls neither
        // binder step.
        if (h != null && oldItem != null) {
            h.beforeDetach(oldItem, source, descriptor.getPropertyName());
        }
        if (h != null) {
            h.beforeAttach(itemToBeSet, source, descriptor.getPropertyName());
        }
        return event;
    }

    @Override
    protected void afterSet(int index, Target removedItem, Target addedItem, Object event) {
        if (event != null) {
            PropertyChangeEvent propertyEvent = (PropertyChangeEvent) event;
            Binder h = descriptor.getReverseLink();
            if (h != null) {
                h.detach(removedItem, source, descriptor.getPropertyName());
                h.attach(addedItem, source, descriptor.getPropertyName());
            }
            firePropertyChange(propertyEvent);
        }
    }

    /**
     * The event uses the moved item as both old and new value, so listeners can tell a move from a
     * set only by the differing indexes.
     */
    protected Object createMoveEvent(int from, int to) {
        if (from == to) {
            return null;
        }
        Object item = get(from);
        PropertyChangeEvent ev = createChangeEvent(from, to, (Target) item, (Target) item);
        try {
            fireVetoableChange(ev);
            return ev;
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    protected void notifyMoved(int from, int to, Target moved, Object event) {
        if (event != null) {
            PropertyChangeEvent ev = (PropertyChangeEvent) event;
            firePropertyChange(ev);
        }
    }

    @Override
    protected void finishClear(Object clearEventObject) {
    }

    @Override
    protected Object prepareClear() {
        return null;
    }

    @Override
    public void assignValue(Object itemToBeAdded) {
        if (unique && contains(itemToBeAdded)) {
            throw new IllegalArgumentException("A link to that target already exists");
        }
        if (addToCollection((Target) itemToBeAdded, null)) {
            firePropertyChange(createChangeEvent(-1, size() - 1, null, (Target) itemToBeAdded));
        }
    }

    @Override
    public void requestChange(Object itemToBeAdded) {
        if (unique && contains(itemToBeAdded)) {
            throw new IllegalArgumentException("A link to that target already exists");
        }
        int index = size();
        PropertyChangeEvent ev = createChangeEvent(-1, index, null, (Target) itemToBeAdded);
        try {
            fireVetoableChange(ev);
        } catch (PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public void requestRemoval(Object itemToBeRemoved) {
        int indexToRemove = indexOf(itemToBeRemoved);
        if (indexToRemove > -1) {
            PropertyChangeEvent ev = createChangeEvent(indexToRemove, -1, (Target) itemToBeRemoved, null);
            try {
                fireVetoableChange(ev);
            } catch (PropertyVetoException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void removeAndNotify(Object itemToBeRemoved) {
        int indexToBeRemoved = indexOf(itemToBeRemoved);
        if (indexToBeRemoved > -1) {
            removeFromBacking(indexToBeRemoved, null);
            firePropertyChange(createChangeEvent(indexToBeRemoved, -1, (Target) itemToBeRemoved, null));
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return slice(fromIndex, toIndex);
    }

    @Override
    public Iterator linkIterator() {
        return entryIterator();
    }

    /**
     * These PropertyCell link methods forward to the entry methods above, so links and entries
     * behave the same way.
     */
    @Override
    public Target getTarget(IndexedEntry<Target> value) {
        return valueOf(value);
    }

    @Override
    public IndexedEntry<Target> detach(IndexedEntry<Target> value) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        return removeEntry(value);
    }

    @Override
    public IndexedEntry<Target> attach(IndexedEntry<Target> value) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException {
        return addEntry(value);
    }

    @Override
    public boolean containsLink(IndexedEntry<Target> value) {
        return containsEntry(value);
    }

    /**
     * A snapshot of one position and its value taken by the entry iterator.
     */
    private final class ListEntry extends AbstractIndexedEntry<Target> {

        private Target value;

        ListEntry(int index, Target value) {
            super(index);
            this.value = value;
        }

        @Override
        public Target getValue() {
            return value;
        }

        @Override
        public Target setValue(Target newValue) {
            // Writes through the outer list's set at the stored index, so the set hooks, veto and
            // events apply, and only then updates the cached value.
            Target v = PropertyList.this.set(index, newValue);
            value = newValue;
            return v;
        }
    }

    /**
     * Wraps the list's own ListIterator and turns each element into a ListEntry. Removals and
     * inserts go through the wrapped iterator.
     */
    private final class ListEntryIterator implements ListIterator {

        private final ListIterator<Target> iterator;
        private int lastIndex = -1;

        ListEntryIterator(ListIterator<Target> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        public IndexedEntry<Target> nextEntry() {
            lastIndex = iterator.nextIndex();
            return new ListEntry(lastIndex, iterator.next());
        }

        @Override
        public void remove() {
            lastIndex = -1;
            iterator.remove();
        }

        /**
         * The entry's index must be the any-position value or exactly the cursor's next index,
         * since an iterator insert can only happen at the cursor. For a cursor at 2, an entry with
         * index 2 is added and one with index 3 is refused.
         */
        public void addEntryAt(IndexedEntry<Target> valueToBeAdded) {
            lastIndex = -1;
            int indexToBeRemoved = valueToBeAdded.getIndex();
            if (indexToBeRemoved != Integer.MIN_VALUE && indexToBeRemoved != iterator.nextIndex()) {
                throw new IllegalArgumentException("Wrong index");
            }
            iterator.add(valueToBeAdded.getValue());
        }

        @Override
        public boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public int nextIndex() {
            return iterator.nextIndex();
        }

        public IndexedEntry<Target> previousEntry() {
            lastIndex = iterator.previousIndex();
            return new ListEntry(lastIndex, iterator.previous());
        }

        @Override
        public int previousIndex() {
            return iterator.previousIndex();
        }

        public void setEntry(IndexedEntry<Target> e) {
            throw new UnsupportedOperationException("Use IndexedEntry.setValue(...) with next()/previous()");
        }

        @Override
        public Object next() {
            return nextEntry();
        }

        @Override
        public Object previous() {
            return previousEntry();
        }

        @Override
        public void add(Object e) {
            addEntryAt((IndexedEntry<Target>) e);
        }

        @Override
        public void set(Object e) {
            setEntry((IndexedEntry<Target>) e);
        }
    }

    /**
     * Differs from PropertyList only by the RandomAccess marker. The constructors without a flag
     * leave the list unique.
     */
    public static class RandomAccessPropertyList<Source, Target> extends PropertyList<Source, Target> implements RandomAccess {

        public RandomAccessPropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor, boolean unique) throws NullPointerException {
            super(backing, source, descriptor, unique);
        }

        public RandomAccessPropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(backing, source, descriptor);
        }

        public RandomAccessPropertyList(Source source, Property<Source, Target> descriptor, boolean unique) throws NullPointerException {
            super(source, descriptor, unique);
        }

        public RandomAccessPropertyList(Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(source, descriptor);
        }
    }

    /**
     * Unique lists that answer contains, indexOf and lastIndexOf from a hash set kept beside the
     * backing list. Both constructors reach the flagless super constructors, so the unique flag is
     * always true. The uniqueness check in prepareAdd and prepareSet therefore uses the set and
     * not a linear scan.
     */
    public static class UniquePropertyList<Source, Target> extends PropertyList<Source, Target> {

        public UniquePropertyList(Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(source, descriptor);
        }

        public UniquePropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(backing, source, descriptor);
        }
        /**
         * The set is filled only by the overrides below. assignValue and removeAndNotify bypass the
         * after hooks, so they update the set themselves.
         */
        private final Set<Target> values = new LinkedHashSet<Target>();

        @Override
        public boolean contains(Object o) {
            return values.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return values.containsAll(c);
        }

        @Override
        public int indexOf(Object o) {
            // An absent value returns -1 without scanning the backing list; a present one is still
            // located by the backing list's own indexOf.
            return values.contains(o) ? ((List) collection).indexOf(o) : -1;
        }

        @Override
        public int lastIndexOf(Object o) {
            return values.contains(o) ? ((List) collection).lastIndexOf(o) : -1;
        }

        @Override
        protected void afterAdd(int index, Target addedValue, Object event) {
            values.add(addedValue);
            super.afterAdd(index, addedValue, event);
        }

        @Override
        protected void afterRemove(int index, Target removedValue, Object event) {
            values.remove(removedValue);
            super.afterRemove(index, removedValue, event);
        }

        @Override
        protected void afterSet(int index, Target removedItem, Target addedItem, Object event) {
            // A null event means the same object was set again, so the set is left as it is.
            if (event != null) {
                values.remove(removedItem);
                values.add(addedItem);
            }
            super.afterSet(index, removedItem, addedItem, event);
        }

        @Override
        protected void finishClear(Object clearEventObject) {
            values.clear();
            super.finishClear(clearEventObject);
        }

        @Override
        public void assignValue(Object itemToBeAdded) {
            // Comparing sizes is how this override learns whether the super call added anything,
            // since assignValue returns nothing.
            int before = size();
            super.assignValue(itemToBeAdded);
            if (size() > before) {
                values.add((Target) itemToBeAdded);
            }
        }

        @Override
        public void removeAndNotify(Object itemToBeRemoved) {
            // The super call throws when the item is absent, so the set is changed only after a
            // real removal.
            super.removeAndNotify(itemToBeRemoved);
            values.remove(itemToBeRemoved);
        }
    }

    /**
     * Combines the hash-set membership of UniquePropertyList with the RandomAccess marker.
     */
    public static class UniqueRandomAccessPropertyList<Source, Target> extends UniquePropertyList<Source, Target> implements RandomAccess {

        public UniqueRandomAccessPropertyList(List<Target> backing, Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(backing, source, descriptor);
        }

        public UniqueRandomAccessPropertyList(Source source, Property<Source, Target> descriptor) throws NullPointerException {
            super(source, descriptor);
        }
    }
}
