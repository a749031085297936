/*
 * A classifier with a name, set through setName3, and a settable MemberContainer.
 */
package com.velmetia.diagrams;

public interface Member extends ClassifierBase
{
	String getName();
	void setName3(String value);
	MemberContainer getContainer();
	void setContainer(MemberContainer value);
}
