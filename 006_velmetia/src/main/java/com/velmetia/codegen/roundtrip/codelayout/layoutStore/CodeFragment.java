/*
 * Layout item pairing a settable code string with an EMF list of TextRange segments.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

public interface CodeFragment extends LayoutItem {
	
	EList<TextRange> getSegments();

	
	String getCode();
	

	void setCode(String value);
	
}
