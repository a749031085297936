package com.velmetia.conventions.parsing;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.ClassConventionNode;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.spans.SourceSpan;
import com.velmetia.obf.spans.SpanTrackingWriter;
import com.velmetia.obf.symbol.HandlerKey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Caches the handler mappings, the node maps and the node offsets of a
 * connection group. The class is not meant to be used in a multithreaded way.
 */
public class ConventionCache {

	/**
	 * flag to tell if the cache has changed.
	 */
	private boolean dirty;

	/**
	 * the handler mapping table.
	 */
	private Map<HandlerKey, ConventionEntry> handlerMap;

	/**
	 * Map feature handler -> nodes
	 */
	private Map<FeatureHandler, List<Node>> featureNodes;

	/**
	 * Map class handler -> class nodes
	 */
	private Map<ClassHandler, List<ClassConventionNode>> classNodes;

	/**
	 * the root connection group
	 */
	private ConnectionGroup root;

	/**
	 * sorted set of variables
	 */
	private TreeSet<Variable> sortedNodes;

	/**
	 * Built on first access from the AST of the current root and reused afterwards.
	 */
	private Map<Node, SourceSpan> offsetMap;
	private StringBuilder buffer;

	/**
	 * @return the featureNodes
	 */
	public Map<FeatureHandler, List<Node>> getFeatureNodes() {
		return featureNodes;
	}

	/**
	 * @param featureNodes
	 *            the featureNodes to set
	 */
	public void setFeatureNodes(Map<FeatureHandler, List<Node>> featureNodes) {
		this.featureNodes = featureNodes;
	}

	/**
	 * @return the handlerMap
	 */
	public Map<HandlerKey, ConventionEntry> getHandlerMap() {
		return handlerMap;
	}

	/**
	 * @param handlerMap
	 *            the handlerMap to set
	 */
	public void setHandlerMap(Map<HandlerKey, ConventionEntry> handlerMap) {
		this.handlerMap = handlerMap;
	}

	/**
	 * @return the classNodes
	 */
	public Map<ClassHandler, List<ClassConventionNode>> getClassNodes() {
		return classNodes;
	}

	/**
	 * @param classNodes
	 *            the classNodes to set
	 */
	public void setClassNodes(Map<ClassHandler, List<ClassConventionNode>> classNodes) {
		this.classNodes = classNodes;
	}

	/**
	 * @param root
	 *            the root to set
	 */
	public void setRoot(ConnectionGroup root) {
		this.root = root;
	}

	/**
	 * @return the root
	 */
	public ConnectionGroup getRoot() {
		return root;
	}

	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * @param dirty
	 *            the dirty to set
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return the sortedNodes
	 */
	public TreeSet<Variable> getSortedNodes() {
		return sortedNodes;
	}

	/**
	 * @param sortedNodes
	 *            the sortedNodes to set
	 */
	public void setSortedNodes(TreeSet<Variable> sortedNodes) {
		this.sortedNodes = sortedNodes;
	}

	/**
	 * return the innermost node covering the given offset, using the ast and the offsetMap
	 *
	 * @param offset
	 *            an offset in the source text
	 * @return the innermost node, or the root node if no child covers the offset
	 */
	public Node findNodeAt(int offset) {
		// The root must be set before this call, since the map is built from it.
		if (offsetMap == null) {
			buildOffsetMap();
		}
		Engine rootNode = root.getRootNode();
		if (rootNode == null) {
			throw new NullPointerException("rootNode is null");
		}

		// Only top-level children are checked here. The first child whose span contains the offset
		// wins, so with overlapping spans the earlier child is chosen.
		for (Iterator<Node> it = rootNode.childIterator(); it.hasNext();) {
			Node node = it.next();
			if (offsetMap.get(node).contains(offset)) {
				return findChildAt(node, offset);
			}
		}

		// An offset outside every top-level child yields the root node itself.
		return rootNode;
	}

	/**
	 * @param node
	 * @return the offset of node
	 */
	public int getOffset(Node node) {
		if (offsetMap == null) {
			buildOffsetMap();
		}
		// A node that the writer did not visit from the current root has no span, and this throws.
		SourceSpan thisSpan = offsetMap.get(node);
		if (thisSpan != null) {
			return thisSpan.getOffset();
		} else {
			throw new NullPointerException("there is no node at this offset in map");
		}
	}

	/**
	 * The writer walks the whole tree from the root and records one span per visited node.
	 */
	private void buildOffsetMap() {
		SpanTrackingWriter writer = new SpanTrackingWriter();
		writer.visitChild(root.getRootNode(), null);

		this.offsetMap = writer.getSpansByNode();
		this.buffer = writer.getStringBuilder();
	}

	/**
	 * Depth-first descent that skips children without a span. Returns the deepest node whose span
	 * contains the offset, or the parent if no child does.
	 */
	private Node findChildAt(Node parent, int offset) {
		for (Iterator<Node> it = parent.childIterator(); it.hasNext();) {
			Node child = it.next();
			SourceSpan span = offsetMap.get(child);
			if (span != null && span.contains(offset)) {
				return findChildAt(child, offset);
			}
		}
		return parent;
	}

	/**
	 * @return the buffer
	 */
	public StringBuilder getBuffer() {
		if (buffer == null) {
			buildOffsetMap();
		}
		return buffer;
	}

	/**
	 * @return the offsetMap
	 */
	public Map<Node, SourceSpan> getOffsetMap() {
		if (offsetMap == null) {
			buildOffsetMap();
		}
		return offsetMap;
	}

}
