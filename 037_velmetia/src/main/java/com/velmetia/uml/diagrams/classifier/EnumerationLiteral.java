/*
 * Named literal element with a reference to its Enumeration2 and a String name.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.DiagramElement;

public abstract interface EnumerationLiteral extends DiagramElement
{
  public abstract Enumeration2 getEnumeration();
  
  public abstract void setEnumeration(Enumeration2 enumeration);
  
  public abstract String getName();
  
  public abstract void setName(String value);
}
