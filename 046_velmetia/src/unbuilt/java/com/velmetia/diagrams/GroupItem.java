/*
 * A classifier with a string key and a settable Group reference.
 */
package com.velmetia.diagrams;

public interface GroupItem extends ClassifierBase
{
	String getKey();
	void setKey(String value);
	Group getGroup();
	void setGroup(Group value);
}
