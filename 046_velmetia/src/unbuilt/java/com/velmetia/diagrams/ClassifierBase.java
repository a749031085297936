/*
 * Combines the member, label, compartment and group roles, and exposes lists of connectors and
 * outgoing connectors.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public interface ClassifierBase extends MemberContainer, LabelHolder, Compartments, Group
{
	EList<Connector> getConnectors();
	EList<Connector> getOutgoing();
}
