/*
 * Cell linking a client Classifier2 to a supplier Classifier2, with a boolean substitutable flag;
 * Classifier2 lists these under getGeneralizations and getRedefinedClassifiers.
 */
package com.velmetia.uml.diagrams.classifier;

import com.velmetia.diagrams.Cell;

public abstract interface Dependency extends Cell
{
  public abstract boolean isSubstitutable();
  
  public abstract void setSubstitutable(boolean value);
  
  public abstract Classifier2 getSupplier();
  
  public abstract void setSupplier(Classifier2 classifier);
  
  public abstract Classifier2 getClient();
  
  public abstract void setClient(Classifier2 classifier);
}
