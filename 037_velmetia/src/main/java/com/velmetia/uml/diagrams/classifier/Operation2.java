/*
 * Operation shown in the diagram, with its owning Classifier2, name, parameters, raised
 * exceptions, return type and flags. Abstract and static are computed from the underlying UML2
 * model element, not stored.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.DiagramElement;

import org.eclipse.emf.common.util.EList;

public abstract interface Operation2 extends DiagramElement, com.velmetia.diagrams.RangeElement
{
  public abstract boolean isQuery();
  
  public abstract void setQuery(boolean value);
  
  public abstract Classifier2 getClass_();
  
  public abstract void setClass_(Classifier2 value);
  
  public abstract String getName();
  
  public abstract void setName(String value);
  
  public abstract EList<Parameter2> getRaisedExceptions();
  
  public abstract boolean isOrdered();
  
  public abstract void setOrdered(boolean value);
  
  public abstract EList<Parameter2> getParameters();
  
  public abstract Type2 getReturnType();

  /**
   * Abstract and static are read from the UML operation that this element shows, as the
   * diagram's filters do.
   */
  public default boolean isAbstract()
  {
    // The instanceof test must come first: a model element of another kind, or null, yields false
    // instead of a ClassCastException.
    return getModelElement() instanceof org.eclipse.uml2.uml.Operation
        && ((org.eclipse.uml2.uml.Operation) getModelElement()).isAbstract();
  }

  /**
   * Same pattern as isAbstract, reading Operation.isStatic from the model element.
   */
  public default boolean isStatic()
  {
    return getModelElement() instanceof org.eclipse.uml2.uml.Operation
        && ((org.eclipse.uml2.uml.Operation) getModelElement()).isStatic();
  }
}
