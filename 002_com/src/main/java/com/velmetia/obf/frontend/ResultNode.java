/*
 * Describes one result node: match, resolution and visit flags, bindings to a template, parse
 * node, tree node and assignment map, lazily computed source location and length delta, and
 * several lazily created collections of related nodes and mappings. Links to the container and to
 * the assignment map are kept two-way by their setters, which update the other side. Parent and
 * dependency-host links are one-way appends to the other node's lists. dispose() releases the
 * single-valued links and linked nodes and detaches the node from its container.
 */
package com.velmetia.obf.frontend;

import com.velmetia.obf.constraints.TemplateUtil;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.expressions.Literal;

public class ResultNode {
	private AssignmentMap source;

	/**
	 * The old map is unlinked only after the field is cleared, so a call back into this method
	 * during setOwner(null) finds nothing to change. Comparison is by reference.
	 */
	public boolean setSource(AssignmentMap output) {
		boolean changed = false;
		if (this.source != output) {
			AssignmentMap old = this.source;

			if (this.source != null) {
				this.source = null;
				old.setOwner(null);
			}

			this.source = output;
			if (output != null) {
				output.setOwner(this);
			}
			changed = true;
		}

		return changed;
	}

	public AssignmentMap getSource() {
		return this.source;
	}

	private boolean hidden;

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	private boolean matched = false;

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isMatched() {
		return this.matched;
	}

	public boolean isTerminal() {
		return false;
	}

	/**
	 * Created on first access and insertion-ordered, so markers keep the order in which they were
	 * added.
	 */
	private Set<Literal> markers;

	public Set<Literal> getMarkers() {
		if (this.markers == null) {
			this.markers = new LinkedHashSet();
		}

		return this.markers;
	}

	private Template binding;

	public boolean setBinding(Template binding) {
		boolean changed = false;

		if (this.binding != binding) {
			this.binding = binding;
			changed = true;
		}

		return changed;
	}

	public Template getBinding() {
		return this.binding;
	}

	/**
	 * A set, so adding a node twice is ignored; links are one-way and do not add this node to the
	 * other's set.
	 */
	private FHashSet linkedNodes;

	public boolean addLinkedNode(ResultNode node) {
		boolean changed = false;

		if (node != null) {
			if (this.linkedNodes == null) {
				this.linkedNodes = new FHashSet();
			}
			changed = this.linkedNodes.add(node);
		}
		return changed;
	}

	public boolean removeLinkedNode(ResultNode node) {
		boolean changed = false;

		if ((this.linkedNodes != null) && (node != null)) {
			changed = this.linkedNodes.remove(node);
		}
		return changed;
	}

	public void clearLinkedNodes() {
		if ((this.linkedNodes != null) && (this.linkedNodes.size() > 0))
			this.linkedNodes.clear();
	}

	public boolean containsLinkedNode(ResultNode node) {
		if ((this.linkedNodes == null) || (node == null)
				|| (!this.linkedNodes.contains(node))) {
			return false;
		}
		return true;
	}

	public Iterator<ResultNode> linkedNodeIterator() {
		return this.linkedNodes == null ? FEmptyIterator
				.<ResultNode> get() : this.linkedNodes.iterator();
	}

	public int getLinkedNodeCount() {
		return this.linkedNodes == null ? 0 : this.linkedNodes.size();
	}

	/**
	 * The parent/child tree filled by setParentNode, separate from container membership.
	 */
	private ArrayList<ResultNode> children;

	public List<ResultNode> getChildren() {
		if (this.children == null) {
			this.children = new ArrayList();
		}
		return this.children;
	}

	private int lengthDelta = -1;

	// Computed lazily on first access and cached afterwards.
	public int getLengthDelta() {
		// -1 marks "not yet computed". The value is processor depth minus mapping position, for
		// example 7 - 3 = 4. If the result itself is -1, it is recomputed on every call. Mapping
		// and processor must both be set, or this throws NullPointerException.
		if (this.lengthDelta == -1) {
			int length = getMapping().getPosition();
			this.lengthDelta = (getProcessor().getDepth() - length);
		}
		return this.lengthDelta;
	}

	private ArrayList<ResultNode> dependencyChildren;

	public List<ResultNode> getDependencyChildren() {
		if (this.dependencyChildren == null) {
			this.dependencyChildren = new ArrayList();
		}
		return this.dependencyChildren;
	}

	private boolean visited;

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isVisited() {
		return this.visited;
	}

	/**
	 * -1 means not computed; any of the three getters fills all of them at once from
	 * TemplateUtil.computeSegmentStats.
	 */
	private int startLine = -1;
	private int startColumn = -1;
	private int endLine = -1;

	public int getStartLine() {
		if (this.startLine == -1) {
			computeLocation();
		}
		return this.startLine;
	}

	public int getStartColumn() {
		if (this.startColumn == -1) {
			computeLocation();
		}
		return this.startColumn;
	}

	public int getEndLine() {
		if (this.endLine == -1) {
			computeLocation();
		}
		return this.endLine;
	}

