/*
 * Runs a list of layout stages one after another on the same graph, so the whole chain acts as a
 * single stage.
 */
package com.velmetia.labeling;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Layouter that allows for chaining of other layouters.
 */
public class LayouterChain implements LayoutStage {

  /**
   * Stages run in list order; getLayouters exposes this list itself and setLayouters replaces it
   * by reference.
   */
  List layouters = new ArrayList();

  /**
   * True only when every stage accepts the graph; an empty chain accepts any graph.
   */
  public boolean canLayout(final GraphLayoutBase graph) {
    for (final Iterator it = layouters.iterator(); it.hasNext();) {
      if (!((LayoutStage)it.next()).canLayout(graph)) {
        return false;
      }
    }
    return true;
  }

  public void doLayout(final GraphLayoutBase graph) {
    if (layouters.size() > 0) {
      for (final Iterator it = layouters.iterator(); it.hasNext();) {
        final LayoutStage l = (LayoutStage)it.next();
        l.doLayout(graph);
      }
    }
  }

  /**
   * Skips checkLayouters, since the parameter type already restricts it.
   */
  public void addLayouter(final LayoutStage layouter) {
    layouters.add(layouter);
  }

  public void addLayouters(final List  layouters) {
    checkLayouters(layouters);
    this.layouters.addAll(layouters);
  }

  public List getLayouters() {
    return layouters;
  }

  public void setLayouters(final List  layouters) {
    checkLayouters(layouters);
    this.layouters = layouters;
  }

  public void clearLayouters() {
    layouters.clear();
  }

  /**
   * Throws on the first element that is not a LayoutStage, including null, so nothing is added or
   * replaced.
   */
  private static void checkLayouters(final List  layouters) {
    for (final Iterator it = layouters.iterator(); it.hasNext();) {
      if (!(it.next() instanceof LayoutStage)) {
        throw new IllegalArgumentException("Given list does not contain Layouter objects only.");
      }
    }
  }
}
