package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

/**
 * 
 *          A representation of the model object '<em><b>Code Block Element</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link CodeBlockElement#getSegments <em>Segments</em>}</li>
 *     <li>{@link CodeBlockElement#getText <em>Text</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getCell()
 */
public interface CodeBlockElement extends CodeNode
{
  /**
   * Returns the value of the '<em><b>Segments</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement}.
   * @return the value of the '<em>Segments</em>' reference list.
   * @see LayoutStorePackage#getCell_Segments()
   */
  EList<RangeElement> getSegments();

  /**
   * Returns the value of the '<em><b>Text</b></em>' attribute.
   * @return the value of the '<em>Text</em>' attribute.
   * @see #setText(String)
   * @see LayoutStorePackage#getCell_Text()
   */
  String getText();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement#getText <em>Text</em>}' attribute.
   * @param value the new value of the '<em>Text</em>' attribute.
   * @see #getText()
   */
  void setText(String value);

} // CodeBlockElement
