/*
 * Holds one match result: its connection mapping, fragment chain, rule, links to other nodes,
 * parent/child and dependency/dependent trees, diagnostics and ranking numbers. Integer measures
 * start at -1 as an unset marker. Length and the three offsets are computed on first read and
 * cached, while depth, rank, weight and index stay -1 until set. Collections are created on first
 * use, so the getters for children, dependents, references and matches never return null. The
 * diagnostic getters return an empty list until something is added. The links to the target and to
 * the group are kept two-sided by setTarget and setGroup.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.codegen.CodegenSource;
import com.velmetia.obf.connections.Connection;
import com.velmetia.obf.engine.ConnectionGroup;
import com.velmetia.obf.handlers.HandlerKey;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.printing.GraphPrinter;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ResultNode {

    public ResultNode() {
        index = -1;
        depth = -1;
        rank = -1;
        length = -1;
        startOffset = -1;
        variableCount = -1;
        endOffset = -1;
        weight = -1;
        // 0/0 in float arithmetic is NaN, so the score reads as unset: every ordered comparison
        // with it is false until setScore is called.
        score = (0.0F / 0.0F);
    }

    // keeps the back reference of the target in sync
    public boolean setTarget(CodegenSource node) {
        boolean changed = false;
        if (target != node) {
            CodegenSource previousTarget = target;
            // The field is cleared before the old target is told. If that target calls back into
            // setTarget with null, the guard sees no change and the exchange ends.
            if (target != null) {
                target = null;
                previousTarget.setResultNode(null);
            }
            target = node;
            if (target != null) {
                target.setResultNode(this);
            }
            changed = true;
        }
        return changed;
    }

    public CodegenSource getTarget() {
        return target;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Always false for this class.
     */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Created on the first call and returned live, so callers add matches straight into it.
     */
    public Set<HandlerKey> getMatches() {
        if (matches == null)
            matches = new LinkedHashSet<HandlerKey>();
        return matches;
    }

    public boolean setRule(ConnectionGroup rule) {
        boolean changed = false;
        if (this.rule != rule) {
            ConnectionGroup previousRule = this.rule;
            this.rule = rule;
            changed = true;
        }
        return changed;
    }

    public ConnectionGroup getRule() {
        return rule;
    }

    /**
     * Null is ignored, and since links form a set, a node that is already linked gives false.
     * Links are one-way: the other node is not told.
     */
    public boolean addLink(ResultNode node) {
        boolean changed = false;
        if (node != null) {
            if (links == null)
                links = new FHashSet();
            changed = links.add(node);
        }
        return changed;
    }

    public boolean removeLink(ResultNode node) {
        boolean changed = false;
        if (links != null && node != null)
            changed = links.remove(node);
        return changed;
    }

    public void clearLinks() {
        if (links != null && links.size() > 0)
            links.clear();
    }

    public boolean hasLink(ResultNode node) {
        return links != null && node != null && links.contains(node);
    }

    public Iterator<ResultNode> linkIterator() {
        return links != null ? links.iterator() : FEmptyIterator.get();
    }

    public int getLinkCount() {
        return links != null ? links.size() : 0;
    }

    public List<ResultNode> getChildren() {
        if (children == null)
            children = new ArrayList<ResultNode>();
        return children;
    }

    /**
     * The span runs from the mapping's position to the fragment's end position and is computed
     * once and cached. For example, position 10 and end 25 give 15. Both mapping and fragment must
     * be set before the first call.
     */
    public int getLength() {
        if (length == -1) {
            int start = getMapping().getPosition();
            int end = getFragment().getEndPosition();
            length = end - start;
        }
        return length;
    }

    public List<ResultNode> getDependents() {
        if (dependents == null)
            dependents = new ArrayList<ResultNode>();
        return dependents;
    }

    /**
     * Whichever of the three offset getters finds its field at -1 fills all three at once through
     * computeOffsets.
     */
    public int getStartOffset() {
        if (startOffset == -1)
            computeOffsets();
        return startOffset;
    }

    public int getNumberOfVariables() {
        if (variableCount == -1)
            computeOffsets();
        return variableCount;
    }

    public int getEndOffset() {
        if (endOffset == -1)
            computeOffsets();
        return endOffset;
    }

    // the printer yields start offset, number of variables and end offset
    private void computeOffsets() {
        // Slots 0 to 2 are read directly, so the returned array needs at least three entries.
        int ret[] = GraphPrinter.computeMetrics(this);
        startOffset = ret[0];
        variableCount = ret[1];
        endOffset = ret[2];
    }

    public ResultNode getParent() {
        return parent;
    }

    public ResultNode getDependency() {
        return dependency;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns an empty iterator when there are no children, so callers need no null check.
     */
    public Iterator childIterator() {
        return children != null && children.size() != 0 ? children.iterator()
                : FEmptyIterator.get();
    }

    public Set<ResultNode> getReferences() {
        if (references == null)
            references = new LinkedHashSet<ResultNode>();
        return references;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean setMapping(Connection mapping) {
        boolean changed = false;
        if (this.mapping != mapping) {
            Connection previousMapping = this.mapping;
            this.mapping = mapping;
            changed = true;
        }
        return changed;
    }

    public Connection getMapping() {
        return mapping;
    }

    public boolean setFragment(Chain fragment) {
        boolean changed = false;
        if (this.fragment != fragment) {
            Chain previousFragment = this.fragment;
            this.fragment = fragment;
            changed = true;
        }
        return changed;
    }

    public Chain getFragment() {
        return fragment;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isRetry() {
        return retry;
    }

    public void addError(Connection node) {
        if (errors == null)
            errors = new ArrayList<Connection>();
        errors.add(node);
    }

    /**
     * With no errors recorded this returns an immutable empty list, so add through addError, not
     * through the returned list. Once errors exist, the live list is returned.
     */
    public List<Connection> getErrors() {
        if (errors == null)
            return Collections.emptyList();
        else
            return errors;
    }

    public void addWarning(Connection node) {
        if (warnings == null)
            warnings = new ArrayList<Connection>();
        warnings.add(node);
    }

    public List<Connection> getWarnings() {
        if (warnings == null)
            return Collections.emptyList();
        else
            return warnings;
    }

    public void addInfo(Connection node) {
        if (infos == null)
            infos = new ArrayList<Connection>();
        infos.add(node);
    }

    public List<Connection> getInfos() {
        if (infos == null)
            return Collections.emptyList();
        else
            return infos;
    }

    // keeps the node list of the group in sync
    public boolean setGroup(ResultGroup parent) {
        boolean changed = false;
        if (group != parent) {
            ResultGroup previousGroup = group;
            // The field is set to null before the old group is asked to drop this node. That
            // group's removeNode then calls setGroup(null), finds nothing to change and returns,
            // which ends the mutual calls.
            if (group != null) {
                group = null;
                previousGroup.removeNode(this);
            }
            group = parent;
            // addNode calls back into setGroup(this), which finds the group already set and
            // returns, so the node is added once.
            if (group != null)
                group.addNode(this);
            changed = true;
        }
        return changed;
    }

    public ResultGroup getGroup() {
        return group;
    }

    /**
     * The parent must be non-null. Each call appends this node to the parent's children list, so
     * calling twice with the same parent lists the node twice.
     */
    public void setParent(ResultNode parent) {
        this.parent = parent;
        parent.getChildren().add(this);
    }

    /**
     * The dependency must be non-null. Each call appends this node to its dependents list.
     */
    public void setDependency(ResultNode dependency) {
        this.dependency = dependency;
        dependency.getDependents().add(this);
    }

    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    public int getDependentCount() {
        return dependents != null ? dependents.size() : 0;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return GraphPrinter.format(this, false, false).toString();
    }

    /**
     * Detaches the target, rule, links, mapping, fragment and group. Parent, children, dependency,
     * dependents and the diagnostic lists are left as they are.
     */
    public void removeYou() {
        setTarget((CodegenSource) null);
        setRule((ConnectionGroup) null);
        clearLinks();
        setMapping(null);
        setFragment(null);
        setGroup(null);
    }

    private CodegenSource target;
    private boolean expanded;
    private boolean selected;
    private Set<HandlerKey> matches;
    private ConnectionGroup rule;
    private FHashSet links;
    private ArrayList<ResultNode> children;
    private int length;
    private ArrayList<ResultNode> dependents;
    private ResultNode parent;
    private ResultNode dependency;
    private int index;
    private Set<ResultNode> references;
    private boolean marked;
    private Connection mapping;
    private Chain fragment;
    private int depth;
    private boolean retry;
    private List<Connection> errors;
    private List<Connection> warnings;
    private List<Connection> infos;
    private ResultGroup group;
    private int rank;
    private int weight;
    private float score;
    private int startOffset;
    private int variableCount;
    private int endOffset;

}
