/*
 * Decorates a set so that each before and after hook of its base set type reaches a
 * CollectionListener, with this decorator as the first argument. The before hooks return the
 * listener's Object unchanged, and the after hooks pass their container Object through, so only
 * the listener decides what that state holds.
 */
package com.velmetia.collect;

import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;

import java.util.Set;

/**
 * Set which forwards each of its mutation hooks to a listener.
 */
public class ListeningSet<E> extends AbstractSet2<E> {
 private final CollectionListener< ? super E> listener;


 /**
  * Stateless factory. Each filter call wraps the given set in a new ListeningSet bound to the
  * given listener.
  */
 public static final class ListeningSetFactory<E> implements CollectionFilter<E, Set<E>> {
     @Override
     public ListeningSet<E> filter(Set<E> set, CollectionListener<? super E> listener) {
         return new ListeningSet<E>(set, listener);
     }
 }

 public ListeningSet(Set<E> set, CollectionListener<? super E> listener){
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
