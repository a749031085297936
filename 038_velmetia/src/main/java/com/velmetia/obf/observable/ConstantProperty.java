/*
 * Indexed entry whose value is set once at construction and returned unchanged by getValue.
 */
package com.velmetia.obf.observable;

import com.velmetia.bidimap.AbstractIndexedEntry;

public final class ConstantProperty <Target> extends AbstractIndexedEntry <Target>
{
  private final Target fixedValue;
  public ConstantProperty ( final int index , final Target value )
  {
    super(index);
    // A null value is accepted and later returned as is.
    fixedValue = value;
  }
  @Override
  public Target getValue()
  {
    return fixedValue;
  }
}
