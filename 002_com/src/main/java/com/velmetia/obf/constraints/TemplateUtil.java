package com.velmetia.obf.constraints;

import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.Literal;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.obf.analysis.ParseNode;

import java.util.Iterator;

/**
 * Collection of utility functions related to template specification, parsing, instantiation.
 */
public class TemplateUtil
{
	public static final String ERROR_TEMPLATE_NAME = "<error accessing template name>";


	/**
	 * Returns the display name of the template of a node, or a short error string.
	 *
	 * @param node the template node to use
	 * @return the display name, or the error string
	 */
	public static final String getTemplateName(TreeNode node)
	{
		// Never returns null: a null node, no language or no display name all give
		// ERROR_TEMPLATE_NAME.
		final Template decrule = node != null ? node
				.findLanguage() : null;
		if (decrule == null) return ERROR_TEMPLATE_NAME;

		String name = decrule.getDisplayName();
		return name != null ? name : ERROR_TEMPLATE_NAME;
	}


	/**
	 * Escapes all control characters for a given input string.
	 * @param str a string possibly containing control characters.
	 * @return the escaped string
	 */
	public static final String escapeControlChars(String str)
	{
		// In replaceAll replacements a backslash escapes, so "\\\\n" in source writes backslash
		// and n. Example: "a\tb" becomes a\tb as four characters.
		return str != null ? str.replaceAll("\n", "\\\\n")
				.replaceAll("\r", "\\\\r")
				.replaceAll("\t", "\\\\t")
				: "";
	}


	/**
	 * Checks if the parent of a template node is a loop node.
	 *
	 * @param template the template node
	 * @return true if the parent is a loop node
	 */
	public static boolean isAnnotationTemplate(TreeNode template)
	{
		// Only the immediate parent is checked.
		return template.getParent() instanceof LoopNode;
	}


	/**
	 * @param tn
	 * @param clazz
	 * @return true if the node contains a descendant of exactly the given class
	 */
	public static boolean hasDescendantOfType(TreeNode tn,
			Class<? extends TreeNode> clazz)
	{
		// Depth-first; exact class match only, so subclasses of clazz do not count.
		for (Iterator iterator = tn.childIterator(); iterator.hasNext();)
		{
			TreeNode child = (TreeNode) iterator.next();
			if (child.getClass() == clazz || hasDescendantOfType(child, clazz))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * @param start frame to start from
	 * @return an array of [number of unread literal chars, number of text elements, total
	 *         length of the text elements]
	 */
	public static int[] computeSegmentStats(ResultNode start)
	{
		// Walks the frame and its ancestors while both a parent and a predecessor exist. For each
		// frame the processor and all its parents are counted.
		ResultNode segment = start;
		
		int allChars = 0;
		int allTexts = 0;
		int allTextChars = 0;

		/*
		 * walk through the current frame, and the parents as long as both, the parent and the
		 * predecessor node exist.
		 */
		do 
		{
			/*
			 * walk through the processor and its parents, and detect lengths of all elements
			 * they are composed of.
			 */
			com.velmetia.obf.cfg.TreeNode procRule = segment.getProcessor();
			while (procRule != null)
			{             
				for (Iterator iter = procRule.listIterator(); iter.hasNext();)
				{
					Element2 elem = (Element2) iter.next();

					if (elem instanceof Literal)
					{                        
						Literal lang1 = (Literal) elem;

						TextNode lang1Model = lang1.getLiteralNode();

						// positive value = not read
						int charsNotRead = elem.length2() - lang1Model.getIndex();
						if (charsNotRead > 0)
						{
							allChars += charsNotRead;
						}
					}
					else if (elem instanceof TerminalElement)
					{
						TerminalElement text = (TerminalElement) elem;
						String name = text.getText();
						// Terminals without text are counted neither as texts nor as chars.
						if (name != null) 
						{
							allTexts++;
							allTextChars += name.length();
						}
					}
				}
				
				// get into the parent elements
				procRule = procRule.getParent();
			}
			
			ParseNode prevSrc = segment.getMapping();
			
			// follow the parent frame
			ResultNode parent = prevSrc.getParentNode();
			ResultNode pred = prevSrc.getPredecessorNode();
			if (parent == null || pred == null)
			{
				segment = null;
			}
			else
			{
				segment = parent;
			}
		} 
		while (segment != null);

		return new int[] { allChars, allTexts, allTextChars };
	}


	/**
	 * Creates a one-line description for a given frame.
	 *
	 * @param frame the frame to describe
	 * @param stripLangName false to cut the name at the first '('
	 * @param html true for an html formatted description
	 * @return the frame as a short string description
	 */
	public static StringBuilder describeSegment(ResultNode frame, boolean stripLangName,
			boolean html)
	{
		ParseNode state = frame.getMapping();
		Template rule = state.getRule();
		String name = rule.getName();

		// cut the name at the first '('
		if (!stripLangName)
		{
			int prefixPos = name.indexOf('(');
			if (prefixPos > -1)
			{
				name = name.substring(0, prefixPos);
			}
		}

		// keep only the part after the last '/'
		int pos = name.lastIndexOf('/');
		if (pos > -1)
		{
			name = name.substring(pos + 1);
		}

		String pstr = html ? "<br>" : ", ";

		int pos1 = state.getPosition();
		int pos2 = frame.getProcessor().getDepth();

		StringBuilder builder = new StringBuilder(html ? "<html>" : "");
		builder.append("[").append(frame.hashCode()).append("] ");
		builder.append(frame.getDepth());
		builder.append(". ").append(name).append(pstr);
		builder.append("prio ").append(rule.getDepth());
		builder.append(", nesting d ").append(frame.getMapping().getDepth()).append(pstr);
		// Example: position 12 and processor depth 30 give "18 chars (12-30)".
		builder.append(pos2 - pos1);
		builder.append(" chars (").append(pos1).append("-").append(pos2).append(")");

		// print also the fragment information if the frame has a binding
		Template binding = frame.getBinding();
		int totalSegments = binding == null ? 0 : binding.getPosition();
		// Rank is zero-based and shown one-based: rank 0 of 3 prints "fragment 1 of 3". A null
		// binding or a position below 1 prints nothing.
		if (totalSegments >= 1)
		{
			builder.append(pstr).append("fragment ").append(frame.getRank() + 1);
			builder.append(" of ").append(totalSegments);
		}

		if (rule.getHandlerClass() != null)
		{
			builder.append(html ? "<br>" : " - ").append(html ? "<i>" : "");
			builder.append(rule.getHandlerClass().getSimpleName());
			builder.append(": ");

			if (rule.isDirty())
			{
				builder.append(": ~"); // this is a dirty bit
			}
			else
			{
				// show the priority
				int prio = rule.getPriority();
				// Positive values get "+", negative ones carry their own minus, and 0 is shown
				// plain.
				if (prio > 0) builder.append("+");
				builder.append(prio);
			}

			builder.append(html ? "</i>" : "");

			// NaN means no confidence, so the quality part is omitted.
			if (!Float.isNaN(frame.getConfidence()))
			{
				// Truncates toward zero to hundredths: 0.876 becomes 87 and prints as a double
				// near 0.87.
				builder.append(" quality ").append(
						0.01 * (int) (frame.getConfidence() * 100));
			}
		}

		builder.append(html ? "</html>" : "");

		return builder;
	}
}
