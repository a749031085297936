/*
 * Prepares each template node for processing by recording the fragments that must be passed
 * through to reach it. The node's own ancestors become its fragment list, ordered outermost first,
 * and the bodies on a path from a root connection group to the node's group supply the pending
 * fragments. A loop whose handler is queried by a variable in the node's context becomes the
 * node's scope. The listener is set to the first group on the path, and the template body is then
 * visited.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.ast.Assignment3;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.TemplateNode;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.codegen.reverse.messages.TemplateErrorCode;
import com.velmetia.obf.nodes.ConditionFragment;
import com.velmetia.obf.nodes.IncludedRootFragment;
import com.velmetia.obf.nodes.LoopFragment;
import com.velmetia.obf.references.ReferenceUtils;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.visitor.AbstractVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class PathOrderer
	extends AbstractVisitor<VisitContext>
	{
	@Override
	public boolean isStructural ()
		{
		return true;
		}

	@Override
	public void visitTemplateNode
		(	final TemplateNode							node,
			final VisitContext								caContext)
		{
		// Both lists are cleared first, so a repeated visit does not append everything twice.
		node
			.getFragments ()
			.clear ();
		node
			.getPendingFragments ()
			.clear ();

		// 0. Ermitteln des Pfad vom Root zur Node (inkl. Node selber)
		final List<Body>	pathList
			= findEntryPath (node, caContext);
		final List<Fragment<?>>				flist
			= buildFragmentList (node);

		// The list still runs from the node outwards, so the first matching loop is the innermost
		// one, and the labelled break stops at that match.
		header:
			for (final Fragment<?> fragment : flist)
				{
				if (!(fragment instanceof LoopFragment))
					continue;

				final LoopFragment			loop
					= (LoopFragment) fragment;
				final HandlerKey								key
					= loop.getLoop ().getHandler ().getHandlerKey ();

				for (final Iterator<Variable> vars
							= node.getContext ().getVariables ();
						vars.hasNext ();)
					if (ReferenceUtils.referencesHandler (vars.next (), key, true))
						{ // Der Handler des Loop wird an einer Variablen abgefragt, der Scope
						  // ist somit gefordert.
						node.setScope
							(loop.getLoop ());

						break header;
						}
				}

		// Reversed so that the outermost fragment comes first.
		Collections.reverse (flist);

		node
			.getFragments ()
			.addAll (flist);

		for (final Body pathStep : pathList)
			{
			final List<Fragment<?>>			pelist
				= buildFragmentList (pathStep);

			Collections.reverse (pelist);

			node
				.getPendingFragments ()
				.addAll (pelist);
			}

		final ConnectionGroup						first;

		// The path is empty when the node's group has no inputs or when no path was found, and
		// then the node's own group is the listener.
		if (pathList.size () > 0)
			first = pathList.get (0).getConnectionGroup ();
		else
			first = node.getConnectionGroup ();

		node.setListener (first);

		visit ((Node) node.getTemplateBody (), caContext);
		}

	// 1. Ermittle den Pfad vom Root (inkl.) bis zur Node (exkl.)
	private List<Body>	findEntryPath
		(	final TemplateNode							node,
			final VisitContext								caContext)
		{
		final Stack<Body>	pathStack
			= new Stack<> ();

		// On failure the stack is empty again, because each failed step popped its item, so only
		// the message is logged.
		if (!searchPathTo (pathStack, node.getConnectionGroup ()))
			caContext.getMessageLog ().addMessage
				(	TemplateErrorCode.FILE_NODE_OPTIMIZER_NO_WAY_TO_ENTRY_TEMPLATE,
					new Object[] {node.getConnectionGroup ().getName ()});

		Collections.reverse (pathStack);

		return pathStack;
		}

	/**
	 * Searches depth-first backwards through the group inputs until it reaches a group with no
	 * inputs. Bodies already on the stack are skipped, which stops cycles, and bodies without a
	 * group are ignored. Example: G3 has input B2 (group G2), and G2 has input B1 (group G1, no
	 * inputs); the stack ends as B2, B1, and the caller reverses it to B1, B2.
	 */
	private boolean searchPathTo
		(	final Stack<Body>	pathStack,
			final ConnectionGroup						cGroup)
		{
		if (cGroup.getInputCount () == 0)
			return true;

		for (Iterator<Body>	items
					= cGroup.getInputs ();
				items.hasNext ();)
			{
			final Body				item
				= items.next ();

			if (pathStack.contains (item))
				continue;

			final ConnectionGroup				tGroup
				= item.getConnectionGroup ();

			if (tGroup == null)
				continue;

			pathStack.add (item);

			if (searchPathTo (pathStack, tGroup))
				return true;

			pathStack.pop ();
			}

		return false;
		}

	// ermittelt die notwendige Verarbeitungsliste für den definierten Knoten
	private List<Fragment<?>> buildFragmentList (final Node node)
		{
		final List<Fragment<?>>				fragments
			= new ArrayList<> ();

		Node									walk
			= node;

		while (walk != null)
			{
			if (walk instanceof Scope)
				{
				final Scope loop
					= (Scope) walk;

				fragments.add
					(	new LoopFragment (loop, true));
				}
			else
			if (walk instanceof Conditional)
				{
				final Conditional			condition
					= (Conditional) walk;

				fragments.add
					(	new ConditionFragment
							(	condition.getCondition (),
								true));
				}
			else
			if (walk instanceof Assignment3)
				{
				final Assignment3			whiteSpace
					= (Assignment3) walk;

					fragments.add
					(	new ConditionFragment
							(	whiteSpace.getCondition (),
								true));

				final Conditional			whiteParent
					= (Conditional) walk.getParent ();

				fragments.add
					(	new ConditionFragment
							(	whiteParent.getCondition (),
								false));

				for (final Iterator<Assignment3> cases
							= whiteParent.getCases ();
						cases.hasNext ();)
					{
					final Assignment3				caseItem
						= cases.next ();

					if (caseItem == whiteSpace)
						break;

					fragments.add
						(	new ConditionFragment
								(	caseItem.getCondition (),
									false));
					}

				walk = whiteParent;
				}
			else
			if (walk instanceof Body)
				{
				final Body					included
					= (Body) walk;

				fragments.add
					(	new IncludedRootFragment (included, false));
				}

			walk = walk.getParent ();
			}

		return fragments;
		}

	@Override
	public void visitExpressionWrapper
		(	final ExpressionWrapper						expression,
			final VisitContext								caContext)
		{
		}
	}
