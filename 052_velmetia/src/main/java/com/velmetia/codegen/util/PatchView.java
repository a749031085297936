package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class PatchView {
  private final PatchHandler handler;

  private final Element element;

  PatchView(Element element, PatchHandler handler) {
    this.element = element;
    this.handler = handler;
  }

  public String getText() {
    return (String) handler.getTextField().read(element);
  }

  public void setText(String text) {
    handler.getTextField().alter(element, null, null, text);
  }

  public boolean isFlag() {
    // Unboxes the read value, so a null flag throws NullPointerException.
    return (Boolean) handler.getFlagField().read(element);
  }

  public void setFlag(boolean flag) {
    handler.getFlagField().alter(element, null, null, flag);
  }

  public EObject getPatchApplication() {
    // Returns the stereotype application only when the patch stereotype is applied, otherwise
    // null.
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
