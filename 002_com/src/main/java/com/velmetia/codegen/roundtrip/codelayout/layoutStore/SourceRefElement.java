package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * 
 *          A representation of the model object '<em><b>Table</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *     <li>{@link SourceRefElement#getFileName <em>File Name</em>}</li>
 *     <li>{@link SourceRefElement#getClassName <em>Class Name</em>}</li>
 *     <li>{@link SourceRefElement#getName <em>Name</em>}</li>
 *     <li>{@link SourceRefElement#getStart <em>Start</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getTable()
 */
public interface SourceRefElement extends CodeLayout
{
  /**
   * Returns the value of the '<em><b>File Name</b></em>' attribute.
   * @return the value of the '<em>File Name</em>' attribute.
   * @see #setFileName(String)
   * @see LayoutStorePackage#getTable_FileName()
   */
  String getFileName();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement#getFileName <em>File Name</em>}' attribute.
   * @param value the new value of the '<em>File Name</em>' attribute.
   * @see #getFileName()
   */
  void setFileName(String value);

  /**
   * Returns the value of the '<em><b>Class Name</b></em>' attribute.
   * @return the value of the '<em>Class Name</em>' attribute.
   * @see #setClassName(String)
   * @see LayoutStorePackage#getTable_ClassName()
   */
  @Override
  String getClassName();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement#getClassName <em>Class Name</em>}' attribute.
   * @param value the new value of the '<em>Class Name</em>' attribute.
   * @see #getClassName()
   */
  void setClassName(String value);

  /**
   * Returns the value of the '<em><b>Name</b></em>' attribute.
   * @return the value of the '<em>Name</em>' attribute.
   * @see #setName(String)
   * @see LayoutStorePackage#getTable_Name()
   */
  @Override
  String getName();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement#getName <em>Name</em>}' attribute.
   * @param value the new value of the '<em>Name</em>' attribute.
   * @see #getName()
   */
  void setName(String value);

  /**
   * Returns the value of the '<em><b>Start</b></em>' attribute.
   * @return the value of the '<em>Start</em>' attribute.
   * @see #setStart(int)
   * @see LayoutStorePackage#getTable_Start()
   */
  @Override
  int getStart();

  /**
   * Sets the value of the '{@link com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement#getStart <em>Start</em>}' attribute.
   * @param value the new value of the '<em>Start</em>' attribute.
   * @see #getStart()
   */
  void setStart(int value);

} // Table
