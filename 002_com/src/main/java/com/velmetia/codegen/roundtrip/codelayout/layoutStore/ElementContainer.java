package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Element Container</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link ElementContainer#getObjects <em>Objects</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getRegion()
 */
public interface ElementContainer extends EObject
{
  /**
   * Returns the value of the '<em><b>Objects</b></em>' reference list.
   * The list contents are of type {@link org.eclipse.emf.ecore.EObject}.
   * @return the value of the '<em>Objects</em>' reference list.
   * @see LayoutStorePackage#getRegion_Objects()
   */
  EList<EObject> getObjects();

} // ElementContainer
