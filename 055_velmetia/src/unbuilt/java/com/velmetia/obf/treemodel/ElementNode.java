/*
 * Wraps one ContainedItem and, on first request, builds four child lists, one per filter mode,
 * each flattened from the item's nested items. A chain of single accepted nested items is listed
 * inline. A level with several accepted items becomes one ListNodeChildren entry, which expands
 * lazily into further ElementNodes. The item itself heads each list whose filter accepts it.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.presenter.FilterMode;

import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.result.ElementInfo;

import java.util.ArrayList;
import java.util.List;

/** Wrapper for an {@link ContainedItem}. */
public class ElementNode implements VisibleChildren<Object> {
  private List<Object> allChildren;
  private List<Object> validChildren;
  private List<Object> completeChildren;
  private List<Object> filteredChildren;
  private final ContainedItem element;
  private boolean initialized;

  public ElementNode(ContainedItem aElement) {
    element = aElement;
  }

  @Override
  public void initialize() {
    allChildren = new ArrayList<Object>();
    validChildren = new ArrayList<Object>();
    completeChildren = new ArrayList<Object>();
    filteredChildren = new ArrayList<Object>();
    collectInto(allChildren, new AllFilter(), element);
    collectInto(validChildren, new ValidFilter(), element);
    collectInto(completeChildren, new CompletesFilter(), element);
    collectInto(filteredChildren, new FilteredFilter(), element);
    initialized = true;
  }

  private static interface NodeFilter {
    boolean accept(ContainedItem e);
  }

  private class AllFilter implements NodeFilter {
    @Override
    public boolean accept(ContainedItem e) {
      return true;
    }
  }

  private class CompletesFilter implements NodeFilter {
    @Override
    public boolean accept(ContainedItem e) {
      ElementInfo elementInfo = e.getInfo();
      // An item without info counts as not complete.
      if (elementInfo == null) {
        return false;
      }
      return elementInfo.isComplete();
    }
  }

  private class ValidFilter implements NodeFilter {
    @Override
    public boolean accept(ContainedItem e) {
      return e.isValid();
    }
  }

  private class FilteredFilter implements NodeFilter {
    @Override
    public boolean accept(ContainedItem e) {
      return e.isFiltered();
    }
  }


  /**
   * A rejected e adds nothing and stops the walk. For example, A with one accepted nested B, whose
   * nested C and D are both accepted, gives [A, B, ListNodeChildren(C, D)]. A rejected A leaves
   * the list empty, so hasChildren is false.
   */
  private void collectInto(List<Object> list, NodeFilter f, ContainedItem e) {
    if (!f.accept(e)) {
      return;
    }
    list.add(e);
    List<ContainedItem> checkedElements = new ArrayList<ContainedItem>();
    if (e.getNestedCount() > 0) {
      for (ContainedItem c : e.getNestedItems()) {
        if (f.accept(c)) {
          checkedElements.add(c);
        }
      }
    }
    // No accepted nested items ends this branch, and exactly one continues the flattening. Several
    // go behind a single wrapper, and this method walks them no further.
    switch (checkedElements.size()) {
      case 0:
        break;
      case 1:
        collectInto(list, f, checkedElements.get(0));
        break;
      default:
        list.add(new ListNodeChildren(checkedElements));
        break;
    }
  }

  @Override
  public List<Object> childrenFor(FilterMode visibility) {
    if (!initialized) {
      initialize();
    }
    switch (visibility) {
      case VALIDS:
        return validChildren;
      case COMPLETES:
        return completeChildren;
      case ALL:
        return allChildren;
      case FILTERED:
        return filteredChildren;
      default:
        throw new RuntimeException("No such value.");
    }
  }

  @Override
  public boolean hasChildren(FilterMode v) {
    if (childrenFor(v).size() > 0) {
      return true;
    }
    return false;
  }


  @Override
  public boolean isInitialized() {
    return initialized;
  }
}
