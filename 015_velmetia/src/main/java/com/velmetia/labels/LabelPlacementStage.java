/*
 * Runs an optional delegate stage, then re-places the edge labels whose stored flags ask for a
 * preferred side, using the layouts registered under EDGE_LABEL_LAYOUT_KEY. placeLabels collects
 * those labels on a GraphMapper view and gives each one a LabelPlacer over its stored Bend. It
 * then runs the labeling layouter with PreferredSideCost and writes each chosen box back into the
 * stored Bend. The map must be registered beforehand, or placeLabels throws.
 */
package com.velmetia.labels;

import com.velmetia.obf.layout.DefaultLayouter;
import com.velmetia.obf.layout.Flags;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;

public class LabelPlacementStage extends AbstractLayouter {
    /**
     * Default labeling algorithm, which the constructor sets to place both edge and node labels; a
     * layouter passed to setLayouter keeps its own settings.
     */
    private Flags layouter = new DefaultLayouter();

    public LabelPlacementStage() {
        layouter.setPlaceEdgeLabels(true);
        layouter.setPlaceNodeLabels(true);
    }

    public void setLayouter(Flags layouter) {
        this.layouter = layouter;
    }

    public Flags getLayouter() {
        return this.layouter;
    }

    public boolean canLayout(GraphLayoutBase graph) {
        return true;
    }

    public void doLayout(GraphLayoutBase graph) {
        LayoutStage delegate = this.getDelegate();
        if(delegate != null) {
            delegate.doLayout(graph);
        }

        // Labels are placed after the delegate, so they are measured against the node and edge
        // layouts the delegate produced.
        this.placeLabels(graph);
    }

    private void placeLabels(GraphLayoutBase graph) {
        int sentinel = GraphLayoutBase.sentinel;
        // Edges and labels are read through the mapper, but stored layouts are keyed by the
        // original edge, hence the getOriginalEdge lookup for each edge.
        GraphMapper mapper = new GraphMapper(graph);
        EdgeList2 selectedLabels = new EdgeList2();
        DataMap2 labelLayouts = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        if(labelLayouts == null) {
            throw new IllegalStateException("No LabelLayoutData registered with graph!");
        }

        EdgeCursor edges = mapper.edges();
        collect:
        while(true) {
            int state = edges.ok() ? 1 : 0;
            int nothingSelected;
            scan:
            while(true) {
                if(state != 0) {
                    Edge edge = edges.edge();
                    Edge original = (Edge)mapper.getOriginalEdge(edge);
                    Bond[] edgeLabels = mapper.getEdgePorts(edge);
                    // Each mapped edge needs a stored array at least as long as its label array,
                    // indexed the same way; a missing array fails on the first label.
                    Bend[] layouts = (Bend[])labelLayouts.get(original);
                    nothingSelected = 0;
                    if(sentinel != 0) {
                        break;
                    }

                    int index = 0;
                    while(index < edgeLabels.length) {
                        Bend layout = layouts[index];
                        byte flags = layout.getPlacementFlags();
                        state = flags & 1;
                        if(sentinel != 0) {
                            continue scan;
                        }

                        // only labels with a preferred side are handed to the labeling algorithm
                        if(state != 0 || (flags & 2) != 0) {
                            EdgeBindingImpl binding = (EdgeBindingImpl)edgeLabels[index];
                            // The label's model is replaced by a LabelPlacer over the stored Bend,
                            // so candidates are built around the stored position. The flags are
                            // copied onto the label so that PreferredSideCost can read them from
                            // the placement owner.
                            binding.setEdgeLabelModel(new LabelPlacer(layout, edge));
                            binding.setPreferredPlacement(layout.getPlacementFlags());
                            selectedLabels.add(binding);
                        }

                        ++index;
                        if(sentinel != 0) {
                            break;
                        }
                    }

                    edges.next();
                    if(sentinel == 0) {
                        continue collect;
                    }
                }

                // When no label was selected, the layouter is never run and the stored layouts
                // stay as they were.
                nothingSelected = selectedLabels.isEmpty() ? 1 : 0;
                break;
            }

            if(nothingSelected != 0) {
                return;
            }

            this.layouter.setCostFunction(new PreferredSideCost());
            // Only the selected edge labels are passed in; the empty list means no node labels are
            // placed, whatever the layouter's node setting.
            this.layouter.label(mapper, new EdgeList2(), selectedLabels);
            // This second pass repeats the first pass's selection test and indexing, so exactly
            // the labels given to the layouter get their box rebuilt from their user object after
            // labeling.
            EdgeCursor mappedEdges = mapper.edges();
            apply:
            while(true) {
                int selected = mappedEdges.ok() ? 1 : 0;
                while(selected != 0) {
                    Edge edge = mappedEdges.edge();
                    Edge original = (Edge)mapper.getOriginalEdge(edge);
                    Bond[] edgeLabels = mapper.getEdgePorts(edge);
                    Bend[] layouts = (Bend[])labelLayouts.get(original);
                    int index = 0;
                    while(true) {
                        if(index < edgeLabels.length) {
                            Bend layout = layouts[index];
                            byte flags = layout.getPlacementFlags();
                            selected = flags & 1;
                            if(sentinel != 0) {
                                break;
                            }

                            if(selected != 0 || (flags & 2) != 0) {
                                Bond edgeLabel = edgeLabels[index];
                                // The new box replaces the stored geometry in place, so the Bend
                                // array kept in the map now carries the result.
                                layout.setGeometry(edgeLabel.getEdgeLabelModel().getLabelPlacement(layout.getGeometry().getSize(), mapper.getEdgeLayout(edge), mapper.getNodeLayout(edge.source()), mapper.getNodeLayout(edge.target()), edgeLabel.getUserObject()));
                            }

                            ++index;
                            if(sentinel == 0) {
                                continue;
                            }
                        }

                        mappedEdges.next();
                        if(sentinel != 0) {
                            return;
                        }

                        continue apply;
                    }
                }

                return;
            }
        }
    }

