package com.velmetia.obf.layout;

import com.velmetia.obf.layouter.LayoutAlgorithm;
import com.velmetia.obf.layouter.LayoutGraph;
import com.velmetia.obf.model.EditPartGraph;
import com.velmetia.obf.model.LayoutContext;

/**
 * This interface provides the data to the {@link LayoutGraph} and
 * {@link LayoutAlgorithm} instances before running the layout and thus enables
 * configuring more properties and constraints of the layouter and setup the
 * data providers.
 * 
 */
public interface LayoutContributor<T extends LayoutAlgorithm> {

  /**
   * Contributes data to the yFiles graph and settings. The implementation of
   * this method should leave the given obf and yFiles graph consistent and
   * ready to be passed to the yFiles layouter.
   * 
   */
  void apply(LayoutGraph yFilesGraph, T layout,
      LayoutContext context, final EditPartGraph graph,
      PartAccessor partAccessor);
}
