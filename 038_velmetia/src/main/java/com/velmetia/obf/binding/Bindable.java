package com.velmetia.obf.binding;

import com.velmetia.obf.link.Linkage;
import com.velmetia.obf.changes.Adapter;

/**
 *
 * @param <Source> Source type of the binding
 * @param <Target> Target type of the binding
 */
public interface Bindable<Source, Target>
{
  String getName();

  /**
   * getCache goes from Source to Target, and getReverse from Target to Source.
   */
  Binder<Source, Target> getCache();

  Binder<Target, Source> getReverse();

  Adapter<? super Source> getFilter();

  /**
   * Returns the linkage this binding manages for the given source.
   */
  Linkage<Source, ?, Target> linkFor(Source source);
}
