/*
 * Matches one terminal against whitespace using cached occurrences of a template's literal tree.
 * Each occurrence found from the node's depth becomes a candidate variant annotated with that
 * occurrence, filtered by a whitespace mode fixed at construction. All candidates go to
 * applyVariants, and because allowsMultiple is true, even a single candidate is matched on its own
 * child node.
 */
package com.velmetia.obf.matcher;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.config.TemplateLoader;
import com.velmetia.obf.matcher3.TextMatcher;
import com.velmetia.obf.messages.AnalysisMessage;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.RuleNode;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a whitespace template against the source code.
 */
public final class WhitespaceMatcher extends AbstractMatcher implements
		Matcher2 {
	
	private static final long serialVersionUID = 1L;
	
	private final LiteralRule template;

	/**
	 * Taken from the operation tracker's depth when the template's language supports nesting,
	 * otherwise 0, which turns off the position filter in match.
	 */
	private final int whitespaceMode;

	/**
	 * Creates a new matcher.
	 * 
	 * @param template
	 *            a rule matching whitespace.
	 */
	public WhitespaceMatcher(LiteralRule template) {
		this.template = template;
		final TemplateLoader loader = ReversePlugin.getInstance()
				.getOperationRunner().getTracker();
		final TextNode tree = template.getDefinition();
		if (tree.findLanguage().supportsNesting())
			this.whitespaceMode = loader.getDepth();
		else
			this.whitespaceMode = 0;
	}

	@Override
	protected boolean allowsMultiple()
	{
		return true;
	}

	@Override
	public boolean match(TerminalElement terminal, TreeNode node,
			WalkContext context) {

		final TextSource source = context.getSource();
		final char[] chars = source.getChars();
		TextNode tree;					
		tree = this.template.getDefinition();

		com.velmetia.ast.TreeNode deepestLastNode = tree.getDeepestLastNode();

		// These two checks only report; matching continues either way.
		if (template.getDelimiter() != -1) {
			context.getReporter().report(
					AnalysisMessage.NO_STRATEGY_MATCHER_TODO_1);
		}

		boolean skipFreeForm = context.getSettings().supportsNesting();
		
		if (!skipFreeForm)
			context.getReporter().report(
					AnalysisMessage.NO_STRATEGY_MATCHER_TODO_2);

		TextMatcher.StartOption startOption = TextMatcher
				.computeStartOption(terminal, context);

		// Without a start option the node is invalidated at once and no variants are tried.
		if (startOption == null) {
			node.invalidate();
			return false;
		}

		boolean skipNode = startOption.isSkipStart();
		boolean skipEnclBlock = startOption.isRequireOptional();

		List<RuleNode> variants = new ArrayList<RuleNode>();
		int depth = node.getDepth();
		List<LiteralElement> matches = matchCache.findMatches(source,
				tree, depth, skipNode, skipEnclBlock);

		if (matches != null) {
			int maxValue = 0;
			// maxValue is a running maximum, so positions never move backwards: occurrences at 7,
			// 4 and 9 give candidates ending at 7, 7 and 9.
			for (LiteralElement elm : matches) {
				// The filter keeps position 0 and every position in mode 0. Mode -1 drops
				// positions whose own character is at most ' ', mode 1 drops positions after depth
				// whose preceding character is at most ' ', and any other nonzero mode drops every
				// nonzero position. For example, in mode 1 with depth 3, position 5 is skipped
				// when chars[4] is a space.
				maxValue = Math.max(maxValue, elm.getPosition());
				// skip positions rejected by the whitespace mode
				if (whitespaceMode != 0 && (whitespaceMode != -1 || chars[maxValue] <= ' ') && maxValue != 0
						&& (whitespaceMode != 1 || maxValue != depth && chars[maxValue - 1] <= ' '))
					continue;
				// The candidate carries the cached occurrence as its annotation, so matchVariant
				// moves the node's depth past it.
				RuleNode variant = new RuleNode(depth, maxValue, template,
						deepestLastNode);
				variant.setAnnotation(elm);
				variants.add(variant);
			}
		}
		
		applyVariants(variants, depth, node, context, terminal);
			
		// Always returns false; the result lives in the node and in the pushed variants.
		return false;

	}
	
}
