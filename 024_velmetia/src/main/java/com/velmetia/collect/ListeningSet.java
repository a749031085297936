package com.velmetia.collect;

import java.util.Set;

/**
 * Set which forwards each of its mutation hooks to a listener.
 */
public class ListeningSet<E> extends AbstractSet2<E> {
 /**
  * Gets every hook with this set as the source. It is not null-checked, so a null listener fails
  * on the first mutation.
  */
 private final CollectionListener< ? super E> listener;


 public static final class ListeningSetFactory<E> implements ObserverFactory<E, Set<E>> {
     @Override
     public ListeningSet<E> create(Set<E> set, CollectionListener<? super E> listener) {
         return new ListeningSet<E>(set, listener);
     }
 }

 public ListeningSet(Set<E> set, CollectionListener<? super E> listener){
     super(set);
     this.listener = listener;
 }

 @Override
 protected void onAdd(Object value, boolean isAdded, Object container) {
     // value stays typed as Object and is not cast before it reaches the listener.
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
     // The container comes entirely from the listener. This set adds nothing to it.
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
