/*
 * Attribute-like property in the diagram, with a name, Type2, default value, QuoteStyle, flags for
 * derived, read-only, unique, static and composite, and links to an owning Classifier2 and an
 * Association2. ClassifierChangeAdapter reports one feature of this type, PROPERTY2__TYPE, and
 * reports it for Attribute too.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface Property2 extends com.velmetia.diagrams.RangeElement, com.velmetia.diagrams.DiagramContainer
{
  /**
   * Returns a QuoteStyle, the same enum setQuotes takes.
   */
  public abstract QuoteStyle getVisibility();
  
  public abstract void setQuotes(QuoteStyle value);
  
  public abstract String getDefaultValue();
  
  public abstract void setDefaultValue(String value);
  
  public abstract boolean isDerived();
  
  public abstract void setDerived(boolean value);
  
  public abstract boolean isReadOnly();
  
  public abstract void setFinalAttribute(boolean value);
  
  public abstract String getName();
  
  public abstract void setName(String value);
  
  public abstract Association2 getAssociation();
  
  /**
   * A property that ends an association drawn on the diagram is drawn as the association's end, not
   * as an attribute.
   */
  public default boolean isDisplayedAsAttribute() {
    return com.velmetia.obf.association.PropertyFilter.isUnconnectedAssociation(this);
  }
  
  public abstract void setOwningClass(Association2 value);
  
  /**
   * isUnique and isComposite have no setter declared in this interface.
   */
  public abstract boolean isUnique();
  
  public abstract void setStaticAttribute(boolean value);
  
  public abstract Type2 getType();
  
  public abstract void setType(Type2 value);
  
  public abstract Classifier2 getClass_();
  
  public abstract void setOwningFeature(Classifier2 value);
  
  public abstract boolean isStatic();
  
  public abstract boolean isComposite();
}
