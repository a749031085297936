/*
 * ElementHolder that also carries a settable text string.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

public interface TextElement extends ElementHolder {
	
	String getText();

	void setText(String value);
}
