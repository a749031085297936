/*
 * Association end of the class diagram, linking back to an AssociationEndPair and to an owning
 * Association2. ClassifierChangeAdapter reports changes to associationRef, ownedEnd and
 * associationOwner, but not to aggregation, which is a plain String.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface AssociationEnd extends com.velmetia.diagrams.AssociationEnd
{
  public abstract AssociationEndPair getAssociationRef();
  
  public abstract void setAssociationRef(AssociationEndPair associationEndPair);
  
  public abstract AssociationEndPair getOwnedEnd();
  
  public abstract void setOwnedEnd(AssociationEndPair associationEndPair);
  
  public abstract String getAggregation();
  
  public abstract void setAggregation(String aggregation);
  
  public abstract Association2 getAssociationOwner();
  
  public abstract void setAssociationOwner(Association2 association2);
}
