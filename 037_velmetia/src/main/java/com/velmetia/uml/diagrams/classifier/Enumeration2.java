/*
 * Classifier2 kind that owns an ordered list of EnumerationLiteral elements.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Enumeration2 extends Classifier2
{
  public abstract EList<EnumerationLiteral> getOwnedLiterals();
}
