/*
 * Reads and writes the Import type of the profile through the feature access module taken from the
 * model registry when this handler is built. The class handler and four field handlers are each
 * looked up on first use and cached in this instance, with no locking. createImport builds a new
 * Import object and fills it through ImportView, whose accessors call back into these getters, so
 * each field is resolved at most once per handler.
 */
package com.velmetia.codegen.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.registry.ModelRegistry;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class ImportHandler {
  /**
   * Fetched once when the handler is constructed, so the registry must already supply a feature
   * access module at that point.
   */
  private final FeatureAccessModule featureAccess = ModelRegistry.getInstance()
      .getFeatureAccessModule();

  private ClassHandler importClassHandler;

  private FieldHandler staticTextField;
  private FieldHandler staticImportField;
  private FieldHandler importedElementField;
  private FieldHandler importedFeatureField;

  private static final String STATIC_TEXT = "staticText";
  private static final String STATIC_IMPORT = "staticImport";
  private static final String IMPORTED_ELEMENT = "importedElement";
  private static final String IMPORTED_FEATURE = "importedFeature";

  /**
   * A missing profile class is rethrown unchecked, and a later call tries the lookup again because
   * the cache stays null.
   */
  public ClassHandler getImportClassHandler() {
    if (importClassHandler == null) {
      try {
        importClassHandler = featureAccess.getClassHandler("UMLLabProfile::Import");
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return importClassHandler;
  }

  /**
   * The first call of any field getter also resolves the class handler; an unknown feature name is
   * rethrown unchecked.
   */
  public FieldHandler getStaticTextField() {
    if (staticTextField == null) {
      try {
        staticTextField = getImportClassHandler().getField(STATIC_TEXT);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return staticTextField;
  }

  public FieldHandler getStaticImportField() {
    if (staticImportField == null) {
      try {
        staticImportField = getImportClassHandler().getField(STATIC_IMPORT);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return staticImportField;
  }

  public FieldHandler getImportedElementField() {
    if (importedElementField == null) {
      try {
        importedElementField = getImportClassHandler().getField(IMPORTED_ELEMENT);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return importedElementField;
  }

  public FieldHandler getImportedFeatureField() {
    if (importedFeatureField == null) {
      try {
        importedFeatureField = getImportClassHandler().getField(IMPORTED_FEATURE);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }
    }
    return importedFeatureField;
  }

  /**
   * parentElement is stored as the imported element and element as the imported feature. The new
   * object is wrapped before the four fields are set, and any failure in creation or setting is
   * wrapped in a RuntimeException.
   */
  public ImportView createImport(NamedElement parentElement, NamedElement element, String text,
      boolean isStatic) {
    try {
      ImportView newImport = wrapImport((EObject) getImportClassHandler().newInstance());
      newImport.setImportedElement(parentElement);
      newImport.setImportedFeature(element);
      newImport.setStaticText(text);
      newImport.setStaticImport(isStatic);
      return newImport;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The object is wrapped without checking that it is of the Import type.
   */
  public ImportView wrapImport(EObject element) {
    return new ImportView(element, this);
  }
}
