package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Reference Element</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link ReferenceElement#getTarget <em>Target</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getText()
 */
public interface ReferenceElement extends CodeNode
{
  /**
   * Returns the value of the '<em><b>Target</b></em>' reference.
   * @return the value of the '<em>Target</em>' reference.
   * @see #setTarget(EObject)
   * @see LayoutStorePackage#getText_Target()
   */
  EObject getTarget();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement#getTarget <em>Target</em>}' reference.
   * @param value the new value of the '<em>Target</em>' reference.
   * @see #getTarget()
   */
  void setTarget(EObject value);

} // ReferenceElement
