/*
 * A namespace with a name, set through setName4.
 */
package com.velmetia.diagrams;

public interface NamedNamespace extends Namespace2
{
	String getName();
	void setName4(String value);
}
