package com.velmetia.obf.observable;

import com.velmetia.obf.binding.Bindable;

/**
 * Basic implementation of {@link BaseProperty} that can act as a property link
 */
public class SimpleProperty <Source,Target> extends BaseProperty <Source,Target>
{
  /**
   * Starts as null, so a new property has no link and linkCount returns 0.
   */
  private Target value;
  public SimpleProperty ( final Source source , final Bindable <Source,Target> model ) throws NullPointerException
  {
    super(source,model);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected Target storeValue ( final Target value , final Object state )
  {
    // The replaced value is returned so apply can report it; state is ignored.
    final Target temp = this.value;
    this.value = value;
    return temp;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Target getTarget()
  {
    return value;
  }
}
