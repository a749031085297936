package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import com.velmetia.codelayout.layoutstore.impl.LayoutStoreFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * 
 *          The <b>Factory</b> for the model.
 *          It provides a create method for each non-abstract class of the model.
 */
public interface LayoutStoreFactory extends EFactory
{
  /**
   * The singleton instance of the factory.
   */
  LayoutStoreFactory eINSTANCE = LayoutStoreFactoryImpl.getInstance();

  /**
   * Returns a new object of class '<em>Page</em>'.
   * @return a new object of class '<em>Page</em>'.
   */
  LayoutStore createPage();

  /**
   * Returns a new object of class '<em>Section</em>'.
   * @return a new object of class '<em>Section</em>'.
   */
  SourceFile createSection();

  /**
   * Returns a new object of class '<em>Frame</em>'.
   * @return a new object of class '<em>Frame</em>'.
   */
  NodeRef createFrame();

  /**
   * Returns a new object of class '<em>Block</em>'.
   * @return a new object of class '<em>Block</em>'.
   */
  ListLayout createBlock();

  /**
   * Returns a new object of class '<em>Text</em>'.
   * @return a new object of class '<em>Text</em>'.
   */
  ReferenceElement createText();

  /**
   * Returns a new object of class '<em>Image</em>'.
   * @return a new object of class '<em>Image</em>'.
   */
  SerializedRefElement createImage();

  /**
   * Returns a new object of class '<em>Table</em>'.
   * @return a new object of class '<em>Table</em>'.
   */
  SourceRefElement createTable();

  /**
   * Returns a new object of class '<em>Row</em>'.
   * @return a new object of class '<em>Row</em>'.
   */
  PartIdentifiable createRow();

  /**
   * Returns a new object of class '<em>Cell</em>'.
   * @return a new object of class '<em>Cell</em>'.
   */
  CodeBlockElement createCell();

  /**
   * Returns a new object of class '<em>Style</em>'.
   * @return a new object of class '<em>Style</em>'.
   */
  RangeElement createStyle();

  /**
   * Returns a new object of class '<em>Layout</em>'.
   * @return a new object of class '<em>Layout</em>'.
   */
  TextBearing createLayout();

  /**
   * Returns a new object of class '<em>Group</em>'.
   * @return a new object of class '<em>Group</em>'.
   */
  LayoutSequence createGroup();

  /**
   * Returns a new object of class '<em>Region</em>'.
   * @return a new object of class '<em>Region</em>'.
   */
  ElementContainer createRegion();

  /**
   * Returns the package supported by this factory.
   * @return the package supported by this factory.
   */
  LayoutStorePackage getLayoutStorePackage();

} //LayoutStoreFactory
