/*
 * Presents one read-only merged view of the parse data held by a TreeNode and all its ancestors:
 * bindings, groups, entries and conventions. Each collection is built on first access by walking
 * from the source node up through getParent, then kept in a field and reused, so tree changes made
 * after a load are not seen. Nearer nodes take precedence, because they are visited first. Every
 * operation that would change these collections, and several lookups such as getLast or
 * firstGroup, throw UnsupportedOperationException. Read-only state, depth, rule and invalidation
 * are forwarded to the source node, while the modified flag is held here.
 */
package com.velmetia.obf.cfg;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.constraints.PathFinder;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Variable;
import com.velmetia.obf.tree.Element2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for storing parse information.
 */
public class ParseResult implements ParseResultView {
	public static final String PARSER_RESULT_KEY = "parserResult";

	/**
	 * Node at which every load starts its upward walk; the forwarding methods also act on this
	 * node alone.
	 */
	private final TreeNode source;
	/**
	 * Walk context that lets collectEntriesFrom continue past a parentless Resolver through a
	 * linked segment; null when built from a bare TreeNode, so the entry walk ends at the topmost
	 * ancestor.
	 */
	private final WalkContext resolver;
	/**
	 * Cache built by loadBindings mapping each binding name to an insertion-ordered map from local
	 * variable to binding; null until the first binding access, and most binding methods test it
	 * to decide whether to load.
	 */
	private Map<Literal, Map<LocalVariableAccess, Expression>> bindingsByKey;
	/**
	 * Distinct bindings in walk order, source node first, filled in the same step as
	 * bindingsByKey.
	 */
	private List<Expression> bindingList;
	/**
	 * Groups from the whole ancestor chain after statement-key duplicates are dropped; null until
	 * first use.
	 */
	private List<ExpressionList> groupList;
	/**
	 * Entries ordered from the topmost ancestor down to the source node; null until first use.
	 */
	private List<Element2> entryList;
	/**
	 * First convention found per key, nearest node first; null until first use.
	 */
	private Map<Literal, Convention> conventionMap;
	/**
	 * Changed only through setModified; no loader touches it.
	 */
	private boolean modified;

	/**
	 * Creates a new ParseResult from the given result node.
	 */
	public ParseResult(ResultNode resultNode) {
		// Both the tree node and its walk context come from the result node, so entry collection
		// can follow linked segments.
		this.source = resultNode.getProcessor();
		this.resolver = resultNode.getMapping().getState();
	}

	/**
	 * Creates a ParseResult over the given node, without a walk context.
	 */
	public ParseResult(TreeNode source) {
		this.source = source;
		this.resolver = null;
	}

	/*
	 * ##########################################################################
	 * Section 1 - Source
	 * ##########################################################################
	 */
	public TreeNode getSource() {
		return source;
	}

	@Deprecated
	public Template getLegacyResult() {
		// Reads the template from the source node's settings on each call; nothing is cached here.
		return getSource().getSettings().findLanguage();
	}

	/*
	 * ##########################################################################
	 * Section 2 - Bindings
	 * ##########################################################################
	 */

	@Override
	public Iterator<Expression> bindingIterator() {
		if (this.bindingsByKey == null) {
			loadBindings();
		}
		return bindingList.iterator();
	}

	public Expression bindingAt(int index) {
		if (this.bindingsByKey == null) {
			loadBindings();
		}
		// The index follows bindingList order. For example, with a source binding b1 and a parent
		// binding b2, index 0 gives b1 and index 1 gives b2.
		return this.bindingList.get(index);
	}

	@Override
	public Expression getBindingFor(Variable variable, WalkContext resolver) {
		// The lookup goes through the variable's cached literal; the passed walk context is not
		// consulted.
		return getBinding(variable.getCache());
	}

	@Override
	public Expression findBinding(Literal key, LocalVariableAccess local, WalkContext resolver) {
		if (this.bindingsByKey == null) {
			loadBindings();
		}
		Map<LocalVariableAccess, Expression> map = this.bindingsByKey.get(key);
		// Null both when the name is unknown and when no binding under that name has this local
		// variable.
		return map == null ? null : map.get(local);
	}