    /**
     * Scores line candidates by how well their distance fraction fits the preferred side. With bit
     * 1 set, a fraction of 0.2 scores 0.8; with bit 2, it scores 0.2; with neither, it scores |0.5
     * - 0.2| + 0.5 = 0.8, so that case stays between 0.5 and 1.0 for fractions in [0, 1]. Bit 1 is
     * tested first and wins when both bits are set. Non-Bond owners score 1.0, and other parameter
     * types score 0.9.
     */
    static class PreferredSideCost implements CostFunction {
        PreferredSideCost() {
        }

        public double labelCost(Placement placement) {
            if(!(placement.getOwner() instanceof Bond)) {
                return 1.0D;
            } else {
                byte flags = ((Bond)placement.getOwner()).getPreferredPlacement();
                Object parameter = placement.getParameter();
                if(parameter instanceof LineLabelPlacer.Candidate) {
                    LineLabelPlacer.Candidate candidate = (LineLabelPlacer.Candidate)parameter;
                    if((flags & 1) != 0) {
                        return 1.0D - candidate.getDistanceFraction();
                    } else if((flags & 2) != 0) {
                        return candidate.getDistanceFraction();
                    } else {
                        double deviation = Math.abs(0.5D - candidate.getDistanceFraction());
                        return deviation + 0.5D;
                    }
                } else {
                    return 0.9D;
                }
            }
        }
    }

    /**
     * Edge label model for one selected label, which takes its candidates and boxes from an inner
     * LineLabelPlacer and keeps only the candidates its stored flags allow. The inner model is
     * built with code 1 when the flags carry bit 16 or 32, and with code 0 otherwise.
     */
    private static class LabelPlacer implements EdgeLabelPlacer {
        LineLabelPlacer labelCostModel;
        Edge edge;
        Bend edgeLabel;

        LabelPlacer(Bend edgeLabel, Edge edge) {
            this.edge = edge;
            this.edgeLabel = edgeLabel;
            if(this.hasFixedSide()) {
                this.labelCostModel = new LineLabelPlacer((byte)1);
                if(GraphLayoutBase.sentinel == 0) {
                    return;
                }
            }

            this.labelCostModel = new LineLabelPlacer((byte)0);
        }

        boolean hasFixedSide() {
            byte flags = this.edgeLabel.getPlacementFlags();
            return (flags & 16) != 0 || (flags & 32) != 0;
        }

