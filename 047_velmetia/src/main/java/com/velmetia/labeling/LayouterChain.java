package com.velmetia.labeling;

import com.velmetia.labels.GraphLayoutBase;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Layouter that allows for chaining of other layouters.
 */
public class LayouterChain implements LayoutConfig {

  List layouters = new ArrayList();

  public boolean accept(final GraphLayoutBase graph) {
    // Every layouter must accept. An empty chain accepts any graph.
    for (final Iterator it = layouters.iterator(); it.hasNext();) {
      if (!((LayoutConfig)it.next()).accept(graph)) {
        return false;
      }
    }
    return true;
  }

  public void layout(final GraphLayoutBase graph) {
    if (layouters.size() > 0) {
      // Runs in insertion order on the same graph, so each layouter sees the previous one's
      // result.
      for (final Iterator it = layouters.iterator(); it.hasNext();) {
        final LayoutConfig l = (LayoutConfig)it.next();
        l.layout(graph);
      }
    }
  }

  public void addLayouter(final LayoutConfig layouter) {
    layouters.add(layouter);
  }

  public void addLayouters(final List  layouters) {
    // The whole list is checked before anything is added, so a rejected list adds nothing.
    checkLayouters(layouters);
    this.layouters.addAll(layouters);
  }

  public List getLayouters() {
    // Returns the live list. Changes made through it affect the chain.
    return layouters;
  }

  public void setLayouters(final List  layouters) {
    checkLayouters(layouters);
    // The given list is kept as is, not copied.
    this.layouters = layouters;
  }

  public void clearLayouters() {
    layouters.clear();
  }

  private static void checkLayouters(final List  layouters) {
    for (final Iterator it = layouters.iterator(); it.hasNext();) {
      // A null element also fails instanceof and is rejected.
      if (!(it.next() instanceof LayoutConfig)) {
        throw new IllegalArgumentException("Given list does not contain Layouter objects only.");
      }
    }
  }
}