	public Map<LocalVariableAccess, Expression> getBindingMap(Literal key) {
		if (this.bindingsByKey == null) {
			loadBindings();
		}
		// Returns the cached inner map itself, or null for an unknown name, so changes a caller
		// makes to it are seen by later findBinding and getBinding calls.
		return this.bindingsByKey.get(key);
	}

	@Override
	public Expression getBinding(Literal key) {
		Map<LocalVariableAccess, Expression> map = getBindingMap(key);
		if (map == null || map.size() == 0) {
			return null;
		}
		if (map.size() == 1) {
			return map.values().iterator().next();
		}
		// A name bound for two or more local variables has no single answer, so this throws.
		// findBinding or getBindingMap handle that case.
		throw new UnsupportedOperationException();
	}

	@Override
	public int bindingCount() {
		// Both binding fields are assigned together at the end of loadBindings, so testing either
		// one gives the same answer.
		if (this.bindingList == null) {
			loadBindings();
		}
		return this.bindingList.size();
	}

	/**
	 * For example, take a source node that binds x for local a, and a parent that binds another x
	 * for a and one x for b. bindingList then holds all three, while bindingsByKey maps x to the
	 * source's binding for a and the parent's binding for b.
	 */
	private void loadBindings() {
		List<Expression> binds = new ArrayList<>();
		Map<Literal, Map<LocalVariableAccess, Expression>> bind2 = new LinkedHashMap<>();
		TreeNode node = source;
		Map<LocalVariableAccess, Expression> subMap;
		while (node != null) {
			Iterator<Expression> bindings = node.bindingIterator();
			while (bindings.hasNext()) {
				Expression binding = bindings.next();
				Literal key = binding.getName();
				// The inner map is created before the duplicate test, so every name met gets a key
				// even if it gains no binding.
				subMap = bind2.get(key);
				if (subMap == null) {
					subMap = new LinkedHashMap<>();
					bind2.put(key, subMap);
				}
				if (!binds.contains(binding)) {
					LocalVariableAccess local = binding.getLocalVariable();
					// An outer binding with an equal key and local variable does not replace the
					// nearer one in the inner map, while both stay in bindingList.
					subMap.putIfAbsent(local, binding);
					binds.add(binding);
				} else {
					// A binding equal to one already collected from a nearer node is printed to
					// standard output and not added a second time.
					System.out.println("Duplicate: " + binding);
				}
			}
			// Moving up only after a node's bindings are exhausted is what puts nearer bindings
			// first.
			node = node.getParent();
		}
		// The fields are set only after the walk completes, so an exception during it leaves them
		// null and the next access loads again.
		this.bindingList = binds;
		this.bindingsByKey = bind2;
	}

	/*
	 * ##########################################################################
	 * Section 3 - Groups
	 * ##########################################################################
	 */

	public List<ExpressionList> getGroups() {
		if (this.groupList == null) {
			loadGroups();
		}
		// Returns the cached list itself, not a copy.
		return this.groupList;
	}

	@Override
	public ListIterator<ExpressionList> groupIterator() {
		if (this.groupList == null) {
			loadGroups();
		}
		return this.groupList.listIterator();
	}

	@Override
	public ExpressionList groupAt(int index) {
		if (this.groupList == null) {
			loadGroups();
		}
		return this.groupList.get(index);
	}

	@Override
	public int indexOfGroup(ExpressionList object) {
		if (this.groupList == null) {
			loadGroups();
		}
		// Matching uses equals; the result is -1 when the group is absent.
		return this.groupList.indexOf(object);
	}

	@Override
	public int groupCount() {
		if (this.groupList == null) {
			loadGroups();
		}
		return groupList.size();
	}

