package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Code Layout</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link CodeLayout#getChildren <em>Children</em>}</li>
 *     <li>{@link CodeLayout#getParent <em>Parent</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getCodeLayout()
 */
public interface CodeLayout extends EObject
{
  /**
   * Returns the value of the '<em><b>Children</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout}.
   * @return the value of the '<em>Children</em>' reference list.
   * @see LayoutStorePackage#getCodeLayout_Children()
   */
  EList<CodeLayout> getChildren();

  /**
   * Returns the value of the '<em><b>Parent</b></em>' reference.
   * @return the value of the '<em>Parent</em>' reference.
   * @see #setParent(CodeLayout)
   * @see LayoutStorePackage#getCodeLayout_Parent()
   */
  CodeLayout getParent();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout#getParent <em>Parent</em>}' reference.
   * @param value the new value of the '<em>Parent</em>' reference.
   * @see #getParent()
   */
  void setParent(CodeLayout value);

  /**
   * Returns the class name of this layout node.
   * @return the class name.
   */
  String getClassName();

  /**
   * Returns the name of this layout node.
   * @return the name.
   */
  String getName();

  /**
   * Returns the start position of this layout node.
   * @return the start position.
   */
  int getStart();

} // CodeLayout
