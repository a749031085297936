package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Frame</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link NodeRef#getTarget <em>Target</em>}</li>
 *     <li>{@link NodeRef#getSections <em>Sections</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getFrame()
 */
public interface NodeRef extends EObject
{
  /**
   * Returns the value of the '<em><b>Target</b></em>' reference.
   * @return the value of the '<em>Target</em>' reference.
   * @see #setTarget(EObject)
   * @see LayoutStorePackage#getFrame_Target()
   */
  EObject getTarget();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef#getTarget <em>Target</em>}' reference.
   * @param value the new value of the '<em>Target</em>' reference.
   * @see #getTarget()
   */
  void setTarget(EObject value);

  /**
   * Returns the value of the '<em><b>Sections</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout}.
   * @return the value of the '<em>Sections</em>' reference list.
   * @see LayoutStorePackage#getFrame_Sections()
   */
  EList<ListLayout> getSections();

} // Frame
