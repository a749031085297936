/*
 * Stand-in for a type of EMF Workspace 1.2+ (org.eclipse.emf.workspace), which the served 1.1 jar
 * lacks: the policy that decides which resources a change affects, for their undo contexts.
 */
package org.eclipse.emf.workspace;

public interface IResourceUndoContextPolicy {
}
