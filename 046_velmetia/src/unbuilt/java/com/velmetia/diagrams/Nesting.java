/*
 * A classifier relating a Namespace2 to a nested Namespace2, both settable.
 */
package com.velmetia.diagrams;

public interface Nesting extends Classifier2
{
	Namespace2 getNamespace();
	void setNamespace(Namespace2 value);
	Namespace2 getNestedNamespace();
	void setNestedNamespace(Namespace2 value);
}
