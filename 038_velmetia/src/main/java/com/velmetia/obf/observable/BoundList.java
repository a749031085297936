package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.binding.Bindable;
import com.velmetia.bidimap.AbstractIndexedEntry;
import com.velmetia.bidimap.IndexedEntry;
import com.velmetia.collect.hooks.HookedList;
import com.velmetia.obf.link.LinkList;
import com.velmetia.obf.link.LinkWriter;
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

public class BoundList<Source,Target> extends HookedList<Target> 
        implements LinkWriter<Source, IndexedEntry<Target>, Target>, LinkList<Source, Target> {

    protected final Bindable<Source,Target> owner;
    protected final Source source;

    private final boolean unique;

    /**
     * Creates a new BoundList backed by a new ArrayList that rejects
     * duplicate targets.
     * 
     * @param src
     *  Value for getSource()
     * @param owner
     *  Value for getBinding()
     *  
     * @throws NullPointerException
     *  if src is null or owner is null
     */
    public BoundList(Source src,
                     final Bindable<Source,Target> owner)
            throws NullPointerException {
        this(new ArrayList<Target>(),src,owner,true);
    }

    /**
     * Creates a new BoundList with a given list container that rejects
     * duplicate targets.
     * 
     * @param ent
     *  the underlying list that will hold entries
     * @param src
     *  Value for getSource()
     * @param owner
     *  Value for getBinding()
     *  
     * @throws NullPointerException
     *  if src is null or owner is null
     */
    public BoundList(List<Target> ent,
                     Source src,
                     final Bindable<Source,Target> owner)
            throws NullPointerException {
        this(ent,src,owner,true);
    }

    /**
     * Creates a new BoundList backed by a new ArrayList.
     * 
     * @param src
     *  Value for getSource()
     * @param owner
     *  Value for getBinding()
     * @param unique
     *  Value for isUnique()
     *  
     * @throws NullPointerException
     *  if src is null or owner is null
     */
    public BoundList(Source src,
                     final Bindable<Source,Target> owner,
                     boolean unique)
            throws NullPointerException {
        this(new ArrayList<Target>(),src,owner,unique);
    }

    /**
     * Creates a new BoundList with a given list container.
     * 
     * @param ent
     *  the underlying list that will hold entries
     * @param src
     *  Value for getSource()
     * @param owner
     *  Value for getBinding()
     * @param unique
     *  If true, adding a target that is already in the list is rejected.
     *  If false, no duplicate checking is carried out.
     *  
     * @throws NullPointerException
     *  if src is null or owner is null
     */
    public BoundList(List<Target> ent,
                     Source src,
                     final Bindable<Source,Target> owner,
                     boolean unique)
            throws NullPointerException {
        super(ent);
        this.unique = unique;
        // The null check has to follow super(ent), since the super call must come first.
        if(src!=null&&owner!=null) {
            this.source=src;
            this.owner=owner;
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public final Bindable<Source,Target> getBinding() {
        return owner;
    }

    /**
     * @see Bindable#getName
     */
    @Override
    public final String getName() {
        return owner.getName();
    }

    @Override
    public final Source getSource() {
        return source;
    }

    /**
     * Without a filter nothing can veto, and the change goes ahead.
     */
    protected final void fireVetoable(PropertyChangeEvent evt)
            throws PropertyVetoException {
        final Adapter
            l = owner.getFilter();
        if(l!=null)
            l.vetoableChange(source,evt);
    }

    /**
     * Without a filter no listener is told of the change.
     */
    protected final void firePropertyChange(PropertyChangeEvent evt) {
        final Adapter
            l = owner.getFilter();
        if(l!=null)
            l.firePropertyChange(source,evt);
    }

    /**
     * Indicates whether adding a target that is already in the list is
     * rejected.
     * 
     * @return
     *  true if duplicate targets are rejected and false otherwise
     */
    public final boolean isUnique() {
        return unique;
    }

    /**
     * Creates a PropertyChangeEvent for a change in the list state.
     * 
     * The event source is getSource() and the property name is the name of
     * the binding. The old and new values are index/value pairs, or null
     * where the corresponding index is negative.
     * 
     * @param oldIndex
     *  The index of the old value, negative if there is none
     * @param newIndex
     *  The index of the new value, negative if there is none
     * @param oldValue
     *  The object that will be/was overwritten in the list
     * @param newValue
     *  The object that will be/was stored in the list
     * 
     * @return
     *  The event passed to fireVetoable and firePropertyChange
     */
    protected final PropertyChangeEvent createChangeEvent(int oldIndex,int newIndex,Target oldValue,Target newValue) {
        // A negative index leaves that side of the event null: adds have no old value, removes
        // have no new value.
        ConstantProperty oldProperty=(oldIndex<0) ? null : new ConstantProperty(oldIndex,oldValue);
        ConstantProperty newProperty=(newIndex<0) ? null : new ConstantProperty(newIndex,newValue);
        return new PropertyChangeEvent(source,owner.getName(),oldProperty,newProperty);
    }

    /**
     * Removes all elements one by one from the end, so that every removal
     * passes through the remove hooks.
     */
    @Override
    protected void clearElements(Object state) {
        if(randomAccess) {
            // Removing from the end leaves earlier indices valid and, for an array-backed list,
            // avoids shifting the remaining elements.
            for(int i=size()-1;i>=0;i--)
                remove(i);
        } else
            for(ListIterator<Target> it=listIterator(size());it.hasPrevious();) {
                it.previous();
                it.remove();
            }
    }

    /**
     * Gets the first element of the list.
     * 
     * @return
     *  The first  element of the list
     *  
     * @throws NoSuchElementException
     *  if the list is empty
     */
    @Override
    public Target getFirst() {
        if(isEmpty())
            throw new NoSuchElementException();
        return get(0);
    }

    /**
     * Gets the last element of the list.
     * 
     * @return
     *  The last  element of the list
     *  
     * @throws NoSuchElementException
     *  if the list is empty
     */
    @Override
    public Target getLast() {
        if(isEmpty())
            throw new NoSuchElementException();
        return get(size()-1);
    }

    /**
     * Moves an entry from one index to another.
     */
    @Override
    public Target move(int oldIndex,int newIndex) {
        // An unchanged index returns before the bounds check, so only get() validates it.
        if(oldIndex==newIndex)
            return get(oldIndex);
        if( (oldIndex<0||oldIndex>=size()) || (newIndex<0||newIndex>=size()) )
            throw new IndexOutOfBoundsException();
        Object state        = beforeMove(oldIndex,newIndex);
        Target      rc  = moveEntry(oldIndex,newIndex,state);
        afterMove(oldIndex,newIndex,rc,state);
        return rc;
    }

    /**
     * This works on the delegate directly, so the add and remove hooks do not run: no add or
     * remove events fire and the reverse binding is not touched. newIndex applies to the list
     * after the removal; for [a,b,c], move(0,2) gives [b,c] and then [b,c,a].
     */
    protected Target moveEntry(int oldIndex,int newIndex,Object state) {
        List<Target> delegate = (List<Target>)this.delegate;
        Target rc = delegate.remove(oldIndex);
        delegate.add(newIndex,rc);
        return rc;
    }

    /**
     * Accesses the range from fromIndex (inclusive) to toIndex (exclusive)
     * as a view backed by this list.
     * 
     * @param fromIndex
     *  The start of the range to access.
     * @param toIndex
     *  The value one greater than the end of the range to access.
     */
    @Override
    public LinkList<Source,Target> range(int fromIndex,int toIndex) {
        // fromIndex is passed along so the view can report indices in terms of this list; subList
        // checks both bounds.
        return new OffsetList<Source,Target>(this,fromIndex,((List<Target>)delegate).subList(fromIndex,toIndex));
    }

    /**
     * Indicates if the entry is in the list.
     * 
     * If the index of ent is Integer.MIN_VALUE then the whole list is
     * searched for the value of ent. If the index is Integer.MIN_VALUE+1
     * then only the last element is compared. Otherwise only the element at
     * the index of ent is compared.
     * 
     * @param ent
     *  an entry with target equal to the element being checked
     *
     * @return
     *  true if ent is in the list, false otherwise or if the list is empty
     *  or ent has no value
     *  
     * @throws NullPointerException
     *  if ent is null
     */
    public boolean containsEntry(IndexedEntry<Target> ent) {
        if(ent==null)
            throw new NullPointerException();
        if(isEmpty())
            return false;
        Target val = ent.getValue();
        if(val==null)
            return false;
        int key = ent.getIndex();
        // Integer.MIN_VALUE means the value may be at any index.
        if(key==Integer.MIN_VALUE)
            return contains(val);
        // Integer.MIN_VALUE+1 marks the end of the list
        if(key==Integer.MIN_VALUE+1)
            return val.equals(getLast());
        // Any other negative index, or one past the end, counts as not contained.
        return (key>-1&&key<size()&&val.equals(get(key))) ? true : false;
    }

    /**
     * @param target
     *  an object that may or may not be equal to some entry in the list
     *  
     * @return
     *  true if target is equal to some entry in the list and false
     *  otherwise
     */
    @Override
    public boolean containsTarget(Object target) {
        return contains(target);
    }

    /**
     * @return
     *  The number of objects in the list
     */
    @Override
    public int linkCount() {
        return size();
    }

    /**
     * A null entry gives null rather than throwing.
     */
    public Target valueOf(IndexedEntry<Target> ent) {
        return (ent==null) ? null : ent.getValue();
    }

    /**
     * Adds the value of an entry to the list.
     * 
     * @param ent
     *  An entry with a value and index used to add to the list. If ent
     *  has Integer.MIN_VALUE+1 as its index then ent.getValue() is appended
     *  to the list, otherwise it is inserted at that index.
     * 
     * @return
     *  ent
     *  
     * @throws IllegalArgumentException
     *  if ent.getIndex() == Integer.MIN_VALUE
     * @throws NullPointerException
     *  if ent is null
     */
    public IndexedEntry<Target>
            addEntry(IndexedEntry<Target> ent)
            throws UnsupportedOperationException, IllegalArgumentException,
                   ClassCastException, NullPointerException {
        // A null ent fails here with NullPointerException.
        if(ent.getIndex()==Integer.MIN_VALUE)
            throw new IllegalArgumentException();
        if(ent.getIndex()==Integer.MIN_VALUE+1)
            add(ent.getValue());
        else
            add(ent.getIndex(),ent.getValue());
        return ent;
    }

    @Override
    public ListIterator<IndexedEntry<Target>>
            linkListIterator() {
        return new EntryListIterator(listIterator());
    }

    /**
     * Removes an entry from the list.
     * 
     * @param ent
     *  An entry with a value and index used to delete from the list.
     *  If ent has Integer.MIN_VALUE as its index then the first element
     *  equal to the value is removed. If the index is Integer.MIN_VALUE+1
     *  then the last element is removed, otherwise the element at the index;
     *  in both cases only if the value is null or the very same object.
     * 
     * @return
     *  an entry with the index and the removed element
     * 
     * @throws NoSuchElementException
     *  if no matching element was found
     * @throws NullPointerException
     *  if ent.getValue() is null and ent.getIndex() is Integer.MIN_VALUE
     */
    public IndexedEntry<Target>
            removeEntry(IndexedEntry<Target> ent)
            throws UnsupportedOperationException, IllegalArgumentException,
                   ClassCastException, NullPointerException {
        Target old = ent.getValue();
        int key = ent.getIndex();
        // Integer.MIN_VALUE means any position: the first element equal to the value is removed.
        if(key==Integer.MIN_VALUE) {
            if(old==null)
                throw new NullPointerException();
            if(!randomAccess) {
                for(ListIterator<Target> it=listIterator();it.hasNext();) {
                    Target test = it.next();
                    if(old.equals(test)) {
                        it.remove();
                        // After it.remove() the cursor steps back, so nextIndex() is the index the
                        // element had; removing the element at 2 leaves nextIndex() at 2.
                        return new ConstantProperty<Target>(it.nextIndex(),test);
                    }
                }
            } else {
                int ix = indexOf(old);
                if(ix>=0) {
                    Target rc=remove(ix);
                    return new ConstantProperty<Target>(ix,rc);
                }
            }
        } else if(key==Integer.MIN_VALUE+1) {
            if(old==null||old==getLast()) {
                int ix=size()-1;
                Target rc=remove(ix);
                return new ConstantProperty<Target>(ix,rc);
            }
        } else if(randomAccess) {
            Target test = get(key);
            if(old==null||old==test) {
                remove(key);
                return new ConstantProperty<Target>(key,test);
            }
        } else {
            ListIterator<Target> it = listIterator(key);
            Target test = it.next();
            if(old==null||old==test) {
                it.remove();
                return new ConstantProperty<Target>(key,test);
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Every check and the veto run before the list changes; a veto surfaces as
     * IllegalArgumentException, so a rejected add leaves the list untouched. The reverse binding
     * is told to remove before the add and to attach in commitAdd.
     */
    @Override
    protected Object prepareAdd(int ix,Target ent) {
        if(unique&&contains(ent))
            throw new IllegalArgumentException("A link to the target already exists");
        PropertyChangeEvent evt = createChangeEvent(-1,ix,null,ent);
        try {
            fireVetoable(evt);
        } catch(PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(),ex);
        }
        Binder rev = owner.getReverse();
        if(rev!=null)
            rev.beforeAttach(ent,source,owner.getName());
        return evt;
    }

    @Override
    protected void commitAdd(int ix,Target ent,Object state) {
        // The event built in prepareAdd comes back here as state, so listeners see the same event
        // object that was offered for veto, and only after the element is in the list.
        PropertyChangeEvent evt = (PropertyChangeEvent)state;
        Binder rev = owner.getReverse();
        if(rev!=null)
            rev.attach(ent,source,owner.getName());
        firePropertyChange(evt);
    }

    @Override
    protected Object prepareRemove(int index,Target obj) {
        // ABSENT means the caller did not supply the element, so it is read from the list before
        // the event is built.
        if(obj==ABSENT)
            obj = get(index);
        PropertyChangeEvent evt = createChangeEvent(index,-1,obj,null);
        try {
            fireVetoable(evt);
        } catch(PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(),ex);
        }
        Binder rev = owner.getReverse();
        if(rev!=null)
            rev.beforeDetach(obj,source,owner.getName());
        return evt;
    }

    @Override
    protected void commitRemove(int ix,Target obj,Object state) {
        PropertyChangeEvent evt = (PropertyChangeEvent)state;
        Binder rev = owner.getReverse();
        if(rev!=null)
            rev.detach(obj,source,owner.getName());
        firePropertyChange(evt);
    }

    /**
     * Removal by value needs no state of its own here.
     */
    @Override
    protected Object prepareRemove(Object value) {
        return null;
    }

    @Override
    protected void finishRemove(Object value,boolean removed,Object state) { }

    /**
     * A null state means prepareSet found nothing to change.
     */
    @Override
    protected void commitSet(int ix,Target oldObj,Target newObj,Object state) {
        if(state!=null) {
            PropertyChangeEvent evt = (PropertyChangeEvent)state;
            Binder rev = owner.getReverse();
            if(rev!=null) {
                rev.detach(oldObj,source,owner.getName());
                rev.attach(newObj,source,owner.getName());
            }
            firePropertyChange(evt);
        }
    }

    @Override
    protected Object prepareSet(int ix,Target obj) {
        if(obj==null)
            throw new NullPointerException();
        Object old = get(ix);
        // Setting the very same object returns null, and commitSet treats a null state as a no-op:
        // no event is fired and the reverse binding is not touched.
        if(old==obj)
            return null;
        // With unique set, this rejects any target already present, including one held at a
        // different index.
        if(unique&&contains(obj))
            throw new IllegalArgumentException("A link to the target already exists");
        PropertyChangeEvent evt = createChangeEvent(ix,ix,(Target)old,obj);
        try {
            fireVetoable(evt);
        } catch(PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(),ex);
        }
        Binder rev = owner.getReverse();
        if(rev!=null&&old!=null)
            rev.beforeDetach(old,source,owner.getName());
        if(rev!=null)
            rev.beforeAttach(obj,source,owner.getName());
        return evt;
    }

    protected Object beforeMove(int ix1,int ix2) {
        if(ix1!=ix2) {
            Object old = get(ix1);
            // A move is reported with the same value on both sides and only the index changing.
            PropertyChangeEvent evt = createChangeEvent(ix1,ix2,(Target)old,(Target)old);
            try {
                fireVetoable(evt);
            } catch(PropertyVetoException ex) {
                throw new IllegalArgumentException(ex.getMessage(),ex);
            }
            return evt;
        }
        return null;
    }

    /**
     * The event is fired only after moveEntry has succeeded; a veto in beforeMove leaves the list
     * unchanged.
     */
    protected void afterMove(int ix1,int ix2,Target ent,Object state) {
        if(state!=null) {
            PropertyChangeEvent evt = (PropertyChangeEvent)state;
            firePropertyChange(evt);
        }
    }

    @Override
    protected void finishClear(Object state) { }

    @Override
    protected Object prepareClear() {
        return null;
    }

    @Override
    public void connect(Object ent) {
        if(unique&&contains(ent))
            throw new IllegalArgumentException("A link to that target already exists");
        // The event is fired only if insertElement reports the element as inserted, and it names
        // the last index as the new position.
        if(insertElement((Target)ent,null))
            firePropertyChange(createChangeEvent(-1,size()-1,null,(Target)ent));
    }

    @Override
    public void beforeConnect(Object ent) {
        if(unique&&contains(ent))
            throw new IllegalArgumentException("A link to that target already exists");
        try {
            fireVetoable(createChangeEvent(-1,size(),null,(Target)ent));
        } catch(PropertyVetoException ex) {
            throw new IllegalArgumentException(ex.getMessage(),ex);
        }
    }

    @Override
    public void beforeDisconnect(Object ent) {
        // Only a present target is offered for veto.
        int ix = indexOf(ent);
        if(ix>-1)
            try {
                fireVetoable(createChangeEvent(ix,-1,(Target)ent,null));
            } catch(PropertyVetoException ex) {
                throw new IllegalArgumentException(ex.getMessage(),ex);
            }
    }

    @Override
    public void disconnect(Object ent) {
        int ix = indexOf(ent);
        // The element is removed first and the event fired afterwards; an absent element throws
        // NoSuchElementException instead.
        if(ix>-1) {
            doRemove(ix,null);
            firePropertyChange(createChangeEvent(ix,-1,(Target)ent,null));
        } else
            throw new NoSuchElementException();
    }

    @Override
    public Target targetOf(IndexedEntry<Target> entry) {
        return valueOf(entry);
    }

    @Override
    public boolean containsLink(IndexedEntry<Target> entry) {
        return containsEntry((IndexedEntry)entry);
    }

    @Override
    public IndexedEntry<Target> removeLink(IndexedEntry<Target> entry) throws UnsupportedOperationException, IllegalArgumentException,
            ClassCastException, NullPointerException {
        return removeEntry((IndexedEntry)entry);
    }

    @Override
    public Iterator linkIterator() {
        return linkListIterator();
    }

    @Override
    public IndexedEntry<Target> addLink(IndexedEntry<Target> entry) throws UnsupportedOperationException, IllegalArgumentException,
            ClassCastException, NullPointerException {
        return addEntry((IndexedEntry)entry);
    }

    @Override
    public List subList(int fromIndex,int toIndex) {
        // Sublists are ranges, so they keep the LinkList behaviour of this list.
        return range(fromIndex,toIndex);
    }

    /**
     * An entry holding a Target of the list together with its index.
     * Setting its value replaces the element at that index in the list.
     */
    private final class BoundEntry extends AbstractIndexedEntry<Target> {

        private Target value;

        BoundEntry(int index,Target value) {
            super(index);
            this.value = value;
        }

        @Override
        public Target getValue() {
            return value;
        }

        @Override
        public Object setValue(Object val) {
            // The list is changed first, so a veto or a duplicate rejection throws before the
            // cached value changes. The index is fixed when the entry is created; after inserts or
            // removals in front of it, it addresses whatever now sits at that index.
            Object old = BoundList.this.set(index,(Target)val);
            value = (Target)val;
            return (Target)old;
        }

    }

    /**
     * The ListIterator returned by linkListIterator. It wraps a ListIterator
     * over the targets and returns IndexedEntrys holding the index and the
     * target of each element.
     */
    private final class EntryListIterator implements ListIterator {

        private final ListIterator<Target> it;
        private int lastIndex = -1;

        EntryListIterator(ListIterator<Target> source) {
            it = source;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        public IndexedEntry<Target>
                nextEntry() {
            lastIndex = it.nextIndex();
            return new BoundEntry(lastIndex,it.next());
        }

        @Override
        public void remove() {
            // Reset because the last returned entry no longer denotes an element at its index.
            lastIndex = -1;
            it.remove();
        }

        public void insertEntry(IndexedEntry<Target> value) {
            lastIndex = -1;
            int key = value.getIndex();
            // The entry must carry the cursor position or Integer.MIN_VALUE for any position; with
            // the cursor at 2, index 2 is accepted and 3 is rejected.
            if(key!=Integer.MIN_VALUE&&key!=it.nextIndex())
                throw new IllegalArgumentException("Wrong index");
            it.add(value.getValue());
        }

        @Override
        public boolean hasPrevious() {
            return it.hasPrevious();
        }

        @Override
        public int nextIndex() {
            return it.nextIndex();
        }

        public IndexedEntry<Target> previousEntry() {
            lastIndex = it.previousIndex();
            return new BoundEntry(lastIndex,it.previous());
        }

        @Override
        public int previousIndex() {
            return it.previousIndex();
        }

        public void setEntry(IndexedEntry<Target> value) {
            // Replacing goes through the entry returned by next(), whose setValue calls
            // BoundList.set.
            throw new UnsupportedOperationException("Use IndexedEntry.setValue(...) with next()/previous()");
        }

        @Override
        public void set(Object value) {
            setEntry((IndexedEntry<Target>)value);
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
        public void add(Object value) {
            insertEntry((IndexedEntry<Target>)value);
        }

    }

    /**
     * Implements the RandomAccess marker, which generic algorithms in java.util use to prefer
     * index loops over iterators; back it with a list that has fast index access.
     */
    public static class RandomAccessBoundList<Source,Target>
            extends BoundList<Source,Target>
            implements RandomAccess {

        public RandomAccessBoundList(List<Target> ent,
                                     Source src,
                                     final Bindable<Source,Target> owner,
                                     boolean unique)
                throws NullPointerException {
            super(ent,src,owner,unique);
        }

        public RandomAccessBoundList(List<Target> ent,
                                     Source src,
                                     final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(ent,src,owner);
        }

        public RandomAccessBoundList(Source src,
                                     final Bindable<Source,Target> owner,
                                     boolean unique)
                throws NullPointerException {
            super(src,owner,unique);
        }

        public RandomAccessBoundList(Source src,
                                     final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(src,owner);
        }

    }

    public static class UniqueBoundList<Source,Target>
            extends BoundList<Source,Target> {

        public UniqueBoundList(Source src,
                               final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(src,owner);
        }

        public UniqueBoundList(List<Target> ent,
                               Source src,
                               final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(ent,src,owner);
        }

        /**
         * Mirrors the elements of the list so contains and indexOf are hash lookups; it must be
         * updated on every path that adds or removes an element.
         */
        private final Set<Target> uniqueSet = new LinkedHashSet<Target>();

        @Override
        public boolean contains(Object target) {
            return uniqueSet.contains(target);
        }

        @Override
        public boolean containsAll(Collection<?> targets) {
            return uniqueSet.containsAll(targets);
        }

        /**
         * A miss in the set answers -1 without scanning the list.
         */
        @Override
        public int indexOf(Object target) {
            return uniqueSet.contains(target)
                    ? ((List)delegate).indexOf(target)
                    : -1 ;
        }

        @Override
        public int lastIndexOf(Object target) {
            return uniqueSet.contains(target)
                    ? ((List)delegate).lastIndexOf(target)
                    : -1 ;
        }

        @Override
        protected void commitAdd(int ix,Target ent,Object state) {
            // The set is updated before super fires the change event, so listeners calling
            // contains already see the new element.
            uniqueSet.add(ent);
            super.commitAdd(ix,ent,state);
        }

        @Override
        protected void commitRemove(int ix,Target obj,Object state) {
            // Removed before super fires the event, so listeners no longer find the element
            // through contains.
            uniqueSet.remove(obj);
            super.commitRemove(ix,obj,state);
        }

        @Override
        protected void commitSet(int ix,Target oldObj,Target newObj,Object state) {
            // Swapped before super fires the event, so listeners see the set matching the list.
            if(state!=null) {
                uniqueSet.remove(oldObj);
                uniqueSet.add(newObj);
            }
            super.commitSet(ix,oldObj,newObj,state);
        }

        @Override
        protected void finishClear(Object state) {
            // Empties the set so it matches the list after a clear.
            uniqueSet.clear();
            super.finishClear(state);
        }

        @Override
        public void connect(Object ent) {
            // The set is updated only after super returns, so a rejected add or a failed insert
            // leaves it unchanged.
            int before = size();
            super.connect(ent);
            if(size()>before)
                uniqueSet.add((Target)ent);
        }

        @Override
        public void disconnect(Object ent) {
            // Updated only after super returns; if the element was absent, super throws and the
            // set is left as it was.
            super.disconnect(ent);
            uniqueSet.remove(ent);
        }

    }

    public static class RandomAccessUniqueList<Source,Target>
            extends UniqueBoundList<Source,Target>
            implements RandomAccess {

        public RandomAccessUniqueList(List<Target> ent,
                                      Source src,
                                      final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(ent,src,owner);
        }

        public RandomAccessUniqueList(Source src,
                                      final Bindable<Source,Target> owner)
                throws NullPointerException {
            super(src,owner);
        }

    }

}
