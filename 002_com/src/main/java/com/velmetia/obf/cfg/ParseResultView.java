/*
 * Declares a list-and-map style contract over parse data in five groups: Element2 entries,
 * conventions keyed by Literal, bindings keyed by Literal and local variable, ExpressionList
 * groups, and rule, depth and modification state. Many iterators are declared raw, so
 * implementations such as ParseResult can return typed ones.
 */
package com.velmetia.obf.cfg;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.ast.Variable;
import com.velmetia.obf.tree.Element2;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

public interface ParseResultView {

	/* Start: Element */
	public boolean add(Element2 element);

	public boolean remove(Element2 expression);

	public void clear();

	public boolean contains2(Element2 o);

	/**
	 * Raw type: ParseResult returns ListIterator<Element2>, but callers through this interface get
	 * unchecked elements.
	 */
	public ListIterator listIterator();

	public int size();

	public Element2 getFirst();

	public Element2 getLast();

	public Element2 getAt(int index);

	public int indexOf(Element2 object);

	public int indexOfFrom(Element2 object, int i);

	public int lastIndexOf(Element2 object);

	public int lastIndexOfFrom(Element2 object, int i);

	public boolean replaceEntry(Element2 object1, Element2 object2);

	public boolean swapEntries(Element2 first, Element2 second);

	public Element2 previousEntry(Element2 element);

	public Element2 setAt(Element2 object, int i);

	public Element2 nextEntry(Element2 element);

	/**
	 * Takes both the element and an index; ParseResult throws for this.
	 */
	public Element2 removeAt(Element2 element, int x);

	public boolean addBefore(Element2 object1, Element2 object2);

	public boolean addAfter(Element2 object1, Element2 object2);

	public boolean addEntryAt(int x, Element2 object);

	public boolean insertEntryAt(int x, Element2 element);

	public boolean removeEntryIndex(int x);

	public boolean insertEntryBefore(int x, Element2 element);

	public ListIterator listIteratorFrom(Element2 element);

	public ListIterator listIteratorAt(int x);

	/* End: Element */

	/* Start: Conventions */
	public boolean removeConvention(Convention convention);

	public void clearConventions();

	public boolean containsConvention(Convention convention);

	public Iterator conventionIterator();

	public int conventionCount();

	public boolean containsConventionKey(Literal convention);

	public Iterator conventionKeyIterator();

	public Iterator conventionEntryIterator();

	/**
	 * In ParseResult, true when a non-null value is the identical stored convention, or when value
	 * is null and nothing is stored under the key.
	 */
	public boolean matchesConvention(Literal key, Convention value);

	public boolean putConvention(Literal key, Convention convention);

	/**
	 * Takes a raw Map.Entry, so key and value types are not checked at compile time.
	 */
	public boolean removeEntry(Map.Entry vEntry);

	public boolean replaceConvention(Literal key, Convention value);

	public boolean removeConventionKey(Literal key);

	public Convention getConvention(Literal key);

	/* End: Conventions */

	/* Start: Variable */
	public boolean containsBinding(Expression value);

	public boolean removeBinding(Expression value);

	public void clearBindings();

	public boolean addBinding(Expression vObject);

	public int bindingCount();

	public Iterator bindingIterator();

	public boolean removeBindingKey(Literal key);

	public Iterator bindingKeyIterator();

	public Iterator bindingSnapshot();

	public Literal keyOf(Expression value);

	public void replaceBinding(Literal key, Expression value);

	/**
	 * In ParseResult, null when nothing is bound under the key, and an exception when the key is
	 * bound for more than one local variable.
	 */
	public Expression getBinding(Literal key);

	/**
	 * The walk context parameter is not used by ParseResult.
	 */
	public Expression getBindingFor(Variable key, WalkContext iResolver);

	/**
	 * ParseResult returns null unless both the key and the local variable match a stored binding.
	 */
	public Expression findBinding(Literal key, LocalVariableAccess localKey, WalkContext resolver);

	/* End: Variable */

	/* Start: Enumerable */
	public boolean containsRule(Binding rule);

	public Binding getRule();

	/**
	 * ParseResult forwards this to its source node and leaves its own caches as they are.
	 */
	public void invalidate();

	public void setDepth(int x);

	/**
	 * ParseResult reads the depth from its source node.
	 */
	public int getDepth();

	/* End: Enumerable */

	/* Start: Groups */
	public boolean containsGroup(ExpressionList d);

	public void clearGroups();

	/**
	 * Raw type: ParseResult returns ListIterator<ExpressionList>.
	 */
	public ListIterator groupIterator();

	public int groupCount();

	public ExpressionList firstGroup();

	public ExpressionList lastGroup();

	public ExpressionList groupAt(int i);

	public int indexOfGroup(ExpressionList d);

	public int indexOfGroupFrom(ExpressionList d, int i);

	public int lastIndexOfGroup(ExpressionList d);

	public int lastIndexOfGroupFrom(ExpressionList d, int i);

	public boolean swapGroups(ExpressionList source, ExpressionList target);

	public boolean replaceGroups(ExpressionList source, ExpressionList target);

	public ExpressionList removeFirstGroup(ExpressionList d);

	public ExpressionList setGroupAt(ExpressionList d, int i);

	public ExpressionList removeLastGroup(ExpressionList d);

	public ExpressionList removeGroupAt(ExpressionList d, int x);

	public boolean addGroupBefore(ExpressionList source, ExpressionList target);

	public boolean addGroupAfter(ExpressionList source, ExpressionList target);

	public boolean addGroupAt(int x, ExpressionList rule);

	public boolean insertGroupAt(int x, ExpressionList d);

	public boolean removeGroupIndex(int x);

	public boolean insertGroupBefore(int x, ExpressionList d);

	public ListIterator groupListIteratorFrom(ExpressionList d);

	public ListIterator groupListIteratorAt(int x);

	public boolean removeRule(ExpressionList d);

	public boolean removeGroup(ExpressionList source);

	/* End: Groups */

	/* Start: Modification Methods */
	public void setModified(boolean state);

	/**
	 * ParseResult keeps this flag in its own field instead of forwarding it.
	 */
	public boolean isModified();

	public void setReadOnly(boolean b);

	public boolean isReadOnly();

	/**
	 * ParseResult throws UnsupportedOperationException here.
	 */
	public void reset();
	/* End: Modification Methods */
}
