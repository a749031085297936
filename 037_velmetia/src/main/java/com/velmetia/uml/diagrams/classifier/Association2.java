/*
 * Association element of the class diagram, holding one member end and a list of Property2
 * qualifiers.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface Association2 extends com.velmetia.diagrams.ClassDiagram, Namespace2
{
  public abstract AssociationEnd getMemberEnd();
  
  public abstract void setMemberEnd(AssociationEnd associationEnd);
  
  public abstract EList<Property2> getQualifiers();
}
