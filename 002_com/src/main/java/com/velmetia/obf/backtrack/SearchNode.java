package com.velmetia.obf.backtrack;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Method;
import com.velmetia.obf.plugin.Activator;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A search node represents an element inside the search tree generated during
 * the runtime of the fragment finder.
 */
public class SearchNode
{
	/**
	 * The scope builder that created the node
	 */
	private final ScopeRegistry builder;

	/**
	 * The parent of the node, might be null for the root
	 */
	private final SearchNode parent;

	/**
	 * Child search nodes by result node
	 */
	private final Map<ResultNode, SearchNode> children;

	/**
	 * The state used for validation, registers all the expression that show up
	 * inside the mapping
	 */
	private final LocalScope state;

	/**
	 * If this search node covers the full scope
	 */
	private final boolean complete;

	/**
	 * If the node is accepted
	 */
	private final boolean accepted;

	/**
	 * The list of all the nodes that are missing from
	 * the mapping to the template
	 */
	private final TIntArrayList missingIndices;

	/**
	 * The result node that the search node represents
	 */
	private final ResultNode node;
	/**
	 * The method handler for getListAlias
	 */
	private MethodHandler handler;

	/**
	 * List of all single variable accesses that were found for this node
	 */
	private List<SingleVariableAccess> items;

	/**
	 * Set on the root once a complete search node was created below it
	 */
	private boolean done;
	/**
	 * Loop groups keyed by the literal of the iterated element. Created lazily by addToGroup and
	 * null until its first call.
	 */
	private Map<Literal, PartIdIndex> groups;

	/**
	 * Creates a new node with the given parent
	 *
	 * @param builder
	 *            the builder that creates the state
	 * @param parent
	 *            the parent of the new node
	 * @param node
	 *            the result node that the current Search node represents
	 */
	public SearchNode(final ScopeRegistry builder, final SearchNode parent, final ResultNode node)
	{
		// Remember builder
		this.builder = builder;
		// Remember parent
		this.parent = parent;

		// Initialize children mapping
		this.children = new LinkedHashMap<ResultNode, SearchNode>();

		// Register node
		this.node = node;

		// Create local scope
		this.state = new LocalScope(this);

		// Validate the node
		accepted = accept();

		// Determine the missing indices
		if (accepted)
		{
			// Setup the list of tracked nodes
			TIntHashSet contained = new TIntHashSet();
			// Walk back to root recording the ranks
			SearchNode current = this, last;
			// This collects the distinct ranks on the path from this node up to the root. After
			// the loop, last is the root.
			do
			{
				// Take current
				last = current;
				// Add the template index
				contained.add(current.getNode().getRank());
				// Step back
				current = current.parent;
			} while (current != null);

			// Get the number of positions of the template
			int pos = node.getBinding().getPosition();
			// Completeness is judged by count. For example, with 3 positions and ranks {0, 2} on
			// the path, missingIndices is [1] and getFirstMissing returns 1.
			if (pos != contained.size())
			{
				missingIndices = new TIntArrayList();
				for (int i = 0; i < pos; i++)
				{
					// Check if we're missing an index
					if (!contained.contains(i))
					{
						// Add the leftover position
						missingIndices.add(i);
					}
				}

				// Mark as not complete yet
				complete = false;
			}
			else
			{
				complete = true;
				// The flag is set on the root, not on this node, so the root tells whether any
				// complete node exists below it.
				last.setDone(true);
				missingIndices = null;
			}
		}
		else
		{
			// No complete search state possible
			missingIndices = null;
			// A rejected node is neither complete nor has missing indices, so getFirstMissing
			// returns -1 for it just as for a complete node.
			complete = false;
		}
	}

	/**
	 * Validate the search state
	 *
	 * @return true if the state was accepted
	 */
	private boolean accept ()
	{
		// At roots, just validate the data available in the scope directly
		if (parent == null)
		{
			// Locate the children of the state
			Iterator<Expression> it = state.bindingIterator();
			// The result of checkMember does not influence acceptance: a root is always accepted.
			while (it.hasNext())
			{
				Expression child = it.next();

				// Check only members
				builder.checkMember(this, child);
			}

			// Root nodes are accepted
			return true;
		}

		// Check based on accepted information
		return builder.validate(this);
	}

	/**
	 * Returns if the node represents a valid and meaningful state inside the
	 * search tree
	 *
	 * @return true if the node represents a meaningful state
	 */
	public boolean getAccepted ()
	{
		return accepted;
	}

