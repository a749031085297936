package com.velmetia.obf.queue;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.frontend.ResultNode;

/**
 * The entry a node of the reverse engine's parse result was parsed from, as the result viewer's
 * tree labels it (as the engine describes a node): the node's number, the nesting depth, template
 * rule and start offset of its parse node, and the template element its processor was built for.
 */
public class ParserQueueElement {

	private final ResultNode node;

	public ParserQueueElement(ResultNode node) {
		this.node = node;
	}

	public int getIndex() {
		// the engine numbers a node by its depth, as its own description of a node shows
		return node.getDepth();
	}

	public int getNestingDepth() {
		return node.getMapping().getDepth();
	}

	/** The template rule the node was parsed with. */
	public Template getTemplate() {
		return node.getMapping().getRule();
	}

	/** The processor's template element, <code>null</code> where the processor has none. */
	public TreeNode getTemplateNode() {
		Binding rule = node.getProcessor() == null ? null : node.getProcessor().getRule();
		return rule == null ? null : rule.getPrimary();
	}

	public int getPosition() {
		ParseNode mapping = node.getMapping();
		return mapping.getPosition();
	}
}
