/*
 * Holds lookup maps from literals, class handlers and feature handlers to tree nodes, together
 * with a template tree that it maps to text positions. The first offset or text query runs a
 * TemplateFormatter once over the tree's layout and caches both the node-to-span map and the
 * formatted text. findNodeAt then walks from the layout's top-level children down to the deepest
 * node whose span contains the offset. The tree must be set before any offset query, and setTree
 * does not clear an already built cache.
 */
package com.velmetia.obf.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.template.Span;
import com.velmetia.obf.template.TemplateFormatter;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class NodeIndex {
	private Map<Literal, FeatureBinding> nodeMap;
	private Map<ClassHandler, List<TypeOfNode>> classNodes;
	private Map<FeatureHandler, List<TreeNode>> featureNodes;
	/**
	 * Only set and returned; nothing in this class acts on it, so it does not clear the cached
	 * offsets or text.
	 */
	private boolean dirty;
	private TreeSet<Variable> sortedNodes;
	private Template tree;

	/**
	 * Null until the first offset or text query; one formatter pass then fills it together with
	 * text, and both are kept from then on.
	 */
	private Map<TreeNode, Span> offsets;
	private StringBuilder text;

	public Map<FeatureHandler, List<TreeNode>> getFeatureNodes() {
		return featureNodes;
	}

	public void setFeatureNodes(Map<FeatureHandler, List<TreeNode>> featureNodes) {
		this.featureNodes = featureNodes;
	}

	/**
	 * @return the literals
	 */
	public Map<Literal, FeatureBinding> getNodeMap() {
		return nodeMap;
	}

	/**
	 * @param nodes the literals to set
	 */
	public void setNodeMap(Map<Literal, FeatureBinding> nodes) {
		this.nodeMap = nodes;
	}

	/**
	 * @return the classes
	 */
	public Map<ClassHandler, List<TypeOfNode>> getClassNodes() {
		return classNodes;
	}

	/**
	 * @param classes the classes to set
	 */
	public void setClassNodes(Map<ClassHandler, List<TypeOfNode>> classes) {
		this.classNodes = classes;
	}

	public void setTree(Template tree) {
		this.tree = tree;
	}

	public Template getTree() {
		return tree;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public TreeSet<Variable> getSortedNodes() {
		return sortedNodes;
	}

	public void setSortedNodes(TreeSet<Variable> nodes) {
		this.sortedNodes = nodes;
	}

	/**
	 * Checks only the layout's direct children here, then lets findChildAt descend; for an offset
	 * inside a top-level node and inside one of its sub-nodes, that sub-node or a deeper one is
	 * returned, and if no top-level child contains the offset the layout root itself is returned.
	 */
	public TreeNode findNodeAt(int offset) {
		if (offsets == null) {
			buildOffsets();
		}
		final Reference rootNode = tree.getLayout();
		if (rootNode != null) {
			for (Iterator<TreeNode> iterator = rootNode.childIterator(); iterator.hasNext();) {
				final TreeNode node = iterator.next();
				if (offsets.get(node).contains(offset)) {
					return findChildAt(node, offset);
				}
			}
		} else {
			throw new NullPointerException("rootNode is null");
		}
		return rootNode;
	}


	/**
	 * Gives the start of the node's span in the formatted text; a node the formatter produced no
	 * span for raises NullPointerException instead of returning a sentinel value.
	 */
	public int getOffset(TreeNode element) {
		if (offsets == null) {
			buildOffsets();
		}
		final Span span = this.offsets.get(element);
		if (span != null) {	return span.getStart(); }
		throw new NullPointerException("there is no node at this offset in map");
	}

	private void buildOffsets() {
		final TemplateFormatter formatter = new TemplateFormatter();
		formatter.visit(tree.getLayout(), null);

		offsets = formatter.getNodeSpans();
		text = formatter.getBuffer();

	}

	/**
	 * Depth-first: the first child whose span contains the offset is followed, children without a
	 * span are skipped, and the parent is returned when no child matches.
	 */
	private TreeNode findChildAt(TreeNode parent, int offset) {
		for (Iterator<TreeNode> iterator = parent.childIterator(); iterator.hasNext();) {
			final TreeNode node = iterator.next();
			final Span span = offsets.get(node);
			if (span != null && span.contains(offset)) {
				return findChildAt(node, offset);
			}
		}
		return parent;
	}

	public StringBuilder getText() {
		if (text == null) {
			buildOffsets();
		}
		return text;
	}

	public Map<TreeNode, Span> getOffsets() {
		if (offsets == null) {
			buildOffsets();
		}
		return offsets;
	}

}
