package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Layout Store Element</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link LayoutStoreElement#getNode <em>Node</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getLayoutStoreElement()
 */
public interface LayoutStoreElement extends EObject
{
  /**
   * Returns the value of the '<em><b>Node</b></em>' reference.
   * @return the value of the '<em>Node</em>' reference.
   * @see #setNode(CodeLayout)
   * @see LayoutStorePackage#getLayoutStoreElement_Node()
   */
  CodeLayout getNode();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement#getNode <em>Node</em>}' reference.
   * @param value the new value of the '<em>Node</em>' reference.
   * @see #getNode()
   */
  void setNode(CodeLayout value);

} // LayoutStoreElement
