package com.velmetia.obf.constraints;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.messages.LogMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Singleton that finds the parse node belonging to a resolver by walking a context's owner, its
 * predecessors and its parents.
 */
public class PathFinder
{
	private static PathFinder instance;


	private PathFinder()
	{
	}


	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static PathFinder getInstance()
	{
		if (instance == null) instance = new PathFinder();
		return instance;
	}


	/**
	 * Finds the parse node for a given resolver. Looks at the owner of the context and, if the
	 * owner does not belong to the resolver, at the fragment mappings of its parse session.
	 *
	 * @param resolver the resolver
	 * @param ctx      the context
	 * @return The result node, or null if the context is not lenient or no node was found.
	 */
	public ParseNode findNode(Resolver resolver, WalkContext ctx)
	{
		ParseNode match = ctx.getOwner();

		// Non-lenient contexts never get a node. A lenient context without an owner also yields
		// null, with no report.
		if (!ctx.isLenient() || match == null)
		{
			return null;
		}

		// Identity comparison: the owner is used directly only when its token is this exact
		// resolver object.
		if (match.getToken() != resolver)
		{
			ResultContainer session = match.getParseSession();
			// Without a parse session the result is null and nothing is reported. Only a session
			// that lacks a mapping for the resolver triggers the report below.
			match = session != null ? session.getFragmentMappings().get(resolver) : null;

			// the parse session has no node for the resolver; report it
			if (match == null && session != null)
			{
				ctx.getReporter().report(LogMessage.NO_QUEUE_ELEM_FOUND);
				return match;
			}
		}

		return match;
	}


	/**
	 * Recursive search for the parse node of a resolver, starting from the owner of the
	 * context.
	 *
	 * @param resolver
	 *            the resolver to search for
	 * @param ctx
	 *            the context whose owner the search starts from
	 * @param breadcrumbStack
	 *            the stack of parent nodes on the current search path, or null
	 * @return the result node to use a resolution for the resolver, or null if such a node
	 *         wasn't found
	 */
	public ParseNode findNodeOnStack(Resolver resolver, WalkContext ctx,
			Stack<ResultNode> breadcrumbStack)
	{
		ParseNode match = null;

		// as in findNode, this is no op if not lenient
		if (!ctx.isLenient())
		{
			return null;
		}

		// The owner of ctx must not be null here, because the recursive search reads it without a
		// check.
		match = findNodeRecursive(resolver, breadcrumbStack, ctx);

		// nothing found on any path; report it
		if (match == null)
		{
			// One report for the whole search, not one per failed branch.
			ctx.getReporter().report(LogMessage.NO_QUEUE_ELEM_FOUND);
		}

		return match;
	}


	/**
	 * Internal recursive search; follows the predecessor and the parent nodes of the owner.
	 *
	 * @return the matching node, or null
	 */
	private ParseNode findNodeRecursive(Resolver resolver, Stack<ResultNode> breadcrumbStack,
			WalkContext ctx)
	{
		ParseNode match = null;
		ParseNode owner = ctx.getOwner();

		ResultNode pred = owner.getPredecessorNode();
		ResultNode parent = null;

		/*
		* The breadcrumb stack (if given) collects the parent nodes of the search path.
		*
		*  1. if there's a predecessor for the owner, the parent of the owner is pushed
		*  2. if there's no predecessor, the top of the stack is popped when it is the
		*     parent of the owner
		*/
		if (breadcrumbStack != null)
		{
			// Stack changes happen before the token test and are not undone when a branch returns
			// null. The stack therefore keeps the parent of every visited node that has a
			// predecessor.
			if (pred != null)
			{
				// case 1
				breadcrumbStack.push(owner.getParentNode());
			}
			else if (breadcrumbStack.size() > 0)
			{
				// case 2
				parent = owner.getParentNode();

				// only pop the stack if its top is the parent
				if (breadcrumbStack.peek() == parent)
				{
					breadcrumbStack.pop();
				}
			}
		}

		/*
		* the resolver is searched in
		*   1. the owner itself
		*   2. the predecessor node
		*   3. the parent node
		*/
		if (owner.getToken() == resolver)
		{
			// Children are examined only when a stack top exists and the owner has children;
			// otherwise the owner itself is the match.
			if (breadcrumbStack != null && breadcrumbStack.size() > 0 && owner.childCount() > 0)
			{
				parent = breadcrumbStack.peek();

				// prefer the node that belongs to the parent on top of the stack
				if (owner.getParentNode() == parent)
				{
					match = owner;
				}
				else
				{
					// The first child whose parent is the current stack top wins.
					for (Iterator<ParseNode> iter = owner.childIterator(); iter.hasNext();)
					{
						ParseNode node = iter.next();
						if (node.getParentNode() == parent)
						{
							match = node;
							break;
						}
					}

					// fallback; return the owner
					if (match == null)
					{
						match = owner;
					}
				}
			}
			else
			{
				match = owner;
			}
		}
		else if (resolver.getDepth() > owner.getPosition())
		{
			return null;
		}
		else
		{
			// Predecessor first, then parent; the first non-null result ends the search.
			if (pred != null)
			{
				WalkContext state = pred.getMapping().getState();
				if ((match = findNodeRecursive(resolver, breadcrumbStack, state)) != null)
				{
					return match;
				}
			}

			// use the parent node if it isn't the parent of the predecessor node
			if ((parent = owner.getParentNode()) != null
					&& (pred == null || pred.getParentNode() != parent))
			{
				WalkContext state = parent.getMapping().getState();
				if ((match = findNodeRecursive(resolver, breadcrumbStack, state)) != null)
				{
					return match;
				}
			}
		}

		return match;
	}


