package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * 
 *          A representation of the model object '<em><b>Image</b></em>'.
 *        
 *
 * <p>
 * The following features are supported:
 *   <ul>
 *   	<li>{@link SerializedRefElement#getLabel <em>Label</em>}</li>
 *   	<li>{@link SerializedRefElement#getClassName <em>Class Name</em>}</li>
 *   </ul>
 * </p>
 *
 * @see LayoutStorePackage#getImage()
 */
public interface SerializedRefElement extends CodeNode
{

	/**
	 * The label of this element.
	 * 
	 * @return The label of this element.
	 */
	String getLabel();

	/**
	 * Setter paired with getLabel, for the IMAGE__LABEL attribute.
	 */
	void setLabel(String aId);

	/**
	 * The class name which this element points to.
	 * 
	 * @return The class name which this element points to.
	 */
	String getClassName();

	/**
	 * Setter paired with getClassName, for the IMAGE__CLASS_NAME attribute.
	 */
	void setClassName(String aClassName);

} // Image
