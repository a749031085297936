/*
 * Linkage that is also a standard Collection of its targets, with the handle type left open.
 */
package com.velmetia.obf.link;

import java.util.Collection;

public interface LinkCollection<Host, Handle, T>
  extends Linkage<Host, Handle, T>, Collection<T>
{
}
