package com.velmetia.uml.diagrams.classifier;

/**
 * Edge end that refers to two AssociationEndPairs and an owning Association2. Its aggregation kind
 * is free text.
 */
public abstract interface AssociationEnd extends com.velmetia.diagrams.EdgeEndElement
{
  public abstract AssociationEndPair getAssociationRef();
  
  public abstract void setAssociationRef(AssociationEndPair associationEndPair);
  
  public abstract AssociationEndPair getOwnedEnd();
  
  public abstract void setOwnedEnd(AssociationEndPair associationEndPair);
  
  public abstract String getAggregationKind();
  
  public abstract void setAggregationKind(String aggregationKind);
  
  public abstract Association2 getAssociationOwner();
  
  public abstract void setAssociationOwner(Association2 association2);
}
