package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * 
 *          A representation of the model object '<em><b>Row</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link PartIdentifiable#getOffset <em>Offset</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getRow()
 */
public interface PartIdentifiable extends ReferenceElement
{
  /**
   * Returns the value of the '<em><b>Offset</b></em>' attribute.
   * @return the value of the '<em>Offset</em>' attribute.
   * @see #setOffset(int)
   * @see LayoutStorePackage#getRow_Offset()
   */
  int getOffset();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable#getOffset <em>Offset</em>}' attribute.
   * @param value the new value of the '<em>Offset</em>' attribute.
   * @see #getOffset()
   */
  void setOffset(int value);

} // Row
