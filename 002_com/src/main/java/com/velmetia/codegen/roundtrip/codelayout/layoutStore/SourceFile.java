package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Section</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link SourceFile#getEntries <em>Entries</em>}</li>
 *     <li>{@link SourceFile#getTarget <em>Target</em>}</li>
 *     <li>{@link SourceFile#getFileName <em>File Name</em>}</li>
 *     <li>{@link SourceFile#getLineEnding <em>Line Ending</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getSection()
 */
public interface SourceFile extends LayoutStoreElement
{
  /**
   * Returns the value of the '<em><b>Entries</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef}.
   * @return the value of the '<em>Entries</em>' reference list.
   * @see LayoutStorePackage#getSection_Entries()
   */
  EList<NodeRef> getEntries();

  /**
   * Returns the value of the '<em><b>Target</b></em>' reference.
   * @return the value of the '<em>Target</em>' reference.
   * @see #setTarget(EObject)
   * @see LayoutStorePackage#getSection_Target()
   */
  EObject getTarget();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile#getTarget <em>Target</em>}' reference.
   * @param value the new value of the '<em>Target</em>' reference.
   * @see #getTarget()
   */
  void setTarget(EObject value);

  /**
   * Returns the value of the '<em><b>File Name</b></em>' attribute.
   * @return the value of the '<em>File Name</em>' attribute.
   * @see #setFileName(String)
   * @see LayoutStorePackage#getSection_FileName()
   */
  String getFileName();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile#getFileName <em>File Name</em>}' attribute.
   * @param value the new value of the '<em>File Name</em>' attribute.
   * @see #getFileName()
   */
  void setFileName(String value);

  /**
   * Returns the value of the '<em><b>Line Ending</b></em>' attribute.
   * The literals are from the enumeration {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator}.
   * @return the value of the '<em>Line Ending</em>' attribute.
   * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator
   * @see #setLineEnding(LineSeparator)
   * @see LayoutStorePackage#getSection_LineEnding()
   */
  LineSeparator getLineEnding();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile#getLineEnding <em>Line Ending</em>}' attribute.
   * @param value the new value of the '<em>Line Ending</em>' attribute.
   * @see com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator
   * @see #getLineEnding()
   */
  void setLineEnding(LineSeparator value);

} // Section
