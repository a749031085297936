package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

/**
 * 
 *          A representation of the model object '<em><b>Block</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link ListLayout#getItems <em>Regions</em>}</li>
 *     <li>{@link ListLayout#isEnabled <em>Enabled</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getBlock()
 */
public interface ListLayout extends LayoutStoreElement
{
  /**
   * Returns the value of the '<em><b>Regions</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode}.
   * @return the value of the '<em>Regions</em>' reference list.
   * @see LayoutStorePackage#getBlock_Regions()
   */
  EList<CodeNode> getItems();

  /**
   * Returns the value of the '<em><b>Enabled</b></em>' attribute.
   * @return the value of the '<em>Enabled</em>' attribute.
   * @see #setEnabled(boolean)
   * @see LayoutStorePackage#getBlock_Enabled()
   */
  boolean isEnabled();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout#isEnabled <em>Enabled</em>}' attribute.
   * @param value the new value of the '<em>Enabled</em>' attribute.
   * @see #isEnabled()
   */
  void setEnabled(boolean value);

} // Block
