package com.velmetia.obf.binding;

/**
 *
 * @param <SE> Source type of the binding
 * @param <TE> Target type of the binding
 */
public interface ReverseBinding<SE, TE>
  extends Bindable<SE, TE>
{
  /**
   * The same relation in the opposite direction, with source and target swapped.
   */
  Bindable<TE, SE> getReverseBinding();
}