	private void computeLocation() {
		// The array is read as start line, start column, end line.
		int[] location = TemplateUtil.computeSegmentStats(this);
		this.startLine = location[0];
		this.startColumn = location[1];
		this.endLine = location[2];
	}

	private boolean resolved = false;

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public boolean isResolved() {
		return this.resolved;
	}

	private ResultNode parentNode;

	public ResultNode getParentNode() {
		return this.parentNode;
	}

	/**
	 * Only appends this node to the parent's child list, so any earlier parent keeps its entry and
	 * a repeated call adds a duplicate. A null parent throws NullPointerException.
	 */
	public void setParentNode(ResultNode parent) {
		this.parentNode = parent;
		parent.getChildren().add(this);
	}

	private ResultNode dependencyHost;

	public ResultNode getDependencyHost() {
		return this.dependencyHost;
	}

	public void setDependencyHost(ResultNode parent) {
		// Same one-way append as setParentNode, but on the host's dependency list.
		this.dependencyHost = parent;
		parent.getDependencyChildren().add(this);
	}

	/**
	 * Each list stays null until its first add. The getters return an immutable empty list until
	 * then, so entries must be added through the add methods.
	 */
	private List<ParseNode> inputMappings;
	private List<ParseNode> outputMappings;
	private List<ParseNode> errorMappings;

	public void addInputMapping(ParseNode input) {
		if (this.inputMappings == null) {
			this.inputMappings = new ArrayList();
		}
		this.inputMappings.add(input);
	}

	public List<ParseNode> getInputMappings() {
		if (this.inputMappings == null) {
			return Collections.emptyList();
		}
		return this.inputMappings;
	}

	public void addOutputMapping(ParseNode output) {
		if (this.outputMappings == null) {
			this.outputMappings = new ArrayList();
		}
		this.outputMappings.add(output);
	}

	public List<ParseNode> getOutputMappings() {
		if (this.outputMappings == null) {
			return Collections.emptyList();
		}
		return this.outputMappings;
	}

	public void addErrorMapping(ParseNode error) {
		if (this.errorMappings == null) {
			this.errorMappings = new ArrayList();
		}
		this.errorMappings.add(error);
	}

	public List<ParseNode> getErrorMappings() {
		if (this.errorMappings == null) {
			return Collections.emptyList();
		}
		return this.errorMappings;
	}

	public int getChildCount() {
		return this.children == null ? 0 : this.children.size();
	}

	public int getDependencyChildCount() {
		return this.dependencyChildren == null ? 0
				: this.dependencyChildren.size();
	}

	/**
	 * Depth, priority, order and rank all start at -1 until set.
	 */
	private int depth = -1;

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getDepth() {
		return this.depth;
	}

	public Iterator childIterator() {
		return (this.children == null) || (this.children.size() == 0) ? FEmptyIterator
				.get() : this.children.iterator();
	}

	private int priority = -1;

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return this.priority;
	}

	private int order = -1;

	public int getOrder() {
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	private int rank = -1;

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return this.rank;
	}

	/**
	 * Starts as NaN meaning unset; every comparison with NaN is false, so test for it with
	 * Float.isNaN.
	 */
	private float confidence = (0.0F / 0.0F);

	public float getConfidence() {
		return this.confidence;
	}

	public void setConfidence(float confidence) {
		this.confidence = confidence;
	}

	private Set<ResultNode> relatedNodes;

	public Set<ResultNode> getRelatedNodes() {
		if (this.relatedNodes == null) {
			this.relatedNodes = new LinkedHashSet();
		}
		return this.relatedNodes;
	}

	private ResultContainer container;

	public boolean setContainer(ResultContainer container) {
		boolean changed = false;

		// Trace: moving from container X to Y clears the field, then X.removeChild calls
		// setContainer(null), which now finds no change and returns false. Then Y.addChild calls
		// setContainer(Y), which finds the field already equal and stops.
		if (this.container != container) {
			ResultContainer old = this.container;

			if (this.container != null) {
				this.container = null;
				old.removeChild(this);
			}

			this.container = container;
			if (container != null) {
				container.addChild(this);
			}
			changed = true;
		}

		return changed;
	}

	public ResultContainer getContainer() {
		return this.container;
	}

	private ParseNode mapping;

	public boolean setMapping(ParseNode mapping) {
		boolean changed = false;

		if (this.mapping != mapping) {
			this.mapping = mapping;
			changed = true;
		}

		return changed;
	}

	public ParseNode getMapping() {
		return this.mapping;
	}

	private TreeNode processor;

	public boolean setProcessor(TreeNode processor) {
		boolean changed = false;

		if (this.processor != processor) {
			this.processor = processor;
			changed = true;
		}

		return changed;
	}

	public TreeNode getProcessor() {
		return this.processor;
	}

	@Override
	public String toString() {
		return TemplateUtil.describeSegment(this, false, false).toString();
	}

	/**
	 * Container detachment runs last, after the other references are released. The child, marker,
	 * related and mapping collections are left as they are.
	 */
	public void dispose() {
		setSource((AssignmentMap) null);
		setBinding((Template) null);
		clearLinkedNodes();
		setMapping((ParseNode) null);
		setProcessor(null);
		setContainer((ResultContainer) null);
	}
}
