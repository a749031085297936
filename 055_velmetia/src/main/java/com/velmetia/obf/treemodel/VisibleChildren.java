package com.velmetia.obf.treemodel;

import java.util.List;

/**
 * Children of a tree node, listed separately for each visibility.
 */
public interface VisibleChildren<T> {
  List<T> childrenFor(Visibility visibility);

  boolean hasChildren(Visibility v);

  boolean isInitialized();

  void initialize();
}
