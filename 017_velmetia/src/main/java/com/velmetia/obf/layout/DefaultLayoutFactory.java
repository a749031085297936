/*
 * Assembles a layout pipeline in which a label-data stage and then node and edge label placement
 * run in sequence, ahead of an invoker driven by a fixed layout configuration. createDefaultLayout
 * is createLayout with a null algorithm. That path skips setAlgorithm, so the configuration keeps
 * whatever algorithm it starts with.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.config.LayoutConfig;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.graphlayout.SequencedStage;
import com.velmetia.obf.labeling.LabelPlacementOption;

import java.util.ArrayList;

public class DefaultLayoutFactory {

    public static LayoutStage createDefaultLayout() {
        LayoutStage layout;
        layout = createLayout(null);
        return layout;
    }
    
    public static LayoutStage createLayout(Object algorithm) {
        LayoutStage layout;

        LabelPlacementOption labelOption = new LabelPlacementOption();
        labelOption.setPlaceNodeLabels(true);
        labelOption.setPlaceEdgeLabels(true);
        labelOption.setSelectionKey("LABEL_TO_PLACE_DPKEY");

        LayoutConfig lc = new LayoutConfig();
        lc.setMinimumNodeDistance(30);
        lc.setMinimumEdgeDistance(2.0);
        lc.setOrthogonalRouting(true);
        lc.setCompaction((byte) 2);

        if (algorithm != null) {
            lc.setAlgorithm(algorithm);
        }

        ArrayList<LayoutStage> stages = new ArrayList<LayoutStage>();

        // The stages run in list order, so the data provider comes before the placement stage.
        stages.add(new LabelPlacementDataProvider());

        stages.add(labelOption);

        layout = new SequencedStage(stages, new LayouterInvoker(lc));
        
        return layout;
    }


}
