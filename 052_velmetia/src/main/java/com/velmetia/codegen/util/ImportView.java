/*
 * Reads and writes the four features of one Import object, getting each field handler from the
 * handler that created it.
 */
package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class ImportView {
  private final ImportHandler handler;

  private final EObject element;

  /**
   * Package-private, so views come from ImportHandler.createImport or wrapImport.
   */
  ImportView(EObject element, ImportHandler handler) {
    this.element = element;
    this.handler = handler;
  }

  public String getStaticText() {
    return (String) handler.getStaticTextField().read(element);
  }

  public void setStaticText(String importedText) {
    handler.getStaticTextField().alter(element, null, null, importedText);
  }

  public boolean isStaticImport() {
    // The value read is unboxed, so the field must hold a non-null Boolean.
    return (Boolean) handler.getStaticImportField().read(element);
  }

  public void setStaticImport(boolean isStaticImport) {
    handler.getStaticImportField().alter(element, null, null, isStaticImport);
  }

  public NamedElement getImportedElement() {
    return (NamedElement) handler.getImportedElementField().read(element);
  }

  public void setImportedElement(NamedElement importedElement) {
    handler.getImportedElementField().alter(element, null, null, importedElement);
  }

  public NamedElement getImportedFeature() {
    return (NamedElement) handler.getImportedFeatureField().read(element);
  }

  public void setImportedFeature(NamedElement importedFeature) {
    handler.getImportedFeatureField().alter(element, null, null, importedFeature);
  }

  /**
   * Example: for a feature named foo owned by named element Bar, the imported element becomes Bar
   * and the static text becomes foo, while the imported feature stays foo. Nothing changes when no
   * feature is set or its container is not a NamedElement.
   */
  public void importContainer() {
    NamedElement importedElement = getImportedFeature();
    if (importedElement != null) {
      EObject container = importedElement.eContainer();
      if (container instanceof NamedElement) {
        setImportedElement((NamedElement) container);
        setStaticText(importedElement.getName());
      }
    }
  }

  public EObject getEObject() {
    return element;
  }

}
