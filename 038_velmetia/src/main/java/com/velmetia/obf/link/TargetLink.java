/*
 * Linkage with a single target, in which the target value is also its handle.
 */
package com.velmetia.obf.link;

public interface TargetLink<Host, T>
  extends Linkage<Host, T, T>
{

  T apply(T i) throws UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

  T getTarget();
}