	/**
	 * Finds the template that owns a parse state of a frame.
	 *
	 * @param frameNode the frame node
	 * @return the owning template, or null
	 */
	public MacroInvocation findOwningTemplate(ParseNode frameNode)
	{
		MacroInvocation owner = null;

		// directly if it's a root node
		if ((owner = frameNode.getIncludedRootNode()) != null)
		{
			return owner;
		}

		ResultNode parent = frameNode.getParentNode();

		// without a predecessor the search stops here
		if (frameNode.getPredecessorNode() == null)
		{
			return null;
		}

		return findOwningTemplate(parent.getMapping());
	}


	/**
	 * @param resolver the resolver to find a parent segment for
	 * @param ctx      the context
	 * @return the parent node of the resolver's node, or null if it has no predecessor or the
	 *         parent has no processor, mapping or state
	 */
	public ResultNode findLinkedSegment(Resolver resolver, WalkContext ctx)
	{
		ResultNode parent = null;

		if (ctx == null)
		{
			return null;
		}

		// May report NO_QUEUE_ELEM_FOUND as a side effect, even though this method only returns
		// null then.
		ParseNode target = findNode(resolver, ctx);
		if (target == null)
		{
			return null;
		}

		ResultNode pred = target.getPredecessorNode();
		if (pred == null)
		{
			return null;
		}

		parent = target.getParentNode();
		if (parent == null)
		{
			return null;
		}

		com.velmetia.obf.cfg.TreeNode segment = parent.getProcessor();
		if (segment == null)
		{
			return null;
		}

		ParseNode parentState = parent.getMapping();
		if (parentState == null)
		{
			return null;
		}

		// finally check if we really have a valid relation
		if (parentState.getState() == null)
		{
			return null;
		}

		return parent;
	}


	/**
	 * The start frame is included only if it is reached as a parent. Order is first discovery and
	 * duplicates are dropped. start is added to the related nodes of every collected parent. With
	 * walkIntoSegments, dependents are followed too.
	 */
	public Set<ResultNode> collectSegments(ResultNode start, boolean walkIntoSegments)
	{
		Set<ResultNode> nestingFrames;
		Set<ParseNode> cycleCheck = null;

		if (walkIntoSegments)
		{
			// the set is shared by all recursion steps
			cycleCheck = new LinkedHashSet<>();
		}

		nestingFrames = new LinkedHashSet<>();
		walkSegments(start, start.getMapping(), walkIntoSegments, nestingFrames, cycleCheck);

		return nestingFrames;
	}


	/**
	 * Keeps duplicates in visiting order. Dependents are not followed, and with a null origin no
	 * related-node links are added.
	 */
	public List<ResultNode> listSegments(ResultNode start)
	{
		List<ResultNode> nestingFrames = new ArrayList<>();
		walkSegments(null, start.getMapping(), false, nestingFrames, null);
		return nestingFrames;
	}


	private void walkSegments(ResultNode origin, ParseNode pode, boolean walkIntoSegments,
			Collection<ResultNode> nesting, Set<ParseNode> cycleCheck)
	{
		ResultNode parent = null;

		do
		{
			/*
			 * at first search for node dependencies
			 */
			if (walkIntoSegments && pode.dependentCount() > 0 && cycleCheck.add(pode))
			{
				for (Iterator<ParseNode> iter = pode.dependentIterator(); iter.hasNext();)
				{
					walkSegments(origin, iter.next(), true, nesting, cycleCheck);
				}
			}

			/*
			 * continue with the parent node if there is also a predecessor
			 */
			parent = pode.getParentNode();
			ResultNode pred = pode.getPredecessorNode();
			// A parent is followed only when a predecessor also exists, the same stop rule as
			// findOwningTemplate and computeSegmentStats.
			if (parent != null && pred != null)
			{
				nesting.add(parent);
				if (origin != null) parent.getRelatedNodes().add(origin);
				pode = parent.getMapping();
			}
			else
			{
				pode = null;
			}
		}
		while (pode != null);
	}
}
