/*
 * Groups several ContainedItems under one tree entry: initialize wraps each in its own
 * ElementNode, and hasChildren reports true for every mode without building anything.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.presenter.FilterMode;

import com.velmetia.obf.parse.ContainedItem;

import java.util.List;

public class ListNodeChildren extends AbstractVisibleChildren {
  private final List<ContainedItem> elements;

  public ListNodeChildren(List<ContainedItem> aElements) {
    elements = aElements;
  }

  @Override
  public boolean hasChildren(FilterMode v) {
    return true;
  }

  @Override
  public void initialize() {
    for (ContainedItem e : elements) {
      getChildren().add(new ElementNode(e));
    }
    setInitialized(true);
  }
}
