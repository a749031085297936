/*
 * Holds one piece of literal text in the tree: the string plus trimmed, multiline, hidden and
 * explicit flags, an integer index and optional start and end tokens. Visitors are sent to their
 * text-node overload. getFactory returns one matcher that all instances share through a static
 * field. duplicate() builds a field-by-field copy and also serves as copy().
 */
package com.velmetia.ast;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.NodeMatcher;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class TextNode extends TreeNode {
	
	private static final long serialVersionUID = 1L;
	
	public static void setDefaultFactory(NodeMatcher factory0) {
		// The factory is static, so setting it changes what getFactory returns for every text
		// node, including nodes created earlier; until it is set, getFactory returns null.
		defaultFactory = factory0;
	}

	public static NodeMatcher getDefaultFactory() {
		return defaultFactory;
	}

	// >> - Token support.
	private Token startLocation;
	private Token endLocation;
	// << - Token support.

	// >> - Text node specifics.
	/*
	 * TRIMMED
	 */
	private boolean trimmed;

	/*
	 * MULTILINE
	 */
	private boolean multiline;

	/*
	 * LITERAL
	 */
	private String literal;
	
	private int index;
	
	private boolean explicit;
	
	/*
	 * HIDDEN
	 */
	private boolean hidden;
	// << Text node specifics.
	
	// -- Visitor support.
	@Override
	public <T extends Visitable> void accept(Visitor<T> visitor, T argument) {
		visitor.visit(this, argument);
	}
	// << -- Visitor support.
	
	private static NodeMatcher defaultFactory;
	@Override
	public AbstractRule<TextNode> getFactory(){
		return defaultFactory;
	}
	
	// >> - Token support.
	public Token getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(Token start0) {
		startLocation = start0;
	}

	public Token getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(Token end1) {
		endLocation = end1;
	}
	// << - Token support.

	public void setTrimmed(boolean trimmed2) {
		trimmed = trimmed2;
	}

	public boolean isTrimmed() {
		return trimmed;
	}

	public void setMultiline(boolean multiline3) {
		multiline = multiline3;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setLiteral(String literal4) {
		literal = literal4;
	}

	public String getLiteral() {
		return literal;
	}

	public void setIndex(int index5) {
		index = index5;
	}

	public int getIndex() {
		return index;
	}
	
	public void setHidden(boolean hidden6) {
		hidden = hidden6;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isExplicit() {
		return explicit;
	}

	public void setExplicit(boolean explicit7) {
		explicit = explicit7;
	}
	
	public TextNode duplicate() {
		TextNode copy8 = null;
		try {
			// Reflection keeps the runtime subclass of the copy and needs an accessible no-arg
			// constructor; on any failure the error is reported and a plain TextNode is used, so
			// the copy can lose its subclass type.
			copy8 = (TextNode) getClass().newInstance();
		} catch (Exception e0) {
			ErrorReporter.getInstance().report(LogMessage.INTERNAL_ERROR_INSTANTIATING_TEXT_NODE, e0);
			copy8 = new TextNode();
		}
		// Only these scalar fields and the two locations are carried over; duplicate does not copy
		// the children, parent, sibling links, annotations or citations held by TreeNode.
		copy8.setLiteral(getLiteral());
		copy8.setHidden(isHidden());
		copy8.setMultiline(isMultiline());
		copy8.setIndex(getIndex());
		copy8.setTrimmed(isTrimmed());
		copy8.setExplicit(isExplicit());
		Token start10 = getStartLocation();
		if (start10 != null) {
			// A location goes through Token.copy only when present; a null location stays null on
			// the copy.
			copy8.setStartLocation(start10.copy());
		}
		Token end11 = getEndLocation();
		if (end11 != null) {
			copy8.setEndLocation(end11.copy());
		}
		LayoutContext context13 = ReversePlugin.getInstance().getTemplateEngine();
		if (context13 != null) {
			// When a template engine is available, the original and its copy are passed to its
			// replaceNode; with no engine the copy is just returned.
			context13.replaceNode(this, copy8);
		}
		return copy8;
	}

	@Override
	public String toString() {
		StringBuilder out0 = new StringBuilder();
		// A literal abc gives e.g. "TextNode: 'abc' #12345", with control characters escaped
		// through TemplateUtil; a null literal drops the quoted part, e.g. "TextNode #12345".
		out0.append(getClass().getSimpleName());
		if (getLiteral() != null) {
			out0.append(": ");
			out0.append("'");
			out0.append(TemplateUtil.escapeControlChars(getLiteral()));
			out0.append("'");
		}
		out0.append(" #");
		out0.append(hashCode());
		return out0.toString();
	}

	@Override
	public TreeNode copy() {
		return duplicate();
	}
}
