/*
 * Holds the display state a ResultRenderer keeps for one binding: depth, label, expanded flag and
 * the binding itself, each with a plain setter.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.viewer.ResultRenderer;

public class TreeNodeState {
    private int depth;
    private String title;
    private String label;
    private boolean expanded = false;
    private Binding node;
    private final ResultRenderer owner;

    public TreeNodeState(ResultRenderer renderer) {
        owner = renderer;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        // The title is asked from the owning renderer on first use and then cached, so later
        // setNode or setLabel calls do not refresh it.
        if (title == null) {
            title = owner.titleFor(this);
        }
        return title;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setNode(Binding node) {
        this.node = node;
    }

    public Binding getNode() {
        return node;
    }
}
