/*
 * Forwards to the value of another info node, accepting no features and refusing any handler. When
 * the forwarded value is itself a binding, that binding gets this one's holder, so its result is
 * written where this binding's would go.
 */
package com.velmetia.uml.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

public class DelegatingBinding extends ElementBinding
{
  private InfoNode source;

  public DelegatingBinding(InfoNode source)
  {
    super(null);
    this.source = source;
  }

  @Override
  public boolean accepts(String name)
  {
    return false;
  }

  @Override
  protected Object compute(InfoNode infoNode, LoadState loadState, ResolverContext context) throws Exception
  {
    // Read at compute time, so the result is whatever the source node holds when this binding is
    // first evaluated.
    Object value = this.source.getValue();
    if ((value instanceof ElementBinding)) {
      ElementBinding valueBinding = (ElementBinding)value;
      valueBinding.setHolder(getHolder());
    }
    return value;
  }

  @Override
  public boolean putValue(String name, Object value)
  {
    return super.putValue(name, value);
  }

  @Override
  public void setHandler(ClassHandler handler)
  {
    // The handler stays null from construction.
    throw new UnsupportedOperationException();
  }
}
