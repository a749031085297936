/*
 * Abstract builder that carries the marker interface and only passes its handler on to
 * ParameterizedBuilder.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;

public abstract class AbstractMarkedBuilder extends ParameterizedBuilder implements BuilderMarker
{
  public AbstractMarkedBuilder(ClassHandler handler)
  {
    super(handler);
  }
}
