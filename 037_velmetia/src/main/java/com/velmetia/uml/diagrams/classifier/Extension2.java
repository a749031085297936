/*
 * Classifier2 kind holding a list of Generalization2 elements as its extensions.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Extension2 extends Classifier2
{
  public abstract EList<Generalization2> getExtensions();
}
