/*
 * Pairs a source Classifier2 and a target Classifier2 with the AssociationEnd at each side.
 * ClassifierChangeAdapter reports these four features for this type, as feature IDs 25 to 28.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface AssociationEndPair extends com.velmetia.diagrams.OperationNode
{
  public abstract Classifier2 getSource();
  
  public abstract void setSource(Classifier2 classifier);
  
  public abstract Classifier2 getTarget();
  
  public abstract void setTarget(Classifier2 classifier);
  
  public abstract AssociationEnd getSourceEnd();
  
  public abstract void setSourceEnd(AssociationEnd associationEnd);
  
  public abstract AssociationEnd getTargetEnd();
  
  public abstract void setTargetEnd(AssociationEnd associationEnd);
}
