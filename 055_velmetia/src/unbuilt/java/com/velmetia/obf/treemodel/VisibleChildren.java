/*
 * Contract for nodes offering child lists for each mode, which initialize builds, possibly on
 * demand.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.presenter.FilterMode;

import java.util.List;

public interface VisibleChildren<T> {
  List<T> childrenFor(FilterMode visibility);

  boolean hasChildren(FilterMode v);

  boolean isInitialized();

  void initialize();
}
