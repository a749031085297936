/*
 * Holds a list of ElementNode children that a subclass fills in initialize, and serves a view of
 * it for each mode. The ALL view is that list itself. Every other mode gets its own list, built on
 * first request, of the children that themselves have children in that mode. That list is then
 * returned again on later calls.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.presenter.FilterMode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVisibleChildren implements VisibleChildren<ElementNode> {

  private final List<ElementNode> children = new ArrayList<ElementNode>();
  private List<ElementNode> filteredChildren, completeChildren, validChildren;
  private boolean initialized;

  protected List<ElementNode> getChildren() {
    return children;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  protected void setInitialized(boolean value) {
    initialized = value;
  }

  @Override
  public List<ElementNode> childrenFor(FilterMode v) {
    switch (v) {
      case VALIDS:
        if (validChildren == null) {
          if (!initialized) {
            initialize();
          }
          validChildren = new ArrayList<ElementNode>();
          for (ElementNode n : children) {
            if (n.hasChildren(v)) {
              validChildren.add(n);
            }
          }
        }
        return validChildren;
      case COMPLETES:
        if (completeChildren == null) {
          if (!initialized) {
            initialize();
          }
          completeChildren = new ArrayList<ElementNode>();
          for (ElementNode n : children) {
            if (n.hasChildren(v)) {
              completeChildren.add(n);
            }
          }
        }
        return completeChildren;
      case ALL:
        if (!initialized) {
          initialize();
        }
        // Returned without copying, so a caller's changes show in later ALL requests.
        return children;
      case FILTERED:
        if (filteredChildren == null) {
          if (!initialized) {
            initialize();
          }
          filteredChildren = new ArrayList<ElementNode>();
          for (ElementNode n : children) {
            if (n.hasChildren(v)) {
              filteredChildren.add(n);
            }
          }
        }
        return filteredChildren;
      default:
        throw new RuntimeException("Unsupported visibility");
    }
  }

  @Override
  public boolean hasChildren(FilterMode v) {
    // Forces initialization and builds the cached list for v as a side effect.
    if (childrenFor(v).size() > 0) {
      return true;
    }
    return false;
  }
}
