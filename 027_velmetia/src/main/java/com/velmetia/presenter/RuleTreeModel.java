/*
 * Presents rule-evaluation results as a Swing TreeModel whose root, supplied by a subclass through
 * getRoot, lists the result nodes chosen by the current filter mode. getChild, getChildCount,
 * isLeaf and findChildIndex dispatch on the runtime type of each node and must agree on one child
 * order, for example choice items before content, detail, the constraint group and the choice set
 * under a ResultNode. Wrapper objects such as choice-item views, constraint groups, compartment
 * indexes, sorted constraint lists and choice entries are created on first request and cached, so
 * repeated calls hand the JTree the same instances. setFilter or refresh must run before the root
 * is queried, because current starts out null, and fireStructureChanged tells listeners to reload
 * the whole tree after the lists change.
 */
package com.velmetia.presenter;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.choice.ChoiceItem;
import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.constraint.Constraint;
import com.velmetia.obf.constraint.ConstraintChain;
import com.velmetia.obf.constraint.ConstraintLeaf;
import com.velmetia.obf.constraint.ConstraintList;
import com.velmetia.obf.constraint.ConstraintSet;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.expression.Expression;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class RuleTreeModel implements TreeModel {

    /**
     * Hands out one TreeElementSource per ResultNode and ChoiceItem pair, so a choice child keeps
     * the same identity between getChild and findChildIndex.
     */
    protected final NodeCache nodeViews = new NodeCache();
    /**
     * One ConstraintGroup per ResultNode, created lazily by getChild; findChildIndex recognises a
     * group by its type rather than by this cached instance.
     */
    protected final Map<ResultNode, ConstraintGroup> groupCache = new LinkedHashMap<>();
    /**
     * One NodeIndex per Compartment, built on first use by any of the three tree methods, so the
     * element, node and group sections are computed once.
     */
    protected final Map<Compartment, NodeIndex> tokenCache = new LinkedHashMap<>();
    protected final Map<ResultNode, NodeElementSource> detailCache = new LinkedHashMap<>();
    /**
     * Entry lists built by loadEntries; the list object itself marks a set as loaded, so even an
     * empty set caches an empty list.
     */
    protected final Map<ChoiceSet, List<ConstraintEntry>> entryCache = new LinkedHashMap<>();
    /**
     * Points at one of the four lists below, or after refresh(true) at a filtered copy; the root's
     * children are exactly its elements, in order.
     */
    protected ArrayList<ResultNode> current;
    /**
     * This class only reads the four node lists; setFilter picks which one backs the root.
     */
    protected final ArrayList<ResultNode> completeNodes = new ArrayList<>();
    protected final ArrayList<ResultNode> validNodes = new ArrayList<>();
    protected final ArrayList<ResultNode> filteredNodes = new ArrayList<>();
    protected final ArrayList<ResultNode> allNodes = new ArrayList<>();
    /**
     * Constraints of each ConstraintSet in case-insensitive literal order, filled by sortChildren
     * and never cleared within this class.
     */
    private Map<ConstraintSet, List<Constraint>> sortedChildren = new LinkedHashMap<>();
    private FilterMode filter = FilterMode.ALL;
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * Any mode other than VALIDS, COMPLETES and FILTERED, including ALL, falls to allNodes. The
     * chosen list is shared, not copied, and no event is fired here, so callers need
     * fireStructureChanged to redraw.
     */
    public void setFilter(FilterMode filter) {
        this.filter = filter;
        switch (getFilter()) {
            case VALIDS:
                current = validNodes;
                break;
            case COMPLETES:
                current = completeNodes;
                break;
            case FILTERED:
                current = filteredNodes;
                break;
            default:
                current = allNodes;
        }
    }

    public FilterMode getFilter() {
        return filter;
    }

    @Override
    public boolean isLeaf(Object node) {
        // The root is compared by identity and checked first, so it is judged only by the size of
        // current whatever its type.
        if (node == getRoot()) {
            return current.size() == 0;
        }
        // ElementSource is tested before the concrete types, and its answer depends on the active
        // filter.
        if (node instanceof ElementSource) {
            ElementSource es = (ElementSource) node;
            return !es.hasElements(getFilter());
        }
        if (node instanceof ResultNode) {
            return false;
        }
        if (node instanceof ProjectItem) {
            return false;

        }
        if (node instanceof Compartment) {
            return false;
        }
        if (node instanceof ConstraintSet) {
            return false;
        }
        if (node instanceof ConstraintGroup) {
            return false;
        }
        if (node instanceof ChoiceSet) {
            return false;
        }
        // ConstraintEntry, ConstraintLeaf, Element2, Expression and ExpressionList are leaves,
        // even though a Compartment lists Expression and ExpressionList objects among its
        // children.
        if (node instanceof ConstraintEntry) {
            return true;
        }
        if (node instanceof ConstraintList) {
            return false;
        }
        if (node instanceof ConstraintChain) {
            return false;
        }
        if (node instanceof ConstraintLeaf) {
            return true;
        }
        if (node instanceof Element2) {
            return true;
        }
        if (node instanceof Expression) {
            return true;
        }
        if (node instanceof ExpressionList) {
            return true;
        }

        // Anything not listed, including null, ends here; getChildCount inherits this through its
        // final isLeaf call.
        throw new UnsupportedOperationException("Type not supported: " + node);
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == getRoot()) {
            return current.get(index);
        }
        if (parent instanceof ElementSource) {
            ElementSource es = (ElementSource) parent;
            List<?> elements = es.getElements(getFilter());
            return elements.get(index);
        }
        if (parent instanceof ResultNode) {
            ResultNode node = (ResultNode) parent;
            int i = 0;
            // Choice items come first, followed by content, detail, constraint group and choices
            int n = node.getDefinition().getChoices().getChoiceCount();
            // Adding 1 when content is null makes the missing content slot vanish, so the detail
            // or group moves up. Example: two choice items, no content and a detail map index 2 to
            // case 1 (the detail), 3 to case 2 (the group) and 4 to case 3 (the choice set).
            if (index >= n) {
                switch (index - n + (node.getContent() == null ? 1 : 0)) {
                    case 0:
                        return node.getContent();
                    case 1:
                        if (node.getDetail() != null) {
                            return node.getDetail();
                        } else {
                            // The group is cached so the JTree receives the same instance on every
                            // call.
                            ConstraintGroup group = groupCache.get(node);
                            if (group == null) {
                                group = new ConstraintGroup(node);
                                groupCache.put(node, group);
                            }
                            return group;
                        }
                    case 2:
                        if (node.getDetail() != null) {
                            ConstraintGroup group = groupCache.get(node);
                            if (group == null) {
                                group = new ConstraintGroup(node);
                                groupCache.put(node, group);
                            }
                            return group;
                        }
                        else {
                            // Without a detail the choice set follows the group directly, at case
                            // 2.
                            return node.getDefinition().getChoices();
                        }
                    case 3:
                        return node.getDefinition().getChoices();
                    default:
                        // Indices past the last slot land here.
                        throw new RuntimeException("Child does not exist.");
                }
            }
            // Indices below the choice count walk the iterator to the index-th item and return its
            // cached view.
            Iterator<ChoiceItem> iterator = node.getDefinition().getChoices().choiceIterator();
            while (iterator.hasNext()) {
                if (i++ == index) {
                    return nodeViews.getOrCreate(node, iterator.next());
                }
                // Skips an item that is not the one requested, keeping the iterator and i in step.
                iterator.next();
            }
        } else if (parent instanceof Compartment) {
            Compartment token = (Compartment) parent;
            NodeIndex ti = tokenCache.get(token);
            if (ti == null) {
                ti = new NodeIndex(token);
                tokenCache.put(token, ti);
            }
            // Children are laid out as elements, then nodes, then groups, and the index is reduced
            // by each section's size. Example: 3 elements and 2 nodes put index 4 at node 1 and
            // index 5 at group 0; an index past all three sections falls through to the exception
            // at the end.
            int input = ti.getElementCount();
            if (index < input) {
                return ti.getElement(index);
            }
            index -= input;
            int output = ti.getNodeCount();
            if (index < output) {
                return ti.getNode(index);
            }
            index -= output;
            if (index < ti.getGroupCount()) {
                return ti.getGroup(index);
            }
        } else if (parent instanceof ConstraintSet) {
            ConstraintSet set = (ConstraintSet) parent;
            // Sorted constraints come first, then the set's members; an index past the sorted list
            // is shifted down into the members list.
            sortChildren(set);
            List<Constraint> elements = sortedChildren.get(set);
            if (index < elements.size()) {
                return elements.get(index);
            } else {
                index -= elements.size();
                return set.getMembers().get(index);
            }
        } else if (parent instanceof ConstraintList) {
            ConstraintList set = (ConstraintList) parent;
            return set.getChain(index);
        } else if (parent instanceof ConstraintChain) {
            ConstraintChain chain = (ConstraintChain) parent;
            int i = 0;
            // Walks the links in order until the index-th one; an index beyond the last link falls
            // through to the exception.
            Iterator<ConstraintSet> iterator = chain.linkIterator();
            while (iterator.hasNext()) {
                if (i++ == index) {
                    return iterator.next();
                }
                iterator.next();
            }
        } else if (parent instanceof ConstraintList) {
            ConstraintList list = (ConstraintList) parent;
            return list.getChain(index);
        } else if (parent instanceof ConstraintGroup) {
            ConstraintGroup group = (ConstraintGroup) parent;
            return group.constraints.get(index);
        } else if (parent instanceof ChoiceSet) {
            ChoiceSet set = (ChoiceSet) parent;
            // Entries are built once per ChoiceSet; a default convention, if present, sits at
            // index 0.
            loadEntries(set);
            return entryCache.get(set).get(index);
        }
        throw new RuntimeException("Child does not exist: " + parent);
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == getRoot()) {
            return current.size();
        }
        if (parent instanceof ElementSource) {
            ElementSource es = (ElementSource) parent;
            return es.getElements(getFilter()).size();
        }
        if (parent instanceof ResultNode) {
            ResultNode node = (ResultNode) parent;
            // Example: two choice items with content but no detail give 2 + 1 + 1 (group) + 1
            // (choice set) = 5, matching the slots getChild serves.
            int size = node.getDefinition().getChoices().getChoiceCount();
            if (node.getContent() != null) {
                size++;
            }
            if (node.getDetail() != null) {
                size++;
            }
            // The constraint group slot is always counted, as getChild always supplies a group.
            size++;
            if (node.getDefinition().getChoices() != null) {
                size++;
            }
            return size;
        }
        if (parent instanceof Compartment) {
            Compartment token = (Compartment) parent;
            NodeIndex ti = tokenCache.get(token);
            if (ti == null) {
                ti = new NodeIndex(token);
                tokenCache.put(token, ti);
            }
            int ef = ti.getElementCount();
            return ef + ti.getNodeCount() + ti.getGroupCount();
        }
        if (parent instanceof ConstraintSet) {
            ConstraintSet set = (ConstraintSet) parent;
            // Null members count as zero; constraints are counted through getConstraintCount
            // without triggering a sort.
            int ln = set.getMembers() == null ? 0 : set.getMembers().size();
            return ln + set.getConstraintCount();
        }
        if (parent instanceof ConstraintChain) {
            ConstraintChain chain = (ConstraintChain) parent;
            return chain.getLinkCount();
        }
        if (parent instanceof ConstraintList) {
            ConstraintList list = (ConstraintList) parent;
            return list.getChainCount();
        }
        if (parent instanceof ConstraintGroup) {
            ConstraintGroup group = (ConstraintGroup) parent;
            return group.constraints.size();
        }
        if (parent instanceof ChoiceSet) {
            ChoiceSet set = (ChoiceSet) parent;
            loadEntries(set);
            return entryCache.get(set).size();
        }
        if (parent instanceof ConstraintList) {
            ConstraintList list = (ConstraintList) parent;
            return list.getChainCount();
        }
        // Leaf types answer 0; unknown types already throw inside isLeaf, so the exception below
        // is reached only by a type isLeaf calls non-leaf but that has no branch here, such as
        // ProjectItem.
        if (isLeaf(parent)) {
            return 0;
        }
        String message = "Element does not exist.";
        if (parent != null) {
            message += "'" + parent + "'";
        }
        throw new RuntimeException(message);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Starts the search with the real root and offset 0, so returned positions match what
        // getChild serves.
        return findChildIndex(parent, child, getRoot(), 0);
    }

    /**
     * The offset is added to positions found under ElementSource, ResultNode and ConstraintChain
     * parents; the other parent types ignore it. Returns -1 when the child is not found.
     */
    public int findChildIndex(Object parent, Object child, Object toplevelParent, int offset) {
        if (parent == toplevelParent) {
            // The top-level parent is matched by identity, while the child is found in current
            // with equals.
            ArrayList<?> elements = current;
            return elements.indexOf(child);
        }
        if (parent instanceof ElementSource) {
            ElementSource es = (ElementSource) parent;
            List<?> elements = es.getElements(getFilter());
            int i = offset;
            for (Object o : elements) {
                if (child == o) {
                    return i;
                }
                i++;
            }
            return -1;
        }
        if (parent instanceof ResultNode) {
            ResultNode node = (ResultNode) parent;
            int i = offset;
            Iterator<ChoiceItem> iterator = node.getDefinition().getChoices().choiceIterator();
            while (iterator.hasNext()) {
                // Comparing with getOrCreate works because the cache returns the exact view
                // getChild handed out for that pair.
                if (child == nodeViews.getOrCreate(node, iterator.next())) {
                    return i;
                }
                i++;
            }
            if (child == node.getContent()) {
                return i;
            }
            // Mirrors getChild's shift: with no content, every later slot moves up by one.
            // Example: two items, offset 0, no content and no detail leave i at 2, dropped to 1,
            // so the group is at 2 and the choice set at 3, as getChild serves them.
            if (node.getContent() == null) {
                i--;
            }
            if (child == node.getDetail()) {
                return i + 1;
            }
            // Any ConstraintGroup is accepted by type, not matched against the cached group.
            if (child instanceof ConstraintGroup) {
                if (node.getDetail() == null) {
                    return i + 1;
                } else {
                    return i + 2;
                }
            } else if (child == node.getDefinition().getChoices()) {
                if (node.getDetail() == null) {
                    return i + 2;
                } else {
                    return i + 3;
                }
            }
            return -1;
        }
        if (parent instanceof Compartment) {
            Compartment token = (Compartment) parent;
            NodeIndex ti = tokenCache.get(token);
            if (ti == null) {
                ti = new NodeIndex(token);
                tokenCache.put(token, ti);
            }
            // Positions follow getChild's layout: an Element2 comes straight from the index, an
            // Expression counts from the end of the elements, and an ExpressionList from the end
            // of elements and nodes.
            if (child instanceof Element2) {
                Element2 ce = (Element2) child;
                return ti.indexOf(ce);
            }
            if (child instanceof Expression) {
                int i = ti.getElementCount();
                Iterator<Expression> iterator = ti.nodeIterator();
                while (iterator.hasNext()) {
                    if (child == iterator.next()) {
                        return i;
                    }
                    i++;
                }
            }
            if (child instanceof ExpressionList) {
                ExpressionList group = (ExpressionList) child;
                return ti.getElementCount() + ti.getNodeCount() + ti.indexOf(group);
            }
            return -1;
        }
        if (parent instanceof ConstraintSet) {
            ConstraintSet set = (ConstraintSet) parent;
            // Constraints are looked up in the sorted order getChild uses, so sortChildren must
            // run first; other children are members placed after all sorted constraints.
            if (child instanceof Constraint) {
                sortChildren(set);
                return sortedChildren.get(set).indexOf(child);
            } else {
                sortChildren(set);
                int m = set.getMembers().indexOf(child);
                // Example: with 3 sorted constraints, member 1 is at position 4; a child that is
                // not a member gives -1.
                return m < 0 ? -1 : sortedChildren.get(set).size() + m;
            }
        }
        if (parent instanceof ConstraintChain) {
            ConstraintChain chain = (ConstraintChain) parent;
            int i = 0;
            Iterator<ConstraintSet> iterator = chain.linkIterator();
            while (iterator.hasNext()) {
                // Links are matched by identity, and positions count up from the offset.
                if (child == iterator.next()) {
                    return offset;
                }
                offset++;
            }
            return -1;
        }
        if (parent instanceof ConstraintList) {
            ConstraintList list = (ConstraintList) parent;
            // The child must be a ConstraintChain; any other type makes the cast throw
            // ClassCastException.
            return list.indexOf((ConstraintChain) child);
        }
        if (parent instanceof ConstraintGroup) {
            ConstraintGroup group = (ConstraintGroup) parent;
            return group.constraints.indexOf(child);
        }
        if (parent instanceof ChoiceSet) {
            ChoiceSet set = (ChoiceSet) parent;
            loadEntries(set);
            return entryCache.get(set).indexOf(child);
        }
        return -1;
    }

    /**
     * Edits from the view leave the model unchanged and fire no event.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Ignore
    }

    private void sortChildren(ConstraintSet node) {
        // Sorting happens once per set; later calls reuse the cached list.
        if (sortedChildren.get(node) == null) {
            List<Constraint> sorted = new ArrayList<>();
            Iterator<Constraint> iterator = node.constraintIterator();
            while (iterator.hasNext()) {
                sorted.add(iterator.next());
            }
            Collections.sort(sorted, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareExpressions((Constraint) o1, (Constraint) o2);
                }

                public int compareExpressions(Constraint a, Constraint b) {
                    // Orders by the lowercased literal of each condition expression, so 'beta',
                    // 'Alpha' and 'alpha2' sort as 'Alpha', 'alpha2', 'beta'; Collections.sort is
                    // stable, so literals equal ignoring case keep iterator order.
                    String a1 = a.getCondition().getExpression().getLiteral();
                    String b1 = b.getCondition().getExpression().getLiteral();
                    return a1.toLowerCase().compareTo(b1.toLowerCase());
                }
            });
            sortedChildren.put(node, sorted);
        }
    }

    private void loadEntries(ChoiceSet set) {
        // Builds the list once; it is stored before filling, so an empty choice set still caches a
        // non-null empty list and is not rebuilt.
        if (entryCache.get(set) == null) {
            List<ConstraintEntry> entries = new ArrayList<>(set.getEntryCount());
            entryCache.put(set, entries);
            // A default convention becomes a '[default]' entry placed first. Example: a default
            // plus two named conventions give three entries, the default at index 0.
            if (set.getDefaultConvention() != null) {
                ConstraintEntry entry = new ConstraintEntry();
                entry.setText("[default]");
                entry.setValue(set.getDefaultConvention());
                entries.add(entry);
            }
            // Each map entry becomes one entry with its key as text, in the iterator's order.
            Iterator<Map.Entry<String, Convention>> iterator1 = set.entryIterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Convention> entry1 = iterator1.next();
                ConstraintEntry entry = new ConstraintEntry();
                entry.setText(entry1.getKey());
                entry.setValue(entry1.getValue());
                entries.add(entry);
            }
        }
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    public void fireStructureChanged() {
        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the end and notifies the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent event = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                // The event is made only when a listener exists and is shared among all of them;
                // its path holds only the root, meaning the entire tree changed.
                if (event == null) {
                    event = new TreeModelEvent(getRoot(),
                            new Object[]{getRoot()});
                }
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(event);
            }
        }
    }

    /**
     * Returns the live list backing the root, not a copy.
     */
    public ArrayList<ResultNode> getCurrentNodes() {
        return current;
    }

    /**
     * Re-selects the list for the current filter, which drops any earlier filtered copy. With
     * true, current becomes a copy without nodes of length 0, e.g. [A (length 3), B (length 0)]
     * becomes [A]. Listeners are not notified here.
     */
    public void refresh(boolean b) {
        setFilter(filter);
        if (b) {
            // Removing from a copy leaves the shared list that setFilter chose untouched.
            ArrayList<ResultNode> removal = current;
            current = new ArrayList<>(removal.size());
            current.addAll(removal);
            Iterator<ResultNode> iterator = current.iterator();
            while (iterator.hasNext()) {
                ResultNode node = iterator.next();
                if (node.getLength() == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Pairs a ResultNode with one of its ChoiceItems; with no equals or hashCode, two keys are
     * equal only if they are the same object.
     */
    private class NodeKey {

        private final ResultNode owner;
        private final ChoiceItem element;

        private NodeKey(ResultNode owner, ChoiceItem element) {
            this.owner = owner;
            this.element = element;
        }
    }

    private class NodeCache {

        private final Map<NodeKey, TreeElementSource> views = new LinkedHashMap<>();
        private final List<NodeKey> keys = new LinkedList<>();

        /**
         * Finds an existing key by identity of owner and element with a linear scan, then uses
         * that same key object for the map lookup, which identity equality requires. A miss stores
         * a new key and a new view.
         */
        TreeElementSource getOrCreate(ResultNode owner, ChoiceItem element) {
            for (NodeKey nk : keys) {
                if (nk.owner == owner) {
                    if (nk.element == element) {
                        return views.get(nk);
                    }
                }
            }
            NodeKey key = new NodeKey(owner, element);
            keys.add(key);
            if (views.get(key) == null) {
                views.put(key, new TreeElementSource(owner, element));
            }
            return views.get(key);
        }
    }

    /**
     * A row under a ChoiceSet or ConstraintGroup: a convention plus either a literal expression or
     * a plain text label.
     */
    public class ConstraintEntry {

        private Convention value;
        private Literal expression;
        private String text;

        public Convention getConvention() {
            return getValue();
        }

        /**
         * Prefers the expression's literal; entries from loadEntries have no expression and show
         * their text, such as '[default]'.
         */
        public String getExpressionString() {
            return getExpression() == null ? text : getExpression().getLiteral();
        }

        public void setExpression(Literal expression) {
            this.expression = expression;
        }

        public Literal getExpression() {
            return expression;
        }

        public void setValue(Convention value) {
            this.value = value;
        }

        public Convention getValue() {
            return value;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Snapshot of the literal-to-convention pairs found by a NodeIndex built over one ResultNode,
     * taken once at construction.
     */
    public class ConstraintGroup {

        final List<ConstraintEntry> constraints;

        public ConstraintGroup(ResultNode node) {
            NodeIndex index = new NodeIndex(node);
            Iterator<Map.Entry<Literal, Convention>> iterator = index.conventionIterator();
            // Presized to the convention count; entries keep the iterator's order, which fixes the
            // child order getChild and findChildIndex use.
            constraints = new ArrayList<>(index.getConventionCount());
            while (iterator.hasNext()) {
                Map.Entry<Literal, Convention> entry = iterator.next();
                ConstraintEntry constraint = new ConstraintEntry();
                constraint.setExpression(entry.getKey());
                constraint.setValue(entry.getValue());
                constraints.add(constraint);
            }
        }

        /**
         * Returns the live list that getChild indexes into.
         */
        public List<ConstraintEntry> getConstraints() {
            return constraints;
        }
    }

}
