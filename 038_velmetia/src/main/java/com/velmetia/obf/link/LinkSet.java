/*
 * Set linkage in which each target is also its own handle.
 */
package com.velmetia.obf.link;

import java.util.Set;

public interface LinkSet<Host, T>
  extends LinkCollection<Host, T, T>, Set<T>
{
}
