/*
 * Decorates a sorted set so that each before and after hook of the sorted set base type reaches a
 * CollectionListener, with this decorator as the first argument. The before hooks return the
 * listener's Object unchanged, and the after hooks hand it their container Object as received.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;

import java.util.SortedSet;

/**
 * Sorted set which forwards each of its mutation hooks to a listener.
 */
public class ListeningSortedSet<E> extends AbstractSortedSetView<E> {
 private final CollectionListener< ? super E> listener;


 /**
  * Stateless factory. Each filter call wraps the given sorted set in a new ListeningSortedSet for
  * that listener.
  */
 public static final class ListeningSortedSetFactory<E> implements CollectionFilter<E, SortedSet<E>> {
    @Override
    public ListeningSortedSet<E> filter(SortedSet<E> set, CollectionListener<? super E> listener) {
        return new ListeningSortedSet<E>(set, listener);
    }
 }

 public ListeningSortedSet(SortedSet<E> set, CollectionListener<? super E> listener){
     super(set);
     this.listener = listener;
 }

 @Override
 protected void afterAdd(E value, boolean isAdded, Object container) {
     listener.afterAdd(this, value, isAdded, container);
 }

 @Override
 protected void afterRemove(Object value, boolean isRemoved, Object container) {
     listener.afterRemove(this, value, isRemoved, container);
 }

 @Override
 protected void finishClear(Object container) {
     listener.afterClear(this, container);
 }




 @Override
 protected Object prepareClear() {
     // beforeClear takes no element, so the listener receives only this set and must read any
     // contents it needs before the clear happens.
     return listener.beforeClear(this);
 }

 @Override
 protected Object prepareAdd(E value) {
     return  listener.beforeAdd(this, value);
 }

 @Override
 protected Object prepareRemove(Object container) {
     return listener.beforeRemove(this, container);
 }


}
