package com.velmetia.uml.diagrams.classifier;

/**
 * Pairs a formal Diagram with an actual Constraint and refers back to its binding.
 */
public abstract interface TemplateParameterSubstitution extends com.velmetia.diagrams.ModelElement
{
  public abstract com.velmetia.diagrams.Diagram getFormal();
  
  public abstract void setFormal(com.velmetia.diagrams.Diagram diagram);
  
  public abstract Constraint getActual();
  
  public abstract void setActual(Constraint constraint);
  
  public abstract TemplateBinding2 getBinding();
  
  public abstract void setBinding(TemplateBinding2 templateBinding2);
}
