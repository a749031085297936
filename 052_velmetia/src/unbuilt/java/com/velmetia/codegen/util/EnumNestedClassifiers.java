/*
 * Reads the nested classifiers of a UML enumeration from the nestedClassifier feature of the
 * EnumExtension profile type. The feature access module comes from the current platform context
 * when the object is built, and the class and field handlers are looked up on first use and
 * cached.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.handlers.CollectionFieldHandler;
import com.velmetia.obf.platform.PlatformContext;

import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Enumeration;

public class EnumNestedClassifiers {
  
  /**
   * Taken from the context current at construction, so later changes of context do not affect this
   * instance.
   */
  private final FeatureAccessModule featureAccess = PlatformContext.current()
      .getFeatureAccessModule();

  private ClassHandler enumExtensionHandler;

  private FieldHandler nestedClassifierField;

  private static final String nestedClassifierName = "nestedClassifier";
  
  /**
   * A missing profile class is rethrown unchecked and retried on the next call.
   */
  public ClassHandler getEnumExtensionHandler() {
    if (enumExtensionHandler == null) {
      try {
        enumExtensionHandler = featureAccess
            .getClassHandler("UMLLabProfile::EnumExtension");
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return enumExtensionHandler;
  }

  /**
   * Resolves the class handler first, so a missing class or feature both surface here as a
   * RuntimeException.
   */
  public FieldHandler getNestedClassifierField() {
    if (nestedClassifierField == null) {
      try {
        nestedClassifierField = getEnumExtensionHandler().getField(
            nestedClassifierName);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return nestedClassifierField;
  }

  /**
   * Outside reverse mode an enumeration without the EnumExtension stereotype gets an immutable
   * empty list; in reverse mode the field is read whether or not the stereotype is applied. The
   * field handler must be a CollectionFieldHandler for the cast to succeed.
   */
  @SuppressWarnings("unchecked")
  public List<Classifier> getNestedClassifiers(Enumeration enumX, boolean reverse) {
    if (!enumX.isStereotypeApplied(enumX
        .getApplicableStereotype("UMLLabProfile::EnumExtension")) && !reverse) {
      return Collections.emptyList();
    }
    return (List<Classifier>) ((CollectionFieldHandler) getNestedClassifierField())
        .getCollection(enumX);
  }
}
