/*
 * Lets an object give its own label text, which UmlLabelProvider uses in place of a derived edit
 * part name.
 */
package com.velmetia.properties;

public interface LabelSource {
	
	String getLabelText();
	
}
