package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Range Element</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link RangeElement#getStart <em>Start</em>}</li>
 *     <li>{@link RangeElement#getEnd <em>End</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getStyle()
 */
public interface RangeElement extends EObject
{
  /**
   * Returns the value of the '<em><b>Start</b></em>' attribute.
   * @return the value of the '<em>Start</em>' attribute.
   * @see #setStart(int)
   * @see LayoutStorePackage#getStyle_Start()
   */
  int getStart();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement#getStart <em>Start</em>}' attribute.
   * @param value the new value of the '<em>Start</em>' attribute.
   * @see #getStart()
   */
  void setStart(int value);

  /**
   * Returns the value of the '<em><b>End</b></em>' attribute.
   * @return the value of the '<em>End</em>' attribute.
   * @see #setEnd(int)
   * @see LayoutStorePackage#getStyle_End()
   */
  int getEnd();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement#getEnd <em>End</em>}' attribute.
   * @param value the new value of the '<em>End</em>' attribute.
   * @see #getEnd()
   */
  void setEnd(int value);

} // RangeElement
