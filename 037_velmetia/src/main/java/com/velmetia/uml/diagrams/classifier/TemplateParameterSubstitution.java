/*
 * Links a NamedContainer formal to a Constraint actual within one TemplateBinding2, the type whose
 * getParameterSubstitutions holds these substitutions.
 */
package com.velmetia.uml.diagrams.classifier;

public abstract interface TemplateParameterSubstitution extends com.velmetia.diagrams.DiagramObject
{
  public abstract com.velmetia.diagrams.NamedContainer getFormal();
  
  public abstract void setFormal(com.velmetia.diagrams.NamedContainer diagram);
  
  public abstract Constraint getActual();
  
  public abstract void setActual(Constraint constraint);
  
  public abstract TemplateBinding2 getBinding();
  
  public abstract void setBinding(TemplateBinding2 templateBinding2);
}
