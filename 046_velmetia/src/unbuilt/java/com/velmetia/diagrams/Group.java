/*
 * An element holding a list of group items.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public abstract interface Group extends Element2
{
	EList<GroupItem> getItems();
}
