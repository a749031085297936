/*
 * Reads and writes the text and conflicting flag of a patch on a UML element through field
 * handlers from PatchStereotypeHelper, and can return the element's Patch stereotype application.
 */
package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class PatchView {
  private final PatchStereotypeHelper handler;

  private final Element element;

  PatchView(Element element, PatchStereotypeHelper handler) {
    this.element = element;
    this.handler = handler;
  }

  public String getText() {
    return (String) handler.getPatchTextField().read(element);
  }

  public void setText(String text) {
    handler.getPatchTextField().alter(element, null, null, text);
  }

  /**
   * The flag is the value of the conflicting field, unboxed from a Boolean.
   */
  public boolean isFlag() {
    return (Boolean) handler.getConflictingField().read(element);
  }

  public void setFlag(boolean flag) {
    handler.getConflictingField().alter(element, null, null, flag);
  }

  /**
   * Returns null when the Patch stereotype is not applied to the element.
   */
  public EObject getPatchApplication() {
    Stereotype patch = element.getAppliedStereotype("UMLLabProfile::Patch");
    if (patch != null) {
      return element.getStereotypeApplication(patch);
    }
    
    return null;
  }
  
  public Element getElement() {
    return element;
  }
}
