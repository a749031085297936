/*
 * Holds a fixed piece of source text as a layout value, and can collect the comments in that text
 * that the matching literal does not already carry.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class TextNode implements ValueNode
{
	private final String text;
	
	public TextNode(String text)
	{
		this.text = text;
	}
	
	/**
	 * The text does not depend on the index, so it is returned unchanged unless count exceeds the
	 * list size, which gives null.
	 */
	@Override
	public TextNode resolveIndex(List<Object> list, int count)
	{
		if (count > list.size()) {
			return null;
		}
		return this;
	}

	@Override
	public void applyUnsupported(String modificationStamp, LayoutStore.Path2<?> stack, int start)
	{
		// The problem is reported, not thrown, so the caller goes on.
		ErrorReporter.getInstance().report("Unsupported operation", new UnsupportedOperationException().fillInStackTrace());
	}

	@Override
	public void collectTexts(EObject container,	Map<EObject, List<String>> container2comments, Literal literal, Set<TextNode> visitedNodes)
	{
		// Comments of this text are added to the container's list, minus any that also appear in
		// the literal; for example, text comments A and B with literal comment B add only A. A new
		// list is stored only when it has entries.
		if (!visitedNodes.contains(this)) {
			List<String> comments = container2comments.get(container);
			boolean isNew = false;
			if (comments == null) {
				comments = new ArrayList<>();
				isNew = true;
			}
			List<String> literal_c = new ArrayList<>();
			LayoutStore.stripWhitespaceAndComments(literal.getLiteral(), literal_c);
			if (literal_c.isEmpty()) {
				LayoutStore.stripWhitespaceAndComments(text, comments);
			}
			else {
				List<String> this_c = new ArrayList<>();
				LayoutStore.stripWhitespaceAndComments(text, this_c);
				this_c.removeAll(literal_c);
				comments.addAll(this_c);
			}
			if (isNew && !comments.isEmpty()) {
				container2comments.put(container, comments);
			}
		}
	}

	
	public String getText()
	{
		return text;
	}
}
