/*
 * Builder that wraps an InfoNode and yields that node's element as its result. If the element is
 * itself a ParameterizedBuilder, build gives it this wrapper's holder, so that builder writes its
 * own result where the wrapper's would go. It accepts no parameters, so putParameter returns
 * false.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;

public class ElementWrapper extends ParameterizedBuilder
{
  private InfoNode source;

  public ElementWrapper(InfoNode source)
  {
    // No handler is passed, and setHandler throws, so getHandler returns null.
    super(null);
    this.source = source;
  }

  @Override
  protected Object build(InfoNode info, EvaluationOptions options, Diagnostics diag) throws Exception
  {
    // Read on each build, although evaluate caches the first non-null result.
    Object content = source.getElement();
    if (content instanceof ParameterizedBuilder)
    {
      ParameterizedBuilder builder = (ParameterizedBuilder) content;
      builder.setHolder(getHolder());
    }
    return content;
  }

  @Override
  public boolean putParameter(String name, Object value)
  {
    return super.putParameter(name, value);
  }

  @Override
  public void setHandler(ClassHandler handler)
  {
    // disabled
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean acceptsParameter(String name)
  {
    return false;
  }
}
