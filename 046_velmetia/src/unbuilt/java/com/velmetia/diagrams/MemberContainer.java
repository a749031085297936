/*
 * An element holding a list of Member entries.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public interface MemberContainer extends Element2
{
	EList<Member> getMembers();
}
