package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 *          A representation of the model object '<em><b>Page</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link LayoutStore#getRoot <em>Root</em>}</li>
 *     <li>{@link LayoutStore#getFiles <em>Files</em>}</li>
 *     <li>{@link LayoutStore#getTimestamp <em>Timestamp</em>}</li>
 *     <li>{@link LayoutStore#getEntries <em>Entries</em>}</li>
 *     <li>{@link LayoutStore#getCount <em>Count</em>}</li>
 *     <li>{@link LayoutStore#getModified <em>Modified</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getPage()
 */
public interface LayoutStore extends EObject
{
  /**
   * Returns the value of the '<em><b>Root</b></em>' reference.
   * @return the value of the '<em>Root</em>' reference.
   * @see #setRoot(CodeLayout)
   * @see LayoutStorePackage#getPage_Root()
   */
  CodeLayout getRoot();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore#getRoot <em>Root</em>}' reference.
   * @param value the new value of the '<em>Root</em>' reference.
   * @see #getRoot()
   */
  void setRoot(CodeLayout value);

  /**
   * Returns the value of the '<em><b>Files</b></em>' reference list.
   * The list contents are of type {@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile}.
   * @return the value of the '<em>Files</em>' reference list.
   * @see LayoutStorePackage#getPage_Files()
   */
  EList<SourceFile> getFiles();

  /**
   * Returns the value of the '<em><b>Timestamp</b></em>' attribute.
   * @return the value of the '<em>Timestamp</em>' attribute.
   * @see #setTimestamp(long)
   * @see LayoutStorePackage#getPage_Timestamp()
   */
  long getTimestamp();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore#getTimestamp <em>Timestamp</em>}' attribute.
   * @param value the new value of the '<em>Timestamp</em>' attribute.
   * @see #getTimestamp()
   */
  void setTimestamp(long value);

  /**
   * Returns the value of the '<em><b>Entries</b></em>' reference list.
   * The list contents are of type {@link org.eclipse.emf.ecore.EObject}.
   * @return the value of the '<em>Entries</em>' reference list.
   * @see LayoutStorePackage#getPage_Entries()
   */
  EList<EObject> getEntries();

  /**
   * Returns the value of the '<em><b>Count</b></em>' attribute.
   * @return the value of the '<em>Count</em>' attribute.
   * @see #setCount(int)
   * @see LayoutStorePackage#getPage_Count()
   */
  int getCount();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore#getCount <em>Count</em>}' attribute.
   * @param value the new value of the '<em>Count</em>' attribute.
   * @see #getCount()
   */
  void setCount(int value);

  /**
   * Returns the value of the '<em><b>Modified</b></em>' attribute.
   * @return the value of the '<em>Modified</em>' attribute.
   * @see #setModified(long)
   * @see LayoutStorePackage#getPage_Modified()
   */
  long getModified();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore#getModified <em>Modified</em>}' attribute.
   * @param value the new value of the '<em>Modified</em>' attribute.
   * @see #getModified()
   */
  void setModified(long value);

} // LayoutStore
