package com.velmetia.uml.diagrams.classifier;

/**
 * Namespace diagram owning one Parameter2 and one Property2.
 */
public abstract interface Type2 extends com.velmetia.diagrams.Diagram, Namespace2
{
  public abstract Parameter2 getOwnedProperty();
  
  public abstract void setOwnedProperty(Parameter2 parameter2);
  
  public abstract Property2 getOwnedOperation();
  
  public abstract void setOwnedOperation(Property2 property2);
}
