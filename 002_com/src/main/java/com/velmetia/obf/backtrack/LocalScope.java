/*
 * Holds the bindings added at one search level and answers binding lookups and iteration through
 * the ParseResultView interface, while nearly every other operation of that interface throws
 * UnsupportedOperationException. A lookup searches three places in a fixed order: this level's own
 * map, then the tree nodes from the search node's result processor up through getParent, then the
 * state of the SearchNode returned by the search node's getParent, which repeats the same search
 * one level further out. findBinding and bindingIterator both follow that order, so the nearest
 * level wins a lookup and comes first in iteration.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.Variable;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.util.ChainedIterator;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

public class LocalScope implements ParseResultView {

    /**
     * Search node given at construction; its result's processor tree and its getParent chain
     * supply every binding beyond the local map. It must be non-null, because findBinding and
     * bindingIterator dereference it without a check.
     */
    private final SearchNode parent;
    /**
     * Bindings added at this level, keyed by each binding's name; being a LinkedHashMap, it
     * iterates in first-insertion order. It stays null until the first addBinding, so every reader
     * checks for null.
     */
    private Map<Literal, Expression> bindings;

    public LocalScope(SearchNode parent) {
        this.parent = parent;
    }

    /**
     * Returns the field itself, so changes made through the result affect later lookups; the
     * result is null while no binding has been added.
     */
    public Map<Literal, Expression> getBindings() {
        return bindings;
    }

    /**
     * This operation, like every ParseResultView member here except addBinding, getBindingFor,
     * findBinding and bindingIterator, throws UnsupportedOperationException, so this view can only
     * gather and look up bindings.
     */
    @Override
    public boolean addBefore(Element2 s1, Element2 s2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replaceGroups(ExpressionList s1, ExpressionList s2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAfter(Element2 s1, Element2 s2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addGroupBefore(ExpressionList s1, ExpressionList s2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addEntryAt(int idx, Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean putConvention(Literal key, Convention rule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeEntry(Map.Entry entry) {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates the map on first use. A binding whose name is already present replaces the old one
     * and the call returns false; true means the name was new. Example: adding two bindings both
     * named x leaves only the second in the map, and the second call returns false. A replaced
     * entry keeps its original iteration position in the LinkedHashMap.
     */
    @Override
    public boolean addBinding(Expression binding) {
        if (this.bindings == null) {
            this.bindings = new LinkedHashMap<>();
        }
        Expression prev = this.bindings.put(binding.getName(), binding);
        if (prev == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addGroupAt(int index, ExpressionList item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator conventionEntryIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator bindingSnapshot() {
        throw new UnsupportedOperationException();
    }

    /**
     * decl stays null, so only bindings without a local variable can match. The node's cached key is
     * cleared before it is read, so the lookup uses a freshly computed key. ctx is only passed on.
     */
    @Override
    public Expression getBindingFor(Variable expr, WalkContext ctx) {
        LocalVariableAccess decl = null;
        expr.invalidate();
        return findBinding(expr.getCache(), decl, ctx);
    }

    /**
     * Returns the first matching binding at the nearest level, or null when no level has one. The
     * local map is strict: the binding's local variable must be the same object as decl, with null
     * matching null. Tree-node bindings are looser: one with no local variable matches any decl.
     * Example: with decl set to a loop variable L, a local-map binding whose local variable is
     * null is passed over, while the same binding on a tree node is returned.
     */
    @Override
    public Expression findBinding(Literal var, LocalVariableAccess decl, WalkContext ctx) {
        // A local entry under var with a different local variable does not end the search; the
        // search goes on to the tree nodes.
        if (this.bindings != null) {
            Expression binding = this.bindings.get(var);
            if (binding != null && binding.getLocalVariable() == decl) {
                return binding;
            }
        }
        // Nearest tree node first, walking up until getParent returns null.
        TreeNode node = parent.getNode().getProcessor();
        while (node != null) {
            Expression e = node.getBinding(var);
            if (e != null) {
                LocalVariableAccess lv = e.getLocalVariable();
                if (lv == null || decl == lv) {
                    return e;
                }
            }
            node = node.getParent();
        }
        // Nothing matched at this level, so the enclosing search node's state is asked; the
        // recursion ends at the outermost search node, which returns null if it finds nothing.
        SearchNode prev = parent.getParent();
        if (prev != null) {
            return prev.getState().findBinding(var, decl, ctx);
        }
        return null;
    }

    @Override
    public Binding getRule() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 getFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList firstGroup() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 getAt(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Convention getConvention(Literal key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Single-key lookup is not offered here; findBinding gives keyed lookup across all levels,
     * together with the declaration to match.
     */
    @Override
    public Expression getBinding(Literal key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList groupAt(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Literal keyOf(Expression binding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 getLast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList lastGroup() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 previousEntry(Element2 target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 setAt(Element2 item, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList removeFirstGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList setGroupAt(ExpressionList start, int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getDepth() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList removeLastGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 nextEntry(Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Element2 removeAt(Element2 item, int maxSteps) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpressionList removeGroupAt(ExpressionList item, int maxSteps) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains2(Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsConvention(Convention rule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean matchesConvention(Literal anchorKey, Convention rule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsBinding(Expression binding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeRule(ExpressionList item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeBindingKey(Literal key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsConventionKey(Literal key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOf(Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOfFrom(Element2 item, int startIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOfGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int indexOfGroupFrom(ExpressionList s, int startIdx) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws like the other unsupported members; getBindingFor calls invalidate on its Variable
     * argument, not on this view.
     */
    @Override
    public void invalidate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean swapEntries(Element2 a, Element2 b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addGroupAfter(ExpressionList anchor, ExpressionList newItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replaceEntry(Element2 oldItem, Element2 newItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean swapGroups(ExpressionList a, ExpressionList b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isModified() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReadOnly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator listIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator listIteratorFrom(Element2 startItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator listIteratorAt(int startIdx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator conventionIterator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Chains this level's bindings, then each non-empty tree node's bindings from the processor
     * upward, then the enclosing search node's full iterator, which repeats the same walk. Nothing
     * is deduplicated or filtered by local variable, so a name bound at several levels is yielded
     * once per level, nearest first, whereas findBinding stops at the first match.
     */
    @Override
    public Iterator<Expression> bindingIterator() {
        // Starts with no sources; each source below is appended in lookup order.
        ChainedIterator it = new ChainedIterator(new Iterator[0]);
        // current bindings
        if (this.bindings != null && ! this.bindings.isEmpty()) {
            it.append(this.bindings.values().iterator());
        }
        // bindings of the result's tree nodes
        TreeNode node = parent.getNode().getProcessor();
        while (node != null) {
            int mc = node.bindingCount();
            if (mc > 0) {
                it.append(node.bindingIterator());
            }
            node = node.getParent();
        }
        SearchNode prev = parent.getParent();
        if (prev != null) {
            // The enclosing view's own bindingIterator already covers all further levels, so no
            // loop over ancestors is needed here.
            ParseResultView view = prev.getState();
            it.append(view.bindingIterator());
        }
        return it;
    }

    @Override
    public ListIterator groupIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator groupListIteratorFrom(ExpressionList item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator groupListIteratorAt(int startIdx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replaceBinding(Literal key, Expression binding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator conventionKeyIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator bindingKeyIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOf(Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOfFrom(Element2 item, int startIdx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOfGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int lastIndexOfGroupFrom(ExpressionList s, int startIdx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearConventions() {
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
    public boolean remove(Element2 target) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeEntryIndex(int idx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean insertEntryBefore(int entryIndex, Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeConvention(Convention rule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replaceConvention(Literal key, Convention rule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeBinding(Expression binding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeGroup(ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeGroupIndex(int idx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean insertGroupBefore(int entryIndex, ExpressionList s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeConventionKey(Literal key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsRule(Binding group) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean insertEntryAt(int idx, Element2 item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean insertGroupAt(int index, ExpressionList item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDepth(int depth) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setModified(boolean flag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int conventionCount() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws even though bindings are stored; getBindings().size() counts only this level, and
     * getBindings may return null.
     */
    @Override
    public int bindingCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int groupCount() {
        throw new UnsupportedOperationException();
    }
}
