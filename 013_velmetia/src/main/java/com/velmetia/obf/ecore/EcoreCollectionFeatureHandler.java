/*
 * Gives list-style access to a multi-valued structural feature of an EObject. Each operation casts
 * the target to EObject, reads the feature's value with eGet and treats it as an EList. It then
 * adds, removes, counts, iterates or reorders on that live list.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class EcoreCollectionFeatureHandler extends EcoreFieldHandler
    implements CollectionFieldHandler {
  
  
  public EcoreCollectionFeatureHandler(EClassHandler classHandler, EStructuralFeature eFeature) {
    super(classHandler, eFeature);
  }

  public void add(Object target, Object val) throws UnsupportedOperationException {
    EList collection = getEList(target);
    collection.add(val);
  }

  public boolean contains(Object target, Object val) {
    return getEList(target).contains(val);
  }

  public EList getEList(Object target) throws UnsupportedOperationException {
    // A target that is not an EObject, or a feature whose value is not an EList, fails with a
    // ClassCastException.
    EObject eObject = (EObject)target;
    return (EList)eObject.eGet(eFeature);
  }

  @SuppressWarnings("unchecked")
  public Iterator iterator(Object target) {
    return getEList(target).iterator();
  }

  public void remove(Object target, Object val) throws UnsupportedOperationException {
    EList eList = getEList(target);
    eList.remove(val);
  }
  
  public int size(Object baseObject) {
    return getEList(baseObject).size();
  }

  @SuppressWarnings("unchecked")
  public void alter(Object baseObject, Object key, Object oldValue, Object newValue)
      throws UnsupportedOperationException, InvocationException {
    EList list = getEList(baseObject);
    // The old value is removed before the new one is placed, so the positions used below count the
    // list without it.
    if (oldValue != null)
      list.remove(oldValue);

    if (newValue != null) {
      // With an Integer key, a value already present at another index is moved to the key's index
      // if that index is below the size; for example, [a, b, c] with key 0 and new value c gives
      // [c, a, b]. In any other case, including a value not yet present, the value is appended and
      // the key is not used.
      if (key instanceof Integer) {
        int newIndex = (int)(Integer)key;
        int oldIndex = list.indexOf(newValue);

        // needs to be moved?
        if (list.contains(newValue) && oldIndex >= 0 && oldIndex != newIndex && newIndex < list.size()) {
          // move
          list.move(newIndex, oldIndex);
        } else {
          // nothing special, just add
          list.add(newValue);
        }
      } else {
        // nothing special, just add
        list.add(newValue);
      }
    }
  }
  
  public Collection getCollection(Object targetObj) throws UnsupportedOperationException {
    return getEList(targetObj);
  }

}
