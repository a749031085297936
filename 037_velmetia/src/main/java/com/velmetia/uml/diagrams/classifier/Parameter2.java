/*
 * Operation parameter in the diagram with a name, Type2, default value, int direction and
 * QuoteStyle, linked to an Operation2 by two separate references.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.DiagramElement;

public abstract interface Parameter2 extends DiagramElement, com.velmetia.diagrams.RangeElement
{
  /**
   * Returns a QuoteStyle, the same enum setQuotes takes.
   */
  public abstract QuoteStyle getVisibility();
  
  public abstract void setQuotes(QuoteStyle value);
  
  public abstract String getDefaultValue();
  
  public abstract void setDefaultValue(String value);
  
  /**
   * Direction is a bare int; no enum for it is declared here.
   */
  public abstract int getDirection();
  
  public abstract void setDirection(int value);
  
  public abstract String getName();
  
  public abstract void setName(String value);
  
  public abstract Operation2 getOperation();
  
  public abstract void setOperation(Operation2 value);
  
  public abstract Operation2 getOwnerOperation();
  
  public abstract void setFunction(Operation2 value);
  
  public abstract Type2 getType();
  
  public abstract void setType(Type2 value);
}
