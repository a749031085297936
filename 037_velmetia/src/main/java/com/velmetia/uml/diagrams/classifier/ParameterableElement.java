/*
 * Diagram object with a default Classifier2 and a list of Constraint parameters.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface ParameterableElement extends com.velmetia.diagrams.DiagramObject
{
  public abstract Classifier2 getDefaultElement();
  
  public abstract void setDefaultElement(Classifier2 classifier);
  
  public abstract EList<Constraint> getParameters();
}
