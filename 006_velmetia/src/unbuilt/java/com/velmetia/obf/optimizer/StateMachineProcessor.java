/*
 * Applies optional parser optimisations to connection groups, driven by preferences. When the
 * state machine option is on, the first group with an engine has the shared state machine parser
 * compile that engine, once per visit context. When the decision tree option is on, the group's
 * children are visited, and each conditional gets a SequenceMatcher over its successor fragments
 * if the context flags allow every fragment kind it finds.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.analysis.SuccessorAnalyzer;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Literal;
import com.velmetia.automaton.StateMachine;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.matchers.SequenceMatcher;
import com.velmetia.obf.nodes.LiteralNode;
import com.velmetia.obf.nodes.SpecialNode;
import com.velmetia.codegen.preferences.ReversePreferences;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.visitor.AbstractVisitor;

import java.util.List;

public class StateMachineProcessor extends AbstractVisitor<StateMachineProcessor.StateMachineContext>
	{
	private static final String				CLASSNAME		= StateMachineProcessor.class.getName ();

	public static final String				createStateMachineOption
		= CLASSNAME + ".CreateStateMachine";
	public static final String				createDecisionTreeOption
		= CLASSNAME + ".CreateDecisionTree";
	public static final String				supportVariableSuccessorOption
		= CLASSNAME + ".SupportVariableSuccessor";
	public static final String				supportWhitespaceSuccessorOption
		= CLASSNAME + ".SupportWhitespaceSuccessor";

	/**
	 * Flags for one run: whether the state machine was compiled, and which kinds of successor the
	 * decision matcher may accept.
	 */
	class StateMachineContext extends VisitContext
		{
		boolean								stateMachineApplied;
		boolean								decisionTreeSupported;
		boolean								whitespaceSupported;

		StateMachineContext (final ErrorReporter msgLog)
			{
			super (msgLog);
			}
		}

	private final SuccessorAnalyzer		rules
		= new SuccessorAnalyzer ();

	@Override
	public boolean isStructural ()
		{
		return true;
		}

	@Override
	public VisitContext createContext (final ErrorReporter msgLog)
		{
		// Supplies the context type that the visit methods below expect.
		return new StateMachineContext (msgLog);
		}

	@Override
	public void visitConnectionGroup
		(	final ConnectionGroup					cGroup,
			final StateMachineContext								caContext)
		{
		final Engine					engine
			= cGroup.getEngine ();

		// A group without an engine is skipped entirely, children included.
		if (engine == null)
			return;

		final ReversePreferences		prefStore
			= ReversePlugin.getInstance ().getPreferenceStore ();

		// The flag is set only once the option reads as on, so the compile happens at most once
		// per context, and a missing parser raises a NullPointerException.
		if	(!caContext.stateMachineApplied)
			{
			if (prefStore.getBoolean (createStateMachineOption, false))
				{
				caContext.stateMachineApplied = true;

				final StateMachine		stateMachine
					= ReversePlugin
						.getInstance ()
							.getGeneratorContext ()
								.getParserRegistry ()
									.getStatemachineParser ();

				if (stateMachine == null)
					throw new NullPointerException ("No StatemachineParser available!");

				stateMachine.compile (engine);
				}
			}

		// decisionTreeSupported takes the variable-successor option. Without the decision tree
		// option the group's children are not visited, so no conditional gets a matcher.
		if (prefStore.getBoolean (createDecisionTreeOption, false))
			{
			caContext.decisionTreeSupported
				= prefStore.getBoolean (supportVariableSuccessorOption, false);
			caContext.whitespaceSupported
				= prefStore.getBoolean (supportWhitespaceSuccessorOption, false);

			super.visitConnectionGroup (cGroup, caContext);
			}
		}

	@Override
	public void visitConditional
		(	final Conditional							blockNode,
			final StateMachineContext								caContext)
		{
		final List<AbstractFragment<?>>		fragments
			= rules.collectSuccessors
				(	blockNode,
					null,
					true,
					true,
					false,
					true,
					false,
					null,
					caContext.getMessageLog ());
		// A matcher is built only for a non-empty successor list. Unless whitespace is supported,
		// a literal that is neither significant nor the EOF literal vetoes it. Unless
		// decisionTreeSupported is set, any SpecialNode vetoes it. Other fragment types never
		// block it.
		boolean								createDecisionMatcher
			= false;

		if (fragments != null && fragments.size () > 0)
			{
			createDecisionMatcher = true;

			for (final AbstractFragment<?> fragment : fragments)
				{
				if (fragment instanceof LiteralNode)
					{
					final LiteralNode		sNode
						= (LiteralNode) fragment;
					final Literal literal
						= sNode.getNode ();

					if (!caContext.whitespaceSupported)
						if	(	!literal.isSignificant ()
							&&	literal != SuccessorAnalyzer.EOF_LITERAL)
							{
							createDecisionMatcher = false;

							break;
							}
					}
				else
					{
					if (fragment instanceof SpecialNode)
						{
						if (!caContext.decisionTreeSupported)
							{
							createDecisionMatcher = false;

							break;
							}
						}
					}
				}
			}

		if (createDecisionMatcher)
			blockNode.setMatcher
				(	new SequenceMatcher (fragments, blockNode));

		// Nested nodes are visited whether or not a matcher was set.
		super.visitConditional (blockNode, caContext);
		}

	@Override
	public void visitExpressionWrapper
		(	final ExpressionWrapper						expression,
			final StateMachineContext								caContext)
		{
		}
	}
