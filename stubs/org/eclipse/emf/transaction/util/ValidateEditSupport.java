/*
 * Stand-in for a type of EMF Transaction 1.2+ (org.eclipse.emf.transaction), which the served
 * 1.1 jar lacks: the validate-edit support of a change recorder. The 1.1 recorder has none.
 */
package org.eclipse.emf.transaction.util;

public interface ValidateEditSupport {
}
