package com.velmetia.obf.inlining;

import com.velmetia.obf.context.ExecutionContext2;
import com.velmetia.obf.engine.BaseEngine;
import com.velmetia.obf.expand.ExpansionState;
import com.velmetia.obf.expand.TemplateExpander;
import com.velmetia.obf.visitor.VisitorBase;

/**
 * Base for inliners driven by a TemplateExpander. Both accessors cast the engine, so any other
 * engine causes a ClassCastException.
 */
public abstract class InlinerBase<T extends ExecutionContext2> extends VisitorBase<T>
{

  public TemplateExpander expander()
  {
    return (TemplateExpander) super.getEngine();
  }

  protected ExpansionState getExpansionState()
  {
    return this.expander().getExpansionState();
  }

  @Override
  public BaseEngine getEngine()
  {
    return expander();
  }
}
