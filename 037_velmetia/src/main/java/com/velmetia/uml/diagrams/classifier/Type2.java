/*
 * Named container and namespace with single references to a Parameter2 and a Property2, both of
 * which in turn refer to a Type2 through getType.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Type2 extends com.velmetia.diagrams.NamedContainer, Namespace2
{
  public abstract Parameter2 getOwnedProperty();
  
  public abstract void setNamespace(Parameter2 parameter2);
  
  public abstract Property2 getOwnedOperation();
  
  public abstract void setOwningClassifier(Property2 property2);
}
