/*
 * Constraint element holding constraining Type2 classifiers, one Type2 specification and a
 * ParameterableElement owner; Annotation and Comment extend it.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Constraint extends com.velmetia.diagrams.DiagramObject
{
  public abstract EList<Type2> getConstrainingClassifiers();
  
  public abstract Type2 getSpecification();
  
  public abstract void setSpecification(Type2 type2);
  
  public abstract ParameterableElement getOwner();
  
  public abstract void setOwner(ParameterableElement parameterableElement);
}
