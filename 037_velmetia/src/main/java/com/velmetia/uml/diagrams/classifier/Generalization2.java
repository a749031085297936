/*
 * Named cell that links to a general Classifier2 and to an Extension2, the type whose
 * getExtensions lists Generalization2 elements.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.Cell;

public abstract interface Generalization2 extends com.velmetia.diagrams.NamedNode, Cell
{
  public abstract Extension2 getExtension();
  
  public abstract void setExtension(Extension2 extension2);
  
  public abstract Classifier2 getGeneral();
  
  public abstract void setGeneral(Classifier2 classifier);
}