	/**
	 * The field is assigned before the walk, so it is non-null even while loading. Each new group
	 * is compared against every group kept so far. For example, if the source has x = y and the
	 * parent has another x = y and x = z, then only the source's x = y and the parent's x = z
	 * remain.
	 */
	private void loadGroups() {
		this.groupList = new LinkedList<>();
		TreeNode node = source;
		while (node != null) {
			Iterator<ExpressionList> elements = node.groupIterator();
			while (elements.hasNext()) {
				ExpressionList group = elements.next();
				// Skip groups whose statement has the same variable and value keys as one already collected
				boolean canAdd = true;
				for (ExpressionList d : groupList) {
					Assignment l1 = d.getStatement();
					Assignment l2 = group.getStatement();

					// The keys are compared by reference, so two statements match only when they
					// share the very same cached Literal instances for the target and for the
					// value's operand.
					if (l1.getVariable().getCache() == l2.getVariable().getCache()
							&& l1.getValue().getOperand().getCache() == l2.getValue().getOperand().getCache()) {
						canAdd = false;
						break;
					}
				}

				if (canAdd) {
					this.groupList.add(group);
				}
			}
			node = node.getParent();
		}
	}

	/*
	 * ##########################################################################
	 * Section 4 - Entries
	 * ##########################################################################
	 */

	public List<Element2> getEntries() {
		if (this.entryList == null) {
			// Built lazily with the stored walk context, so a ParseResult made from a bare
			// TreeNode never follows linked segments.
			this.entryList = collectEntriesFrom(source, resolver);
		}
		return this.entryList;
	}

	@Override
	public ListIterator<Element2> listIterator() {
		if (this.entryList == null) {
			this.entryList = collectEntriesFrom(source, resolver);
		}
		return this.entryList.listIterator();
	}

	@Override
	public Element2 getFirst() {
		if (this.entryList == null) {
			this.entryList = collectEntriesFrom(source, resolver);
		}
		// An empty entry list yields null here, not an exception.
		if (this.entryList.size() == 0) {
			return null;
		}
		return this.entryList.get(0);
	}

	@Override
	public Element2 getAt(int index) {
		if (this.entryList == null) {
			this.entryList = collectEntriesFrom(source, resolver);
		}
		// Out-of-range indexes throw from List.get.
		return this.entryList.get(index);
	}

	@Override
	public int indexOf(Element2 object) {
		if (this.entryList == null) {
			this.entryList = collectEntriesFrom(source, resolver);
		}
		return this.entryList.indexOf(object);
	}

	@Override
	public int size() {
		if (this.entryList == null) {
			this.entryList = collectEntriesFrom(source, resolver);
		}
		return this.entryList.size();
	}

	/**
	 * Walks the processor's node chain, then each of resultNodes in turn, with one marks set
	 * shared across all chains. Each node's elements are visited from last to first and prepended,
	 * which keeps their order and puts each ancestor's elements before its child's. For example,
	 * if the source has [a, b] and its parent has [c], the result is [c, a, b]. An element is left
	 * out once some entry already added names it as its parent.
	 */
	public static List<Element2> collectEntries(ResultNode processor, List<ResultNode> resultNodes) {
		List<Element2> entries = new LinkedList<>();
		Set<Element2> marks = new LinkedHashSet<>();
		ResultNode resultNode = processor;
		// resultNodes must be non-null; it is only read after the processor's own chain has been
		// walked.
		Iterator<ResultNode> it = resultNodes.iterator();
		// The loop ends only when resultNodes has no more result nodes, so a later result node's
		// chain is prepended ahead of earlier ones.
		while (true) {
			TreeNode tNode = resultNode.getProcessor();
			while (tNode != null) {
				int elementCount = tNode.size();
				if (elementCount > 0) {
					for (int index = elementCount - 1; index >= 0; index--) {
						Element2 element = tNode.getAt(index);
						if (!marks.contains(element)) {
							if (element.getParent() != null) {
								marks.add(element.getParent());
							}
							entries.add(0, element);
						}
					}
				}
				tNode = tNode.getParent();
			}
			if (!it.hasNext()) {
				break;
			}
			resultNode = it.next();
		}
		return entries;
	}

	/**
	 * Collects the entries of the node and all its parents in order.
	 * 
	 * @see #collectEntriesFrom
	 */
	@Deprecated
	public static List<Element2> collectEntriesOf(ResultNode processor) {
		// Passing the processor's walk context gives the same list as an instance built with
		// ParseResult(ResultNode).
		return collectEntriesFrom(processor.getProcessor(), processor.getMapping().getState());
	}

