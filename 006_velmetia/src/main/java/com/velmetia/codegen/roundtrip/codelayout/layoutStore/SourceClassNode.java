/*
 * SymbolNode that adds a file name and makes class name, name and start settable, which SymbolNode
 * itself exposes only as getters.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

public interface SourceClassNode extends SymbolNode {
	
	String getFileName();


	void setFileName(String value);


	@Override
	String getClassName();


	void setClassName(String value);


	@Override
	String getName();


	void setName(String value);

	
	@Override
	int getStart();


	void setStart(int value);
	
}
