package com.velmetia.codegen.util;

import org.eclipse.emf.ecore.EObject;

/**
 * A wrapper around a MemberFragmentTuple EObject.
 * 
 * @see MemberFragmentHandler
 */
public class MemberFragmentView {

  private final EObject tupleElement;

  private final MemberFragmentHandler tupleHandler;

  /**
   * Holds only the tuple EObject. The element and partId are read and written through the
   * handler's fields.
   */
  MemberFragmentView(EObject element, MemberFragmentHandler handler) {
    this.tupleElement = element;
    this.tupleHandler = handler;
  }

  public EObject getElement() {
    return (EObject) tupleHandler.getElementField().read(tupleElement);
  }

  public void setElement(EObject element) {
    tupleHandler.getElementField().alter(tupleElement, null, null, element);
  }

  /**
   * Gets the integer value of the partId that represents a part of the
   * element.
   */
  public int getPartId() {
    // Unboxes the read value, so a null partId throws NullPointerException.
    return (Integer) tupleHandler.getPartIdField().read(tupleElement);
  }

  /**
   * Sets the integer value of the partId that represents a part of the
   * element.
   */
  public void setPartId(int partId) {
    tupleHandler.getPartIdField().alter(tupleElement, null, null, partId);
  }

  public EObject getTuple() {
    return tupleElement;
  }
}
