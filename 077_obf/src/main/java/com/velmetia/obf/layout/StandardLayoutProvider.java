package com.velmetia.obf.layout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.config.LayoutConfig;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.graphlayout.SequencedStage;
import com.velmetia.obf.labeling.LabelPlacementOption;

/**
 * Layout stage which runs the core layouter and then places the labels of
 * the selected edges.
 * 
 */
public class StandardLayoutProvider extends AbstractLayouter {

  private LayoutConfig layoutOptions;

  public StandardLayoutProvider() {
    // getLayoutOptions creates the options here, and later calls return this same instance.
    setCoreLayouter(new LayouterInvoker(getLayoutOptions()));
  }

  /**
   * Core layout first, so labels are placed against the final node and edge geometry. The chain
   * pairs LabelToPlacePolicy, which registers LABEL_TO_PLACE_KEY, with a labeling that reads only
   * that key.
   */
  public void doLayout(GraphLayoutBase layoutGraph) {
    // first run the core layout using superclass
    doLayoutCore(layoutGraph);
    // then place the labels of the selected edges
    new SequencedStage(new LabelToPlacePolicy(), createLabelSelectionPolicy()).doLayout(layoutGraph);
  }

  /**
   * Provides the options of the global layouter.
   * 
   */
  public LayoutConfig getLayoutOptions() {
    if (layoutOptions == null) {
      layoutOptions = new LayoutConfig();
      // Same values as AbstractGraphLayoutMapper.createDefaultLayoutSettings. Change both
      // together.
      layoutOptions.setMinimumNodeDistance(30);
      layoutOptions.setMinimumEdgeDistance(2.);
      layoutOptions.setOrthogonalRouting(true);
      layoutOptions.setCompaction((byte) 2);
    }
    return layoutOptions;
  }

  /**
   * creates an edge label policy which places only the labels which are in the
   * {@link LabelToPlacePolicy#LABEL_TO_PLACE_KEY} provider.
   * 
   */
  private LayoutStage createLabelSelectionPolicy() {
    LabelPlacementOption policy = new LabelPlacementOption();
    policy.setPlaceEdgeLabels(true);
    policy.setUseSelection(true);
    // Must match the key LabelToPlacePolicy registers, or no label is selected.
    policy.setSelectionKey(LabelToPlacePolicy.LABEL_TO_PLACE_KEY);
    return policy;
  }

  public boolean canLayout(GraphLayoutBase layoutGraph) {
    return true;
  }

}
