package com.velmetia.obf.layout;

import com.velmetia.obf.algorithm.DefaultLayouter;
import com.velmetia.obf.algorithm.LayouterWrapper;
import com.velmetia.obf.labeling.SelectionLabeling;
import com.velmetia.obf.layouter.AbstractLayoutStage;
import com.velmetia.obf.layouter.LayoutGraph;
import com.velmetia.obf.layouter.LayoutStageChain;
import com.velmetia.obf.layouter.Layouter;

/**
 * Layout stage which runs the core layouter and then places the labels of
 * the selected edges.
 * 
 */
public class StandardLayoutProvider extends AbstractLayoutStage {

  private DefaultLayouter layoutOptions;

  public StandardLayoutProvider() {
    // getLayoutOptions creates the options here, and later calls return this same instance.
    setCoreLayouter(new LayouterWrapper(getLayoutOptions()));
  }

  /**
   * Core layout first, so labels are placed against the final node and edge geometry. The chain
   * pairs LabelToPlacePolicy, which registers LABEL_TO_PLACE_KEY, with a labeling that reads only
   * that key.
   */
  public void placeLabels(LayoutGraph layoutGraph) {
    // first run the core layout using superclass
    doLayoutCore(layoutGraph);
    // then place the labels of the selected edges
    new LayoutStageChain(new LabelToPlacePolicy(), createLabelSelectionPolicy()).doLayout(layoutGraph);
  }

  /**
   * Provides the options of the global layouter.
   * 
   */
  public DefaultLayouter getLayoutOptions() {
    if (layoutOptions == null) {
      layoutOptions = new DefaultLayouter();
      // Same values as AbstractGraphLayoutMapper.createDefaultLayoutSettings. Change both
      // together.
      layoutOptions.setMargin(30);
      layoutOptions.setGrid(2.);
      layoutOptions.setEqualMargins(true);
      layoutOptions.setStyle((byte) 2);
    }
    return layoutOptions;
  }

  /**
   * creates an edge label policy which places only the labels which are in the
   * {@link LabelToPlacePolicy#LABEL_TO_PLACE_KEY} provider.
   * 
   */
  private Layouter createLabelSelectionPolicy() {
    SelectionLabeling policy = new SelectionLabeling();
    policy.setPlaceEdgeLabels(true);
    policy.setUseSelection(true);
    // Must match the key LabelToPlacePolicy registers, or no label is selected.
    policy.setSelection(LabelToPlacePolicy.LABEL_TO_PLACE_KEY);
    return policy;
  }

  public boolean canLayout(LayoutGraph layoutGraph) {
    return true;
  }

}
