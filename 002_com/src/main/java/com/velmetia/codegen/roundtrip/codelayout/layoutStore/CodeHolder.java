package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * 
 *          A representation of the model object '<em><b>Code Holder</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link CodeHolder#getItem <em>Item</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getCodeHolder()
 */
public interface CodeHolder extends CodeNode
{
  /**
   * Returns the value of the '<em><b>Item</b></em>' reference.
   * @return the value of the '<em>Item</em>' reference.
   * @see #setItem(CodeNode)
   * @see LayoutStorePackage#getCodeHolder_Item()
   */
  CodeNode getItem();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder#getItem <em>Item</em>}' reference.
   * @param value the new value of the '<em>Item</em>' reference.
   * @see #getItem()
   */
  void setItem(CodeNode value);

} // CodeHolder
