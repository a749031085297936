package com.velmetia.obf.compartment;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.matching.TemplateInfo;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.tree.Element2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The index of what a compartment (a processor of the reverse engine's parse result) holds, as the
 * result viewer's tree lists it: its elements, its nodes (the bindings made in it), its groups and
 * the conventions by the key they were chosen for. The engine's view of a processor
 * (<code>ParseResult</code>) collects them along the processor and its parents.
 */
public class NodeIndex {

	private final ParseResult index;

	private final Compartment compartment;

	public NodeIndex(Compartment compartment) {
		this.index = new ParseResult(((EngineCompartment) compartment).processor);
		this.compartment = compartment;
	}

	/** The index of the node's compartment. */
	public NodeIndex(ResultNode node) {
		this(node.getCompartment());
	}

	public int getElementCount() {
		return index.size();
	}

	public Element2 getElement(int i) {
		return index.getAt(i);
	}

	/** The elements of the compartment, in order. */
	public List<Element2> getElements() {
		List<Element2> elements = new ArrayList<Element2>();
		for (int i = 0; i < getElementCount(); i++) {
			elements.add(getElement(i));
		}
		return elements;
	}

	public int indexOf(Element2 element) {
		return index.indexOf(element);
	}

	public int getNodeCount() {
		return index.bindingCount();
	}

	public Expression getNode(int i) {
		return index.bindingAt(i);
	}

	public Iterator<Expression> nodeIterator() {
		return index.bindingIterator();
	}

	public int getGroupCount() {
		return index.groupCount();
	}

	public ExpressionList getGroup(int i) {
		return index.groupAt(i);
	}

	public int indexOf(ExpressionList group) {
		return index.indexOfGroup(group);
	}

	public int getConventionCount() {
		return index.conventionCount();
	}

	public Iterator<Map.Entry<Literal, Convention>> conventionIterator() {
		return index.conventionEntryIterator();
	}

	/** Whether the compartment's content is valid. */
	public boolean isValid() {
		return compartment.isValid();
	}

	/** What the compartment's matching failed on: the engine keeps nothing of the kind. */
	public TemplateInfo getFailedInfo() {
		return null;
	}

	/** The template of the processor's template element, <code>null</code> for none. */
	public Template getTemplate() {
		Binding rule = ((EngineCompartment) compartment).processor.getRule();
		return rule == null || rule.getPrimary() == null ? null : rule.getPrimary().findLanguage();
	}

	public Convention getConvention(Literal key) {
		return index.getConvention(key);
	}
}