	/**
	 * Collects the entries of the node and all its parents in order, following
	 * linked segments when a walk context is given.
	 * 
	 * @see #collectEntriesOf
	 */
	@Deprecated
	private static List<Element2> collectEntriesFrom(TreeNode node, WalkContext resolver) {
		// Uses the same ordering and parent-marking rules as collectEntries, but for a single
		// chain. node must be non-null, because the do-while calls size() before any test. At a
		// parentless node, the walk jumps to a linked segment only when that node is a Resolver
		// and a walk context was given. It stops when no segment is found or either condition
		// fails.
		List<Element2> entries = new LinkedList<>();
		Set<Element2> marks = new LinkedHashSet<>();
		TreeNode tNode = node;
		do {
			int elementCount = tNode.size();
			if (elementCount > 0) {
				Element2 element;
				for (int index = elementCount - 1; index >= 0; index--) {
					element = tNode.getAt(index);
					if (!marks.contains(element)) {
						if (element.getParent() != null) {
							marks.add(element.getParent());
						}
						entries.add(0, element);
					}
				}
			}
			TreeNode parent = tNode.getParent();
			if (parent != null) {
				tNode = parent;
			} else if (tNode instanceof Resolver && resolver != null) {
				// The linked segment's processor becomes the next node, and its own parents are
				// then walked as usual.
				ResultNode sub = PathFinder.getInstance().findLinkedSegment((Resolver) tNode, resolver);
				if (sub != null) {
					tNode = sub.getProcessor();
				} else {
					break;
				}
			} else {
				break;
			}
		} while (true);
		return entries;
	}

	/*
	 * ##########################################################################
	 * Section 5 - Interface requirements
	 * ##########################################################################
	 */

