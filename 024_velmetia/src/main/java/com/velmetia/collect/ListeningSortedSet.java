package com.velmetia.collect;

import java.util.SortedSet;

/**
 * Sorted set which forwards each of its mutation hooks to a listener.
 */
public class ListeningSortedSet<E> extends AbstractSortedSetView<E> {
 /**
  * Each hook reaches the listener with this sorted set as the source. A null listener fails on the
  * first mutation, because it is never checked.
  */
 private final CollectionListener< ? super E> listener;


 public static final class ListeningSortedSetFactory<E> implements ObserverFactory<E, SortedSet<E>> {
    @Override
    public ListeningSortedSet<E> create(SortedSet<E> set, CollectionListener<? super E> listener) {
        return new ListeningSortedSet<E>(set, listener);
    }
 }

 public ListeningSortedSet(SortedSet<E> set, CollectionListener<? super E> listener){
     super(set);
     this.listener = listener;
 }

 @Override
 protected void onAdd(Object value, boolean isAdded, Object container) {
     // value is forwarded uncast as Object.
     listener.onAdd(this, value, isAdded, container);
 }

 @Override
 protected void onRemove(E value, boolean isRemoved, Object container) {
     listener.onRemove(this, value, isRemoved, container);
 }

 @Override
 protected void clearKey(Object container) {
     listener.clearKey(this, container);
 }




 @Override
 protected Object createContainer() {
     // The container is whatever the listener builds. This view does not create or inspect it.
     return listener.createContainer(this);
 }

 @Override
 protected Object getKey(E value) {
     return  listener.getKey(this, value);
 }

 @Override
 protected Object removeKey(Object container) {
     return listener.removeKey(this, container);
 }


}
