/*
 * Rebuilds the argument list and filter of each Variable that sits under a Lookup from the
 * fragments that can follow it. The SuccessorAnalyzer collects the successor fragments,
 * collectFragments turns them into a list of LiteralNodes, and a filter is then created from the
 * variable's convention. When any successor cannot be expressed as a literal, the argument list is
 * left null.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.obf.analysis.SuccessorAnalyzer;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Lookup;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.filter.FilterFactory;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.nodes.EofSequenceFragment;
import com.velmetia.obf.nodes.LiteralNode;
import com.velmetia.obf.nodes.SpecialNode;
import com.velmetia.obf.nodes.WhitespaceNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.visitor.AbstractVisitor;

import java.util.List;

public class FragmentMerger
	extends AbstractVisitor<VisitContext>
	{
	private final SuccessorAnalyzer		rules
		= new SuccessorAnalyzer ();

	@Override
	public boolean isStructural ()
		{
		return true;
		}

	@Override
	public void visitVariable
		(	final Variable							variable,
			final VisitContext								caContext)
		{
		// Both are reset for every variable, so a variable outside a Lookup ends up with neither.
		variable.setArgList (null);
		variable.setFilter (null);

		if (!(variable.getParent () instanceof Lookup))
			return;

		final ErrorReporter						msgLog
			= caContext.getMessageLog ();
		final Node								eNode
			= variable.findSuccessor (null);

		// The successors start from the node returned by findSuccessor(null), and a null result
		// from collectFragments is stored as it is.
		variable.setArgList
			(collectFragments
				(rules.collectSuccessors
					(	eNode,
						null,
						true,
						true,
						true,
						true,
						false,
						null,
						msgLog)));

		final ContentConvention2					convention
			= variable.getConvention ();

		if (convention == null)
			return;

		variable.setFilter (FilterFactory.create (variable, convention, msgLog));
		}

	/**
	 * Maps each fragment to a LiteralNode. It returns null as soon as one fragment cannot be
	 * mapped: an end-of-file literal, a special node without usable whitespace, a short or badly
	 * ending EOF sequence, or any other fragment type.
	 */
	private List<LiteralNode> collectFragments
		(	final List<AbstractFragment<?>>					fragments)
		{
		if (fragments == null)
			return null;

		final List<LiteralNode>				result
			= rules.createLiteralList ();

		for (final AbstractFragment<?> fragment : fragments)
			{
			if (fragment instanceof LiteralNode)
				{
				final LiteralNode			lNode
					= (LiteralNode) fragment;

				if (lNode.getNode () == SuccessorAnalyzer.EOF_LITERAL)
					return null;

				result.add (lNode);

				continue;
				}

			if (fragment instanceof SpecialNode)
				{
				final SpecialNode			specialNode
					= (SpecialNode) fragment;
				boolean						whiteFound
					= false;
				int							idx
					= 0;

				final List<Fragment<?>>				subFragments
					= specialNode.getFragments ();

				// Empty whitespace nodes are stepped over, and the first non-empty one becomes a
				// literal carrying the sub-fragments before it. When the special node has rules,
				// every non-empty whitespace is skipped, so none is found and the method returns
				// null.
				for (final Fragment<?> subFragment : subFragments)
					{
					if (subFragment instanceof WhitespaceNode)
						{
						final WhitespaceNode	wsNode
							= (WhitespaceNode) subFragment;

						if (wsNode.isEmpty ())
							{
							++idx;

							continue;
							}

						final List<Body>			ruleList
							= specialNode.getRules ();

						if (ruleList.size () > 0)
							continue;

						final Literal			wsNodeRep
							= wsNode.getText ();
						final List<Fragment<?>>				prevFragList
							= subFragments.subList (0, idx);

						// An equivalent entry is added only once, so two special nodes with the
						// same whitespace and prefix yield a single literal.
						if	(!containsEquivalent
									(	result,
										wsNodeRep,
										prevFragList,
										ruleList))
							{
							result.add
								(	new LiteralNode
										(	wsNodeRep,
											prevFragList,
											ruleList,
											true));
							}

						whiteFound = true;

						break;
						}

					++idx;
					}

				if (!whiteFound)
					return null;

				continue;
				}

			if	(fragment instanceof EofSequenceFragment)
				{
				final EofSequenceFragment	eNode
					= (EofSequenceFragment) fragment;
				final List<Fragment<?>>				fragList
					= eNode.getFragments ();
				final int					fCount
					= fragList.size ();

				if (fCount <= 1)
					return null;

				// The whitespace is taken from the second-to-last fragment, for example index 1 of
				// three, so fewer than two fragments leave nothing to take.
				final Fragment<?>eNodeOut
					= fragList.get (fCount - 2);

				if (!(eNodeOut instanceof WhitespaceNode))
					return null;

				final WhitespaceNode		wsNode
					= (WhitespaceNode) eNodeOut;

				result.add
					(	new LiteralNode
							(	wsNode.getText (),
								fragList,
								eNode.getRules ()));
				}
			else
				return null;
			}

		return result;
		}

	/**
	 * Looks for a case-sensitive entry with the same literal and the same fragments and rules. The
	 * lists are checked element by element, everything is compared by reference, and lists of
	 * different length never match.
	 */
	private boolean containsEquivalent
		(	final List<LiteralNode>				list,
			final Literal							node,
			final List<Fragment<?>>				fragments,
			final List<Body>		ruleList)
		{
		for (final LiteralNode item : list)
			{
			if (node != item.getNode ())
				continue;

			if (item.isCaseSensitive () != true)
				continue;

			final List<Fragment<?>>			itemFragments
				= item.getFragments ();

			if (fragments.size () != itemFragments.size ())
				continue;

			int								idx
				= 0;
			boolean							equal
				= true;

			for (final Fragment<?> itemFragment : itemFragments)
				{
				if (fragments.get (idx++) != itemFragment)
					{
					equal = false;

					break;
					}
				}
			if (!equal)
				continue;

			final List<Body>	itemRules
				= item.getRules ();

			if (ruleList.size () != itemRules.size ())
				continue;

			idx = 0;
			equal = true;

			for (final Body itemRule : itemRules)
				{
				if (ruleList.get (idx++) != itemRule)
					{
					equal = false;

					break;
					}
				}

			if (!equal)
				continue;

			return true;
			}

		return false;
		}

	@Override
	public void visitExpressionWrapper
		(	final ExpressionWrapper						expression,
			final VisitContext								caContext)
		{
		}
	}