	@Override
	public boolean addGroupBefore(ExpressionList existing, ExpressionList element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addGroupAfter(ExpressionList existing, ExpressionList element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsBinding(Expression expression) {
		// Only the source node is asked; ancestors are not consulted here, unlike in the
		// collection getters.
		return this.source.containsBinding(expression);
	}

	@Override
	public boolean containsGroup(ExpressionList expression) {
		return this.source.containsGroup(expression);
	}

	@Override
	public boolean addGroupAt(int index, ExpressionList expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Expression> bindingSnapshot() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList firstGroup() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Literal keyOf(Expression binding) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList lastGroup() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList removeFirstGroup(ExpressionList element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList setGroupAt(ExpressionList expression, int i) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList removeLastGroup(ExpressionList element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExpressionList removeGroupAt(ExpressionList element, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addBinding(Expression expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeRule(ExpressionList expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeBindingKey(Literal key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOfGroupFrom(ExpressionList expression, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean replaceGroups(ExpressionList existing, ExpressionList replacement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean swapGroups(ExpressionList first, ExpressionList second) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<ExpressionList> groupListIteratorFrom(ExpressionList object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<ExpressionList> groupListIteratorAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceBinding(Literal index, Expression expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Literal> bindingKeyIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lastIndexOfGroup(ExpressionList expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lastIndexOfGroupFrom(ExpressionList expression, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearBindings() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearGroups() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeBinding(Expression value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeGroup(ExpressionList source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeGroupIndex(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean insertGroupBefore(int index, ExpressionList expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean insertGroupAt(int index, ExpressionList expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addBefore(Element2 existing, Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAfter(Element2 existing, Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(Element2 e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addEntryAt(int index, Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Element2 getLast() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Element2 previousEntry(Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Element2 setAt(Element2 element, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Element2 nextEntry(Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Element2 removeAt(Element2 element, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains2(Element2 o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOfFrom(Element2 object, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean swapEntries(Element2 first, Element2 second) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean replaceEntry(Element2 existing, Element2 replacement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<Element2> listIteratorFrom(Element2 object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<Element2> listIteratorAt(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lastIndexOf(Element2 object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lastIndexOfFrom(Element2 object, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Element2 expression) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeEntryIndex(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean insertEntryBefore(int index, Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean insertEntryAt(int index, Element2 element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReadOnly() {
		// The flag lives on the source node, so it is shared with every holder of that node.
		return this.source.isReadOnly();
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.source.setReadOnly(readOnly);
	}

	@Override
	public void invalidate() {
		// Only the source node is invalidated; no cache field of this object is reset.
		this.source.invalidate();
	}

	@Override
	public Binding getRule() {
		// Returns the source node's rule alone; ancestors are not consulted.
		return this.source.getRule();
	}

	@Override
	public boolean containsRule(Binding parseRule) {
		return this.source.containsRule(parseRule);
	}

	/*
	 * ##########################################################################
	 * Section 6 - Conventions
	 * ##########################################################################
	 */

	public Map<Literal, Convention> getConventions() {
		if (this.conventionMap == null) {
			loadConventions();
		}
		// Returns the cached map itself, not a copy.
		return this.conventionMap;
	}

	/**
	 * For example, if the source maps k to A and the parent maps k to B and j to C, the result is
	 * k to A and j to C, in that order.
	 */
	private void loadConventions() {
		this.conventionMap = new LinkedHashMap<>();
		TreeNode element = source;
		Map.Entry<Literal, Convention> mapEntry;
		Literal key;
		while (element != null) {
			Iterator<Map.Entry<Literal, Convention>> iter = element.conventionEntryIterator();
			while (iter.hasNext()) {
				mapEntry = iter.next();
				key = mapEntry.getKey();
				// containsKey, not putIfAbsent, so a null value stored by a nearer node still
				// keeps a parent's value out.
				if (!this.conventionMap.containsKey(key)) {
					this.conventionMap.put(key, mapEntry.getValue());
				}
			}
			element = element.getParent();
		}
	}

	@Override
	public boolean putConvention(Literal key, Convention element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeEntry(Map.Entry entry) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Map.Entry<Literal, Convention>> conventionEntryIterator() {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.entrySet().iterator();
	}

	@Override
	public Convention getConvention(Literal key) {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.get(key);
	}

	public Convention getConventionByName(String name) {
		if (this.conventionMap == null) {
			loadConventions();
		}
		// When the shared ExpressionCache knows the name, the answer is the lookup by that literal
		// alone, even if that lookup returns null.
		Literal lit = ExpressionCache.getInstance().getExpression(name);
		if (lit != null) {
			return getConvention(lit);
		}
		// Otherwise it scans the entries in map order and returns the first whose key text equals
		// the name.
		Iterator<Map.Entry<Literal, Convention>> iter = this.conventionMap.entrySet().iterator();
		Map.Entry<Literal, Convention> mapEntry;
		while (iter.hasNext()) {
			mapEntry = iter.next();
			if (mapEntry.getKey().getLiteral().equals(name)) {
				return mapEntry.getValue();
			}
		}
		return null;
	}

	@Override
	public boolean containsConvention(Convention element) {
		if (this.conventionMap == null) {
			loadConventions();
		}
		// A linear search over the values, using equals.
		return this.conventionMap.values().contains(element);
	}

	@Override
	public boolean matchesConvention(Literal key, Convention value) {
		if (this.conventionMap == null) {
			loadConventions();
		}
		// A non-null value matches only the identical stored convention (==). A null value matches
		// only when no convention, or a null one, is stored for the key. For example, (k, null)
		// with k absent gives true.
		Convention current = this.conventionMap.get(key);
		if (value != null) {
			if (current == null) {
				return false;
			} else {
				if (current == value) {
					return true;
				} else {
					return false;
				}
			}
		}
		if (current == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean containsConventionKey(Literal key) {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.containsKey(key);
	}

	@Override
	public Iterator<Convention> conventionIterator() {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.values().iterator();
	}

	@Override
	public Iterator<Literal> conventionKeyIterator() {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.keySet().iterator();
	}

	@Override
	public void clearConventions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeConvention(Convention element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean replaceConvention(Literal key, Convention element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeConventionKey(Literal key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int conventionCount() {
		if (this.conventionMap == null) {
			loadConventions();
		}
		return this.conventionMap.size();
	}

	@Override
	public int getDepth() {
		// Depth is read from and written to the source node; this object stores none.
		return this.source.getDepth();
	}

	@Override
	public void setDepth(int depth) {
		this.source.setDepth(depth);
	}

	@Override
	public void setModified(boolean state) {
		// Sets this object's flag only; the source node is left unchanged.
		this.modified = state;
	}

	@Override
	public boolean isModified() {
		return this.modified;
	}
}
