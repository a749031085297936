package com.velmetia.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * Tree node holding two sets, assignment edges and expression nodes. Every add or remove is
 * mirrored on the other side through addLoopNode or removeLoopNode.
 */
public abstract class LoopNode extends TreeNode
{
	private static final long serialVersionUID = 1L;

	private boolean marked2;

	// assignment edges, 0..n
	private FHashSet edges;

	// expression nodes, 0..n
	private FHashSet nodes;

	private boolean enabled;

	/**
	 * Sets the marked2 flag.
	 * @param marked2 the new flag value
	 */
	public void setMarked2(boolean marked2)
	{
		this.marked2 = marked2;
	}

	/**
	 * Returns the marked2 flag.
	 * @return the flag value
	 */
	public boolean isMarked2()
	{
		return marked2;
	}

	/**
	 * Adds the given edge and links it back to this node.
	 * @param edge the edge to add
	 * @return true if the edge was added
	 */
	public boolean addEdge(Assignment edge)
	{
		// The set is created on the first add, and null edges are ignored. The back link is made
		// only when the edge is new, so adding a duplicate does not call addLoopNode again.
		boolean changed = false;

		if (edge != null)
		{
			if (edges == null)
				edges = new FHashSet();
			changed = edges.add(edge);
			if (changed)
			{
				edge.addCitation(this);
			}
		}
		return changed;
	}

	/**
	 * Removes the given edge and unlinks it from this node.
	 * @param edge the edge to remove
	 * @return true if the edge was removed
	 */
	public boolean removeEdge(Assignment edge)
	{
		// The edge is unlinked only if it was actually in the set, so removing an absent edge has
		// no side effects.
		boolean changed = false;

		if (edges != null && edge != null)
		{
			changed = edges.remove(edge);
			if (changed)
			{
				edge.removeChild(this);
			}
		}
		return changed;
	}

	/**
	 * Removes all edges.
	 */
	public void removeAllEdges()
	{
		// Each removal also unlinks the edge from this node.
		Iterator iterator = edgeIterator();
		while (iterator.hasNext())
		{
			removeEdge((Assignment)iterator.next());
		}
	}

	/**
	 * Returns true if the given edge is contained.
	 * @param edge the edge to test
	 * @return true if the edge is contained
	 */
	public boolean hasEdge(Assignment edge)
	{
		if (edges != null && edge != null && edges.contains(edge))
			return true;
		else
			return false;
	}

	/**
	 * Returns an iterator over the edges.
	 * @return an iterator over the edges
	 */
	public Iterator edgeIterator()
	{
		// A set that was never created counts as empty: the iterator is empty and the count is 0.
		// Reading never allocates the set.
		return edges == null ? FEmptyIterator.get() : edges.iterator();
	}

	/**
	 * Returns the edge count.
	 * @return the number of edges
	 */
	public int edgeCount()
	{
		return edges == null ? 0 : edges.size();
	}

	/**
	 * Adds the given node and links it back to this node.
	 * @param node the node to add
	 * @return true if the node was added
	 */
	public boolean addNode(Expressible node)
	{
		boolean changed = false;

		if (node != null)
		{
			if (nodes == null)
				nodes = new FHashSet();
			// Same rules as addEdge: null is ignored, and only a newly added node gets the back
			// link.
			changed = nodes.add(node);
			if (changed)
			{
				node.addReference(this);
			}
		}
		return changed;
	}

	/**
	 * Removes the given node and unlinks it from this node.
	 * @param node the node to remove
	 * @return true if the node was removed
	 */
	public boolean removeNode(Expressible node)
	{
		boolean changed = false;

		if (nodes != null && node != null)
		{
			changed = nodes.remove(node);
			if (changed)
			{
				node.removeReference(this);
			}
		}
		return changed;
	}

	/**
	 * Removes all nodes.
	 */
	public void removeAllNodes()
	{
		Iterator iterator = nodeIterator();
		while (iterator.hasNext())
		{
			removeNode((Expressible) iterator.next());
		}
	}

	/**
	 * Returns true if the given node is contained.
	 * @param node the node to test
	 * @return true if the node is contained
	 */
	public boolean hasNode(Expressible node)
	{
		if (nodes != null && node != null && nodes.contains(node))
			return true;
		else
			return false;
	}

	/**
	 * Returns an iterator over the nodes.
	 * @return an iterator over the nodes
	 */
	public Iterator nodeIterator()
	{
		return nodes == null ? FEmptyIterator.get() : nodes.iterator();
	}

	/**
	 * Returns the node count.
	 * @return the number of nodes
	 */
	public int nodeCount()
	{
		return nodes == null ? 0 : nodes.size();
	}

	public void setEnabled(boolean value)
	{
		enabled = value;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Edges and nodes are unlinked before the superclass disposal, so the other side drops its
	 * references to this node.
	 */
	@Override
	public void dispose()
	{
		removeAllEdges();
		removeAllNodes();
		super.dispose();
	}
}
