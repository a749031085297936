package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.registry.ModelRegistry;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.Classifier;

/**
 * Access to the member fragment tuple defined by the UMLLabProfile.
 * 
 * The member fragment tuple contains two parts: an element and a part id.
 */
public class MemberFragmentHandler {
  private final FeatureAccessModule featureAccess = ModelRegistry.getInstance()
      .getFeatureAccessModule();

  private ClassHandler tupleClassHandler;
  
  private MethodHandler listMethodHandler;

  private FieldHandler elementField;

  private FieldHandler partIdField;

  private static final String ELEMENT_FEATURE = "element";
  
  private static final String PART_ID_FEATURE = "partId";
  
  private static final String GET_LIST_METHOD = "getListOfMemberFragmentTuple";
  
  public static final int UNSET_PART_ID = -42;

  /**
   * Class and field handlers are resolved once per instance and cached. A failed lookup throws
   * RuntimeException and is retried on the next call.
   */
  public ClassHandler getClassHandler() {
    if (tupleClassHandler == null) {
      try {
        tupleClassHandler = featureAccess
            .getClassHandler("UMLLabProfile::MemberFragmentTuple");
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return tupleClassHandler;
  }

  public FieldHandler getElementField() {
    if (elementField == null) {
      try {
        elementField = getClassHandler().getField(ELEMENT_FEATURE);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return elementField;
  }

  public FieldHandler getPartIdField() {
    if (partIdField == null) {
      try {
        partIdField = getClassHandler().getField(PART_ID_FEATURE);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return partIdField;
  }

  public MemberFragmentView createTuple(EObject element, int partId) {
    try {
      // The element is set before partId. Any failure, including one in a setter, is rethrown with
      // a message and the original as its cause.
      EObject eobject = (EObject) getClassHandler().newInstance();
      MemberFragmentView tuple = new MemberFragmentView(eobject, this);
      tuple.setElement(element);
      tuple.setPartId(partId);
      return tuple;
    } catch (Exception e) {
      throw new RuntimeException("Problems creating MemberFragmentTuple", e);
    }
  }

  public MemberFragmentView wrapTuple(Object o) {
    // Only dynamic EObjects whose EClass maps to the tuple class handler are wrapped. Anything
    // else, including null, gives null.
    if (o instanceof DynamicEObjectImpl) {
      DynamicEObjectImpl eobject = (DynamicEObjectImpl) o;
      try {
        if (!getClassHandler().equals(featureAccess.getClassHandlerForType(eobject.eClass()))) {
          return null;
        }
        return new MemberFragmentView(eobject, this);
      } catch (Exception e) {
        throw new RuntimeException("Classloader problems?!", e);
      }
    }
    return null;
  }
  
  /**
   * Searches the given collection of objects for a member fragment tuple (referred to
   * by MemberFragmentView in this API) that matches the given object. An object
   * will only be considered a match if both the element and the partId are equivalent.
   * 
   * @return True if the given object is a member fragment tuple, and 
   * an equivalent tuple exists inside the collection of objects.
   */
  public boolean containsTuple(Collection<?> list, Object obj) {
    MemberFragmentView tuple = wrapTuple(obj);
    if (tuple != null) {
      EObject element = tuple.getElement();
      // A tuple without an element never matches, not even another tuple without one.
      if (element == null) {
        return false;
      }
      int partId = tuple.getPartId();
      // Entries that are not tuples are skipped, and an empty collection gives false.
      for (Object member : list) {
        MemberFragmentView memberTuple = wrapTuple(member);
        if (memberTuple != null) {
          EObject memberElement = memberTuple.getElement();
          int memberPartId = memberTuple.getPartId();
          // Elements are compared with equals and partIds by value. The first match ends the
          // search.
          if (element.equals(memberElement) && partId == memberPartId) {
            return true;
          }
        }
      }
    }

    return false;
  }
  
  public MethodHandler getListMethodHandler() {
    if (listMethodHandler == null) {
      try {
        String utilityName = Utility.class.getName();
        String classifierName = Classifier.class.getName();
        String stringName = String.class.getName();
        // Finds Utility.getListOfMemberFragmentTuple by name and by the parameter type names
        // (Classifier, String). A rename or a signature change shows up here as RuntimeException.
        listMethodHandler = featureAccess.getClassHandler(utilityName).getMethod(GET_LIST_METHOD, new String[] { classifierName, stringName });
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
    return listMethodHandler;
  }
}
