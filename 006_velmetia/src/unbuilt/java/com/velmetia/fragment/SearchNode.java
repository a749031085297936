/*
 * Forms one node of a search tree keyed by ResultNode. A new node is validated on construction:
 * the root registers its matcher's bindings, and other nodes are checked by the tree. A valid node
 * then collects the distinct depths of the keys on its path to the root. It is complete when their
 * count equals its rule's member count, which marks the root; otherwise the absent depths are
 * recorded. Each node also gathers Candidates keyed by HandlerKey, where calls to one alias method
 * are keyed by their second argument.
 */
package com.velmetia.fragment;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.Pending;
import com.velmetia.obf.context.AppContext;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.handlers.HandlerKey;
import com.velmetia.codegen.frontend.matching.ResultNode;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class SearchNode
{
	private final SearchTree tree;
	private final SearchNode parent;
	/**
	 * Insertion-ordered, so children are visited in creation order.
	 */
	private final Map<ResultNode, SearchNode> children;
    private final Matcher2 matcher;
	/**
	 * Null for complete or invalid nodes.
	 */
	private final TIntArrayList missingIndices;
	private final boolean valid;
	private final ResultNode key;
	private final boolean complete;
	private boolean marked;

	private MethodHandler aliasHandler;
	private List<Pending> pending;
	private Map<HandlerKey, Candidate> candidates;

	/**
	 * The matcher must exist before verify, which reads its bindings for the root. Example: rule
	 * count 3 with path depths {0,2} gives provided 2 and missing [1].
	 */
	public SearchNode(SearchTree tree, SearchNode parent, ResultNode element)
	{
		this.tree = tree;
		this.parent = parent;
		this.children = new LinkedHashMap<ResultNode, SearchNode>();
		this.key = element;
		this.matcher = new Matcher2(this);

		valid = verify();

		boolean complete = false;
		TIntArrayList missing = null;
		if (valid)
		{
			SearchNode leaf;
			SearchNode root = this;

			// A set, so repeated depths on the path count once.
			TIntHashSet actual = new TIntHashSet();
			for (leaf = this; leaf != null; leaf = leaf.parent)
			{
				root = leaf;
				actual.add(leaf.getKey().getDepth());
			}

			int required = element.getRule().getCount();
			int provided = actual.size();

			if (required == provided)
			{
				complete = true;
				root.setMarked(true);
			}
			else
			{
				missing = new TIntArrayList();

				for (int i = 0; i < required; i++)
				{
					if (!actual.contains(i))
						missing.add(i);
				}
			}
		}

		this.missingIndices = missing;
		this.complete = complete;
	}

	private boolean verify()
	{
		if (parent == null)
		{
			// The root registers the bindings of its matcher and is always valid;
			// every other node is verified by the tree.

            Iterator<Binding> i = matcher.getBindings();
            while (i.hasNext())
            {
	            Binding binding = i.next();

	            tree.register(this, binding);
            }

			return true;
		}

		return tree.verify(this);
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * A child is built and validated only on first request. An invalid child is still cached, so
	 * callers check isValid.
	 */
	public SearchNode getOrCreateChild(ResultNode result)
	{
		SearchNode node = children.get(result);
		if (node == null)
		{
			node = new SearchNode(tree, this, result);
			children.put(result, node);
		}

		return node;
	}

	public Map<ResultNode, SearchNode> getChildren()
	{
		return children;
	}

	public ResultNode getKey()
	{
		return key;
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * Returns -1 when no missing list exists, that is for complete or invalid nodes.
	 */
	public int getFirstMissing()
	{
		return missingIndices == null ? -1 : missingIndices.getQuick(0);
	}

	public SearchNode getParent()
	{
		return parent;
	}

	public TIntArrayList getMissingIndices()
	{
		return missingIndices;
	}

	public Matcher2 getMatcher()
	{
		return matcher;
	}

	public List<Pending> getPending()
	{
		if (pending == null)
			pending = new ArrayList<Pending>();

		return pending;
	}

	/**
	 * Turns true once getPending has been called, even if the list stays empty.
	 */
	public boolean hasPending()
	{
		return pending == null ? false : true;
	}

	/**
	 * Keeps one Candidate per HandlerKey. The first scope seen for a key is kept, and later calls
	 * only add pending updates to it.
	 */
	public void addCandidate(Scope scope, Pending updates)
	{
		if (candidates == null)
			candidates = new LinkedHashMap<HandlerKey, Candidate>();

		Expressible expression = scope.getExpression();

		// For a call to the alias handler, its second argument is used as the key
		boolean aliased = false;

		Expressible key = null;

		if (expression instanceof MethodCall)
		{
			MethodCall call = (MethodCall)expression;

			ConventionEntry ce = call.getConvention();
			if (ce != null)
			{
				FeatureHandler handler = ce.getFeatureHandler();
				if (handler != null && handler == getAliasHandler())
				{
					aliased = true;
					key = call.getArgument(1);
				}
			}
		}

		if (key == null)
			key = expression;

		// Expressions yielding equal keys share one candidate.
		HandlerKey hk = key.getLiteral3();

		Candidate candidate = candidates.get(hk);
		if (candidate == null)
		{
			candidate = new Candidate(scope, aliased);
			candidates.put(hk, candidate);
		}

		if (updates != null)
			candidate.addPending(updates);
	}

	/**
	 * Resolved once and cached; lookup failures are rethrown as unchecked exceptions.
	 */
	public MethodHandler getAliasHandler()
	{
		if (aliasHandler == null)
		{
			AppContext context = AppContext.getInstance();
			FeatureAccessModule accessModule = context.getFeatureAccessModule();

			try
			{
				ClassHandler class2 = accessModule.getClassHandler("com.velmetia.codegen.oaw.util.Utility");
				aliasHandler = class2.getMethod("getListAlias", new String[] {EObject.class.getName(), Collection.class.getName(), "com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput"});
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException(e);
			}
		}

		return aliasHandler;
	}

	/**
	 * Null until addCandidate is first called.
	 */
	public Map<HandlerKey, Candidate> getCandidates()
	{
		return candidates;
	}

	public boolean isMarked()
	{
		return marked;
	}

	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}
}
