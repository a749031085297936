/*
 * Edge binding an owner Classifier2 to a formal Classifier2 through a list of parameter
 * substitutions, with a hidden flag; Classifier2 exposes two lists of these.
 */
package com.velmetia.uml.diagrams.classifier;

import org.eclipse.emf.common.util.EList;

public abstract interface TemplateBinding2 extends com.velmetia.diagrams.EdgeElement
{
  public abstract Classifier2 getOwnerType();
  
  public abstract void setOwnerType(Classifier2 classifier);
  
  public abstract boolean isHidden();
  
  public abstract void setHidden(boolean value);
  
  public abstract EList<TemplateParameterSubstitution> getParameterSubstitutions();
  
  public abstract Classifier2 getFormalType();
  
  public abstract void setFormalType(Classifier2 classifier);
}