	/**
	 * Returns the subnode for the passed result node. It is created on-demand
	 * if missing.
	 *
	 * @param node the result node used for accessing the child
	 * @return the search node initialized with the given subnode
	 */
	public SearchNode getChild (final ResultNode node)
	{
		// Check for existing child
		SearchNode sn = children.get(node);

		// Create it now and remember it
		if (sn == null)
		{
			// Create the data
			sn = new SearchNode(builder, this, node);
			// Store
			children.put(node, sn);
		}

		// Return the child node
		return sn;
	}

	/**
	 * This is the live map, in order of first getChild call per result node.
	 */
	public Map<ResultNode, SearchNode> getChildren ()
	{
		return children;
	}

	/**
	 * Return the node represent by the search node
	 *
	 * @return a node
	 */
	public ResultNode getNode ()
	{
		return node;
	}

	/**
	 * @return whether the node covers all positions of the template
	 */
	public boolean getComplete ()
	{
		return complete;
	}

	/**
	 * Return the index of one of the missing indices
	 *
	 * @return a missing index, -1 if none
	 */
	public int getFirstMissing ()
	{
		// Indices were added in ascending order, so this is the lowest missing position.
		return missingIndices == null ? -1 : missingIndices.getQuick(0);
	}

	/**
	 * @return the parent
	 */
	public SearchNode getParent ()
	{
		return parent;
	}

	/**
	 * @return the missingIndices
	 */
	public TIntArrayList getMissingIndices ()
	{
		return missingIndices;
	}

	/**
	 * @return the state
	 */
	public LocalScope getState ()
	{
		return state;
	}

	public List<SingleVariableAccess> getItems ()
	{
		// Calling this creates the list, so hasItems is true afterwards even if nothing was added.
		if (items == null)
		{
			items = new ArrayList<SingleVariableAccess>();
		}

		return items;
	}

	public boolean hasItems()
	{
		return items != null;
	}

	/**
	 * The loop is grouped by the literal of what it iterates. When that is a call bound to the
	 * getListAlias handler, the second argument is used instead and the group is marked as alias.
	 * A null access only makes sure the group exists.
	 */
	public void addToGroup (final Loop loop, final SingleVariableAccess access)
	{
		// Check for uninitialized groups map
		if (groups == null)
		{
			groups = new LinkedHashMap<Literal, PartIdIndex>();
		}

		// Get graph
		Expressible graph = loop.getGraph();
		// The element we actually grouping by
		Expressible actualGraph = null;
		// Whether the loop iterates over an alias
		boolean alias = false;
		// Check for an alias call
		if (graph instanceof Method)
		{
			// Check method identity
			Method m = (Method) graph;
			FeatureBinding fb = m.getKind();
			if (fb != null)
			{
				FeatureHandler fh = fb.getFeatureHandler();
				// This is an identity comparison with the cached handler instance.
				if (fh != null && fh == getHandler())
				{
					// Yes, use second argument
					actualGraph = m.getParameterAt(1);
					alias = true;
				}
			}
		}

		// Use base item if necessary
		if (actualGraph == null)
			actualGraph = graph;

		// Find the proper group for the loop
		Literal key = actualGraph.getCache();
		PartIdIndex part = groups.get(key);
		if (part == null)
		{
			// The first loop registered for a key fixes the group's loop and alias flag. Later
			// loops with the same key only add accesses.
			part = new PartIdIndex(loop, alias);
			groups.put(key, part);
		}

		// Add the access registration if necessary
		if (access != null)
		{
			part.register(access);
		}
	}

	/**
	 * @return the handler
	 */
	public MethodHandler getHandler ()
	{
		// Get method definition
		if (handler == null)
		{
			// The handler is looked up once and cached on this search node.
			FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();
			try
			{
				// Get the handler of the utility class
				ClassHandler classHandler = fam.getClassHandler("com.velmetia.codegen.oaw.util.Utility");
				// Prepare signature
				String[] signatures = new String[] {EObject.class.getName(), Collection.class.getName(), "com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput"};
				// Attach to method
				handler = classHandler.getMethod("getListAlias", signatures);
			}
			catch (ClassNotFoundException e)
			{
				// Lookup failures are rethrown unchecked, so callers of addToGroup see them as
				// runtime errors.
				throw new RuntimeException(e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException(e);
			}
		}
		return handler;
	}

	/**
	 * @return the groups
	 */
	public Map<Literal, PartIdIndex> getGroups ()
	{
		// Null until addToGroup has been called on this node.
		return groups;
	}

	/**
	 * @return the done
	 */
	public boolean getDone ()
	{
		return done;
	}

	/**
	 * @param done the done to set
	 */
	public void setDone (final boolean done)
	{
		this.done = done;
	}
}
