/*
 * Stand-in for the Xtend/Xpand shared UI resource type (org.eclipse.xtend.shared.ui, not served):
 * a parsed Xtend or Xpand resource of a workspace project, as a resource contributor hands it to
 * the Xtend/Xpand UI.
 */
package org.eclipse.xtend.shared.ui.core;

public interface IXtendXpandResource {
}
