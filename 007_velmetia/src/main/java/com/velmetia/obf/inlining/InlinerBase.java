/*
 * Gives layout visitors typed access to their configuration as a TemplateExpander, and through it
 * to the expansion state; getConfiguration returns that same expander as an OptimizingGenerator.
 */
package com.velmetia.obf.inlining;

import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.expand.ExpansionState;
import com.velmetia.obf.expand.TemplateExpander;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.visitor.LayoutVisitor;

public abstract class InlinerBase<T extends BaseSetContainer> extends LayoutVisitor<T>
{

  public TemplateExpander expander()
  {
    // A configuration that is not a TemplateExpander throws ClassCastException here.
    return (TemplateExpander) super.getConfiguration();
  }

  protected ExpansionState getExpansionState()
  {
    return this.expander().getExpansionState();
  }

  @Override
  public OptimizingGenerator getConfiguration()
  {
    // expander() reads super.getConfiguration(), so this override does not call itself.
    return expander();
  }
}