        /**
         * Not supported here; getDefaultPosition builds the parameter from the current graph
         * instead.
         */
        public Object createModelParameter(LabelBox geometry, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox) {
            throw new UnsupportedOperationException();
        }

        /**
         * Builds the parameter for the stored box against the edge's current path and end-node
         * boxes, read from the graph the edge belongs to, which must be a GraphLayoutBase.
         */
        public Object getDefaultPosition() {
            GraphLayoutBase graph = (GraphLayoutBase)this.edge.getGraph();
            EdgeLayout edgeLayout = graph.getEdgePath(this.edge);
            NodeBox sourceBox = graph.getNodeBox(this.edge.source());
            NodeBox targetBox = graph.getNodeBox(this.edge.target());
            return this.labelCostModel.createModelParameter(this.edgeLabel.getGeometry(), edgeLayout, sourceBox, targetBox);
        }

        public EdgeList2 getLabelCandidates(Bond label, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox) {
            int sentinel = GraphLayoutBase.sentinel;
            LineLabelPlacer.Candidate current = (LineLabelPlacer.Candidate)this.labelCostModel.createModelParameter(this.edgeLabel.getGeometry(), edgeLayout, sourceBox, targetBox);
            // The low three bits select the side filter; mode keeps bits 8, 16 and 32, but only 16
            // and 32 are tested below.
            int side = this.edgeLabel.getPlacementFlags() & 7;
            int mode = this.edgeLabel.getPlacementFlags() & 56;
            EdgeList2 candidates = this.labelCostModel.getLabelCandidates(label, edgeLayout, sourceBox, targetBox);
            ListCell cell = candidates.firstCell();

            BondLine candidateLabel;
            while(true) {
                if(cell != null) {
                    candidateLabel = (BondLine)cell.getInfo();
                    if(sentinel != 0) {
                        break;
                    }

                    LineLabelPlacer.Candidate candidate = (LineLabelPlacer.Candidate)candidateLabel.getParameter();
                    filter:
                    {
                        sideCheck:
                        {
                            // Side 1 keeps only candidates with a smaller fraction than the stored
                            // position, and side 2 only larger ones. For example, with a stored
                            // fraction of 0.4 and side 1, a candidate at 0.3 stays and candidates
                            // at 0.4 or 0.6 are removed. Side is compared for equality, so a value
                            // of 0 or 3 applies neither filter.
                            if(side == 1) {
                                if(!(candidate.getDistanceFraction() >= current.getDistanceFraction())) {
                                    break sideCheck;
                                }

                                candidates.removeCell(cell);
                                if(sentinel == 0) {
                                    break filter;
                                }
                            }

                            if(side == 2 && candidate.getDistanceFraction() <= current.getDistanceFraction()) {
                                candidates.removeCell(cell);
                                if(sentinel == 0) {
                                    break filter;
                                }
                            }
                        }

                        // A candidate already removed by the side test skips these checks; mode
                        // code 3 survives only when bit 16 is set, and code 4 only when bit 32 is
                        // set.
                        if((mode & 16) == 0 && candidate.getModeCode() == 3) {
                            candidates.removeCell(cell);
                            if(sentinel == 0) {
                                break filter;
                            }
                        }

                        if((mode & 32) == 0 && candidate.getModeCode() == 4) {
                            candidates.removeCell(cell);
                        }
                    }

                    cell = cell.next();
                    if(sentinel == 0) {
                        continue;
                    }
                }

                // The stored position is always appended as one more candidate, even when the
                // filter removed every other one.
                candidateLabel = new BondLine(new Point(this.edgeLabel.getX(), this.edgeLabel.getY()), new Size2(this.edgeLabel.getWidth(), this.edgeLabel.getHeight()), current, label, !this.hasFixedSide());
                break;
            }

            candidates.add(candidateLabel);
            return candidates;
        }

        public LabelBox getLabelPlacement(Size2 size, EdgeLayout edgeLayout, NodeBox sourceBox, NodeBox targetBox, Object parameter) {
            return this.labelCostModel.getLabelPlacement(size, edgeLayout, sourceBox, targetBox, parameter);
        }
    }
}
