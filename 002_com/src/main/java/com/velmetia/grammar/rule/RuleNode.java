/*
 * Records where a literal rule matched: an offset, one or more lengths, the rule and the tree
 * element, plus an optional annotation set after construction. toString renders each length in
 * brackets and, when an annotation is set, its position and escaped literal.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.tree.LiteralElement;

public class RuleNode {

	private final int offset;
	private final int[] lengths;
	private final LiteralRule rule;
	private final TreeNode element;
	/**
	 * Null until setAnnotation is called; toString then leaves it out.
	 */
	private LiteralElement annotation;

	public RuleNode(int start, int offset, LiteralRule rule, TreeNode element) {
		// Single-length form: the length is offset minus start, so start 10 and offset 14 give
		// lengths {4}.
		this(offset, new int[] { offset - start }, rule, element);
	}

	public RuleNode(int offset, int[] lengths, LiteralRule rule, TreeNode element) {
		this.offset = offset;
		// The array is stored as given and getLengths returns that same array, so callers share
		// it.
		this.lengths = lengths;
		this.rule = rule;
		this.element = element;
	}

	public void setAnnotation(LiteralElement annotation) {
		this.annotation = annotation;
	}

	public int[] getLengths() {
		return lengths;
	}

	public int getOffset() {
		return offset;
	}

	public LiteralElement getAnnotation() {
		return annotation;
	}

	public TreeNode getElement() {
		return element;
	}


	public LiteralRule getRule() {
		return rule;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int len : lengths) {
			sb.append("[");
			sb.append(len);
			sb.append("]");
		}
		if (annotation != null) {
			sb.append("[@");
			sb.append(annotation.getPosition());
			sb.append(": '");
			sb.append(TemplateUtil.escapeControlChars(annotation.getLiteralNode().getLiteral()));
			sb.append("'");
			sb.append("]");
		}
		return sb.toString();
	}
}
