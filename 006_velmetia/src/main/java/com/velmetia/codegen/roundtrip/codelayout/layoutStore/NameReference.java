package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * Reference to the qualified name of a class
 */
public interface NameReference extends LayoutItem {
	
	/**
	 * Qualified name and class name are independent attributes; neither is derived from the other
	 * here.
	 */
	String getQualifiedName();


	void setQualifiedName(String value);


	String getClassName();


	void setClassName(String value);

}
