/*
 * Matches a text node against the source during the tree walk. handle first decides from the
 * node's resolved element whether the text starts a fragment. For text right after a macro slot it
 * computes the macro end from the source's delimiter map, and that end may replace the match
 * depth. Text that does not start a fragment goes through match and dispatch, which choose a
 * variant, zero-width, suffix, element or whitespace matcher from the resolved terminal chain and
 * its constraint. For a fragment start the plugin settings supply the literals found at the depth:
 * none invalidates the node, one is appended in place, and several each get a new child node
 * pushed onto the walk context.
 */
package com.velmetia.obf.match;

import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.bindings.ArgumentBinding;
import com.velmetia.obf.bindings.LocalBinding;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.grammar.component.Component;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.delimiter.DelimiterIndex;
import com.velmetia.grammar.matcher.NewlineRule;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.matcher2.ElementMatcher;
import com.velmetia.obf.matcher2.VariantMatcher;
import com.velmetia.obf.matcher2.ZeroWidthMatcher;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.matcher.SuffixMatcher;
import com.velmetia.obf.matcher.WhitespaceMatcher;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LiteralTerminalElement;
import com.velmetia.obf.tree.LoopMarkerElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NodeMatcher extends AbstractRule<TextNode> {

	/**
	 * Here riser is the terminal to match, nextSibling is the text to strip, and macroEnd is used
	 * as an offset only when isMacro is true.
	 */
	public boolean match(TreeNode node, TerminalElement riser, TextNode nextSibling, int macroEnd, boolean isMacro,
			WalkContext walkContext, boolean isChild) {
		return dispatch(node, riser, nextSibling, macroEnd, isMacro, walkContext, isChild);
	}

	/**
	 * Recursively adds a copy of next to each leaf of the subtree, placed at the leaf's depth and
	 * chained after its last element, while inner nodes receive nothing.
	 */
	private void emitLeaves(LoopMarkerElement next, TreeNode node) {
		TreeNode child;
		for (Iterator i = node.childIterator(); i.hasNext();) {
			child = (TreeNode) i.next();
			if (child.getChildCount() > 0) {
				emitLeaves(next, child);
			} else {
				LoopMarkerElement copy = next.copy();
				copy.setPosition(child.getDepth());
				copy.setNext(child.getLast());
				child.add(copy);
			}
		}
	}

	private boolean dispatch(TreeNode node, TerminalElement element, TextNode toStrip,
			int offset, boolean isMacro, WalkContext walkContext, boolean isGeneric) {

		// Chooses among three cases: a chain of terminals not resolved by a matcher, no text to
		// strip, or text to strip.
		Element2 resolved = element.resolve(walkContext);

		boolean isVariant = resolved != null && (resolved instanceof TerminalElement)
				&& !((TerminalElement) resolved).isByMatcher();

		if (isVariant) {
			List<TerminalElement> all = new ArrayList<>();
			all.add(element);
			TerminalElement current = (TerminalElement) resolved;
			// Follows resolve from terminal to terminal until the result is null, not a terminal,
			// or a byMatcher terminal, inserting each one at the front; if element resolves to A,
			// A to B and B to null, all becomes B, A, element.
			while (current != null) {
				all.add(0, current);
				Element2 resolved2 = current.resolve(walkContext);
				if ((resolved2 == null) || !(resolved2 instanceof TerminalElement)
						|| ((TerminalElement) resolved2).isByMatcher())
					current = null;
				else {
					current = (TerminalElement) resolved2;
				}
			}
			LiteralRule literalRule = null;
			if (toStrip != null) {
				// Outside a macro the offset is passed as -1, the same marker handle uses for an
				// unknown end.
				literalRule = new LiteralRule(toStrip, (isMacro ? offset : -1));
			}
			VariantMatcher variantMatcher = new VariantMatcher(literalRule, isGeneric);

			TreeNode owner = node;
			return variantMatcher.match(
					all.toArray(new TerminalElement[all.size()]),
					owner, walkContext);
		} else if (toStrip == null) {
			// element may be null here; a constraint leads to a zero-width match, and otherwise
			// SuffixMatcher receives the element as it is.
			if (element != null) {
				Component constraint = element.getConstraint();
				if (constraint != null) {
					ZeroWidthMatcher zeroWidthMatcher = new ZeroWidthMatcher(constraint, isGeneric);
					return zeroWidthMatcher.match(element, node, walkContext);
				}
			}
			SuffixMatcher suffixMatcher = new SuffixMatcher(isGeneric);
			return suffixMatcher.match(element, node, walkContext);

		} else {
			LiteralRule literalRule = new LiteralRule(toStrip, (isMacro ? offset : -1));
			Component constraint = element != null ? element.getConstraint() : null;
			if (constraint != null) {
				ElementMatcher elementMatcher = new ElementMatcher(literalRule, constraint, true);
				return elementMatcher.match(element, node, walkContext);
			} else {
				// With no constraint, text at index 0 succeeds at once, and text at any other
				// index is matched as whitespace.
				if (toStrip.getIndex() == 0) {
					// the terminal is built but not attached to the node
					if (toStrip != null) {
						LiteralTerminalElement terminal = new LiteralTerminalElement();
						Component m2 = NewlineRule.instance;
						terminal.setPosition(offset);
						terminal.setSymbol(toStrip);
						terminal.setConstraint(m2);
					}
					return true;
				} else {

					WhitespaceMatcher whitespaceMatcher = new WhitespaceMatcher(literalRule);
					return whitespaceMatcher.match(element, node, walkContext);
				}
			}
		}
	}

	@Override
	public boolean handle(TreeNode node, TextNode textNode, WalkContext walkContext) {
		Element2 resolved = node.getResolvedElement(walkContext);
		int depth = 0;
		TextSource stream = null;
		Template settings = null;
		TextNode previousText = null;
		boolean isFragmentStart = false;
		// Fragment start and depth are computed only when the context has both a source and
		// settings; otherwise depth stays 0, isFragmentStart stays false and the text goes through
		// match.
		if (walkContext != null && (stream = walkContext.getSource()) != null
				&& (settings = walkContext.getSettings()) != null) {
			isFragmentStart = resolved == null || (resolved instanceof LiteralElement)
					|| ((TerminalElement) resolved).isByMatcher();
			depth = node.getDepth();
		}

		int macroEnd = -1;

		boolean isMacro = textNode != null && settings != null;

		// isMacro narrows step by step: the previous sibling is a FragmentOwner, its slot exists
		// in the settings, that slot follows a text node, and that text is not this one, which is
		// kept as previousText for the end lookup.
		if (isMacro) {
			com.velmetia.ast.TreeNode prev = textNode.getPreviousSibling();
			isMacro = (prev instanceof FragmentOwner);
			if (isMacro) {
				MemberHandler scope = settings.getSlot(((FragmentOwner) prev).getIndex());
				isMacro = (scope != null);
				if (isMacro) {
					com.velmetia.ast.TreeNode sibling = scope.getPreviousSibling();
					isMacro = (sibling instanceof TextNode);
					if (isMacro) {
						previousText = (TextNode) sibling;
						isMacro = !textNode.equals(previousText);
					}
				}
			}
		}

		if (isMacro) {

			DelimiterIndex map = (stream != null) ? stream.getDelimiters() : null;
			// -1 means the end is unknown, as it is without a delimiter map.
			macroEnd = (map != null) ? map.resolveEnd(stream, node, previousText, walkContext) : -1;

			// a known macro end must not lie before the current depth
			if (macroEnd != -1 && (macroEnd < depth || (isFragmentStart && macroEnd != depth))) {

				// Rejects an end that lies before the depth, or a fragment start whose end differs
				// from its depth, and the node is invalidated.
				if ((textNode != null && node != null)) {
					ArgumentBinding argmntBindng = new ArgumentBinding();
					node.containsRule(argmntBindng);
					argmntBindng.setSecondary(textNode);
					node.invalidate();
				}
				return false;
			}
			// A usable end replaces the depth; with depth 10, an end of 12 moves matching to 12
			// for non-fragment text, while an end of 7 was already rejected.
			if (macroEnd != -1) {
				depth = macroEnd;
			}
		}

		if (!isFragmentStart) {
			TerminalElement terminal = (TerminalElement) resolved;
			// isMacro is passed as macroEnd != -1, so the depth counts as a macro offset only when
			// an end was found.
			return match(node, terminal, textNode, depth, (macroEnd != -1), walkContext, false);

		} else {
			boolean leaf = false;

			boolean zeroExtent = false;

			if (resolved instanceof LiteralElement) {
				LiteralElement literalElement = (LiteralElement) resolved;
				// An inverted literal means zero extent, and otherwise leaf records whether the
				// literal ends in a PatternToken; both flags steer matchAt.
				zeroExtent = literalElement.isInverted();
				if (!zeroExtent) {
					leaf = literalElement.getLiteralNode().getEndLocation() instanceof PatternToken;
				}
			}

			LiteralElement[] nested = ReversePlugin.getInstance().getSettings().matchAt(textNode, depth, stream, leaf,
					zeroExtent, false, false);

			// No literal fits at this depth, so the node is invalidated and the walk gets false.
			if (nested == null || nested.length == 0) {
				if (textNode != null && node != null) {

					LocalBinding localBinding = new LocalBinding();

					localBinding.setTarget(node);

					localBinding.setPrimary(textNode);

					node.invalidate();
				}
				return false;
			} else if (nested.length == 1) {

				LiteralElement literalElement = nested[0];
				isMacro = (literalElement != null && node != null);
				if (isMacro) {

					// Appends the literal unless it equals the node's last element, chaining it
					// after that element.
					Element2 last = node.getLast();
					isMacro = (last == null || !last.equals(literalElement));
					if (isMacro) {

						node.add((Element2) literalElement);

						if (last != null) {
							literalElement.setNext(last);
						}
					}
				}
				if (node != null) {
					// Depth moves past the literal even when it was not appended, for example
					// position 4 and length 3 give 7.
					node.setDepth(literalElement.getPosition() + literalElement.length2());
				}
				// The literal is added to the delimiter map only for text following a
				// FragmentOwner, and only when the source has such a map.
				isMacro = (textNode != null);
				if (isMacro) {
					com.velmetia.ast.TreeNode next = textNode.getPreviousSibling();
					isMacro = (next instanceof FragmentOwner);
					if (isMacro) {
						isMacro = !textNode.equals((FragmentOwner) next);
					}
				}

				if (isMacro) {
					LiteralElement element = literalElement;
					isMacro = (element instanceof LiteralElement);
					if (isMacro) {
						LiteralElement literal = element;

						isMacro = (literal != null && stream != null);
						if (isMacro) {
							DelimiterIndex delims = stream.getDelimiters();
							isMacro = (delims != null);
							if (isMacro) {
								delims.addEntry(element);
							}
						}
					}
				}
				return true;

			} else {

				TreeNode copy;

				// Each of several literals gets its own child node, with depth set past the
				// literal, chained after the node's last element and pushed onto the walk context
				// as an alternative; the current node then returns false.
				isMacro = (textNode.getPreviousSibling() instanceof FragmentOwner);

				com.velmetia.ast.TreeNode leaf2 = textNode.getDeepestLastNode();
				Element2 last = node.getLast();

				for (LiteralElement nestedElement : nested) {
					copy = new TreeNode();
					copy.add((Element2) nestedElement);
					copy.setDepth(nestedElement.getPosition() + nestedElement.length2());
					if (last != null) {
						nestedElement.setNext(last);
					}
					if (isMacro && stream.getDelimiters() != null) {

						stream.getDelimiters().addEntry(nestedElement);
					}
					node.addChild(copy);
					// Each copy receives the deepest last node of the text through setSettings.
					copy.setSettings(leaf2);
					walkContext.push(copy);
				}

				return false;
			}

		}
	}

}
