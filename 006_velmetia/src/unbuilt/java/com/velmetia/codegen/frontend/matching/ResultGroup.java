/*
 * Keeps an ordered group of result nodes together with an engine scope, a template ordering,
 * preferences, statistics and a map from parse frames to connections. Membership is two-sided:
 * addNode, moveNodeTo and replaceNodeAt call ResultNode.setGroup, which calls back into addNode or
 * removeNode. The containsNode check, and setGroup clearing its field first, make that round trip
 * stop after one step. The node list is created lazily, so every query treats a missing list as
 * empty. removeYou detaches the scope, template, each node and the preferences before handing over
 * to the superclass.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.connections.Connection;
import com.velmetia.obf.engine.ReverseEngine;
import com.velmetia.obf.ordering.AbstractOrdering;
import com.velmetia.obf.walker.ParseFrame;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public abstract class ResultGroup extends FrontendResult {

    /**
     * Created once per group and handed out by getStatistics, so every caller reads and writes the
     * same map.
     */
    private final Statistics statistics;

    public ResultGroup(boolean tracking, boolean debug,
            IEclipsePreferences preferences) {
        this.tracking = tracking;
        this.preferences = preferences;
        this.debug = debug;
        statistics = new Statistics();
    }

    public boolean isDebug() {
        return debug;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public boolean isTracking() {
        return tracking;
    }

    public abstract boolean isRecursive();

    private final boolean debug;
    private final boolean tracking;

    /**
     * Nothing in this class ties this list to the one kept by addNode and the other node methods.
     */
    public abstract List<ResultNode> getNodeList();

    /**
     * Returns true only when the scope actually changes, so passing the current engine again does
     * nothing.
     */
    public boolean setSource(ReverseEngine source) {
        boolean changed = false;
        if (scope != source) {
            ReverseEngine previousScope = scope;
            scope = source;
            changed = true;
        }
        return changed;
    }

    public ReverseEngine getScope() {
        return scope;
    }

    /**
     * Same change-only contract as setSource, applied to the template ordering.
     */
    public boolean setElement(AbstractOrdering element) {
        boolean changed = false;
        if (template != element) {
            AbstractOrdering previousTemplate = template;
            template = element;
            changed = true;
        }
        return changed;
    }

    public AbstractOrdering getTemplate() {
        return template;
    }

    /**
     * Walks the linked list through nodeIterator and counts nodes whose selected flag is set. A
     * group that is empty or was never filled gives 0.
     */
    public int countSelected() {
        int total = 0;
        for (ListIterator iter = nodeIterator(); iter.hasNext();) {
            ResultNode obj = (ResultNode) iter.next();
            if (obj.isSelected()) {
                total++;
            }
        }

        return total;
    }

    /**
     * Ignores null and nodes already present, so a node appears at most once. Afterwards
     * node.setGroup(this) sets the back reference. That call comes back here, finds the node
     * already contained and stops. If the node belonged to another group, setGroup first removes
     * it from there.
     */
    public boolean addNode(ResultNode node) {
        boolean changed = false;
        if (node != null && !containsNode(node)) {
            if (nodes == null) {
                nodes = new FLinkedList();
            }
            if (changed = nodes.add(node)) {
                node.setGroup(this);
            }
        }
        return changed;
    }

    /**
     * The node's group is cleared only after a successful removal. The reentrant removeNode coming
     * from setGroup then finds nothing to remove and returns false.
     */
    public boolean removeNode(ResultNode node) {
        boolean changed = false;
        if (nodes != null && node != null) {
            changed = nodes.remove(node);
            if (changed) {
                node.setGroup(null);
            }
        }
        return changed;
    }

    /**
     * Goes through removeNode so that each node's group reference is cleared as well, not only its
     * list entry.
     */
    public void removeAllNodes() {
        for (Iterator iter = nodeIterator(); iter.hasNext();) {
            removeNode((ResultNode) iter.next());
        }

    }

    public boolean containsNode(ResultNode node) {
        return nodes != null && node != null && nodes.contains(node);
    }

    /**
     * Never returns null: an empty iterator stands in until the first node is added.
     */
    public ListIterator<ResultNode> nodeIterator() {
        return nodes == null ? FEmptyListIterator.<ResultNode> get()
                : nodes.listIterator();
    }

    public int getNodeCount() {
        return nodes == null ? 0 : nodes.size();
    }

    /**
     * Returns null both when the list was never created and when it has been emptied.
     */
    public ResultNode getFirstNode() {
        if (nodes == null) {
            return null;
        }
        if (nodes.size() == 0) {
            return null;
        } else {
            return (ResultNode) nodes.getFirst();
        }
    }

    public ResultNode getLastNode() {
        if (nodes == null) {
            return null;
        }
        if (nodes.size() == 0) {
            return null;
        } else {
            return (ResultNode) nodes.getLast();
        }
    }

    /**
     * Unlike the other accessors this throws instead of returning null. Any index outside 0 to
     * count minus one raises IllegalArgumentException, including every index on an empty group.
     */
    public ResultNode getNodeAt(int index) {
        if (index < 0 || index >= getNodeCount()) {
            throw new IllegalArgumentException(
                    (new StringBuilder(
                            "getStartResultsAt(")).append(index).append(")").toString());
        } else {
            return (ResultNode) nodes.get(index);
        }
    }

    public int indexOfNode(ResultNode node) {
        return nodes == null ? -1 : nodes.indexOf(node);
    }

    public int indexOfNode(ResultNode node, int index) {
        return nodes == null ? -1 : nodes.indexOf(node, index);
    }

    public int lastIndexOfNode(ResultNode node) {
        return nodes == null ? -1 : nodes.lastIndexOf(node);
    }

    public int lastIndexOfNode(ResultNode node, int index) {
        return nodes == null ? -1 : nodes.lastIndexOf(node, index);
    }

    /**
     * Ordering is decided by FLinkedList. A group without a list answers false to both isBefore
     * and isAfter.
     */
    public boolean isBefore(ResultNode resultsA, ResultNode resultsB) {
        if (nodes == null) {
            return false;
        } else {
            return nodes.isBefore(resultsA, resultsB);
        }
    }

    public boolean isAfter(ResultNode resultsA, ResultNode resultsB) {
        if (nodes == null) {
            return false;
        } else {
            return nodes.isAfter(resultsA, resultsB);
        }
    }

    /**
     * Neighbour lookup is delegated to FLinkedList and returns null while the group has no list.
     */
    public ResultNode getNextNode(ResultNode node) {
        if (nodes == null)
            return null;
        else
            return (ResultNode) nodes.getNextOf(node);
    }

    public ResultNode getNextNode(ResultNode start, int index) {
        if (nodes == null)
            return null;
        else
            return (ResultNode) nodes.getNextOf(start, index);
    }

    public ResultNode getPreviousNode(ResultNode node) {
        if (nodes == null)
            return null;
        else
            return (ResultNode) nodes.getPreviousOf(node);
    }

    public ResultNode getPreviousNode(ResultNode node, int index) {
        if (nodes == null)
            return null;
        else
            return (ResultNode) nodes.getPreviousOf(node, index);
    }

    /**
     * The index is chosen for the list as it will be after the node leaves its old slot. Example:
     * start at 2 and that at 0 give index 2; after the removal start sits at 1, so inserting at 2
     * lands right after it. With that at 5 nothing shifts and index 3 is used. If start is
     * missing, indexOf gives -1, so the node goes to the front.
     */
    public boolean insertAfter(ResultNode start, ResultNode that) {
        boolean changed = false;
        if (nodes != null) {
            int index = nodes.indexOf(start);
            int oldIndex = nodes.indexOf(that);
            changed = moveNodeTo(oldIndex > -1 && oldIndex < index ? index : index + 1, that);
        }
        return changed;
    }

    /**
     * Mirror of insertAfter. With start at 2 and that at 0, index 1 is used. After that is
     * removed, 1 is start's new slot, so start is pushed behind it.
     */
    public boolean insertBefore(ResultNode start, ResultNode that) {
        boolean changed = false;
        if (nodes != null) {
            int index = nodes.indexOf(start);
            int oldIndex = nodes.indexOf(that);
            changed = moveNodeTo(oldIndex > -1 && oldIndex < index ? index - 1 : index, that);
        }
        return changed;
    }

    /**
     * Removes the node from its old slot before inserting, so the index counts positions in the
     * shortened list. A node new to this group is then given this group through setGroup, which
     * also pulls it out of any earlier group. If the old and new index are equal, nothing happens
     * and false is returned.
     */
    public boolean moveNodeTo(int index, ResultNode node) {
        boolean changed = false;
        if (node != null) {
            if (nodes == null) {
                nodes = new FLinkedList();
            }
            int oldIndex = indexOfNode(node);
            if (oldIndex != index) {
                try {
                    if (oldIndex > -1) {
                        nodes.remove(oldIndex);
                    }
                    nodes.add(index, node);
                    if (oldIndex < 0) {
                        node.setGroup(this);
                    }
                    changed = true;
                } catch (IndexOutOfBoundsException e) {
                    if (oldIndex > -1 && !nodes.contains(node)) {
                        nodes.add(oldIndex, node);
                    }
                    changed = false;
                }
            }
        }
        return changed;
    }

    /**
     * Overwrites the slot first, then drops the node's former slot, so later positions shift down.
     * Example: on [a,n,b,c,d], replaceNodeAt(3,n) first gives [a,n,b,n,d], then removing slot 1
     * gives [a,b,n,d]. c is released from the group and n ends at index 2.
     */
    public boolean replaceNodeAt(int index, ResultNode node) {
        boolean changed = false;
        if (node != null) {
            if (nodes == null) {
                nodes = new FLinkedList();
            }
            int oldIndex = indexOfNode(node);
            if (oldIndex != index) {
                try {
                    ResultNode replaced = (ResultNode) nodes.set(index, node);
                    if (oldIndex > -1) {
                        nodes.remove(oldIndex);
                    }
                    if (replaced != node) {
                        if (replaced != null) {
                            replaced.setGroup(null);
                        }
                        if (oldIndex < 0) {
                            node.setGroup(this);
                        }
                        changed = true;
                    }
                } catch (IndexOutOfBoundsException e) {
                    changed = false;
                }
            }
        }
        return changed;
    }

    /**
     * Bounds are checked here, so an out-of-range index returns false instead of throwing. The
     * removed node's group is cleared.
     */
    public boolean removeNodeAt(int index) {
        boolean changed = false;
        if (nodes != null && index >= 0 && index < nodes.size()) {
            ResultNode old = (ResultNode) nodes.remove(index);
            if (old != null) {
                old.setGroup(null);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Removes only when the very object at that index is the given node, compared by identity. A
     * stale index or a different node leaves the list untouched.
     */
    public boolean removeNodeIfAt(int index, ResultNode that) {
        boolean changed = false;
        if (nodes != null && that != null && index >= 0
                && index < nodes.size()) {
            ResultNode old = (ResultNode) nodes.get(index);
            if (old == that) {
                changed = removeNodeAt(index);
            }
        }
        return changed;
    }

    /**
     * A null start iterates from the first node. A start not in the list does the same, since
     * indexOf gives -1 and -1 + 1 is 0. Otherwise iteration begins just past start.
     */
    public ListIterator listIteratorAfter(ResultNode start) {
        ListIterator iter = FEmptyListIterator.get();
        if (nodes != null && start != null) {
            int index = nodes.indexOf(start) + 1;
            iter = nodes.listIterator(index);
        } else if (nodes != null && start == null) {
            iter = nodes.listIterator(0);
        }
        return iter;
    }

    /**
     * Clamps the index into 0 to size. For example, -3 starts at the front, and 10 on four nodes
     * starts at the end, where hasNext is false.
     */
    public ListIterator listIteratorAt(int index) {
        return nodes == null ? FEmptyListIterator.get() : nodes
                .listIterator(Math.max(0, Math.min(index, nodes.size())));
    }

    private void setPreferences(IEclipsePreferences preferences) {
        this.preferences = preferences;
    }

    public IEclipsePreferences getPreferences() {
        return preferences;
    }

    @Override
    public void removeYou() {
        setSource(null);
        setElement(null);
        removeAllNodes();
        setPreferences(null);
        super.removeYou();
    }

    private ReverseEngine scope;
    private AbstractOrdering template;
    /**
     * Null until addNode, moveNodeTo or replaceNodeAt first creates it, which is why every reader
     * checks for null.
     */
    private FLinkedList<ResultNode> nodes;
    private IEclipsePreferences preferences;
    /**
     * Insertion-ordered, so iteration follows the order in which frames were added. Callers change
     * it directly through getAttributeMap.
     */
    private Map<ParseFrame, Connection> attributeMap = new LinkedHashMap();

    public Map<ParseFrame, Connection> getAttributeMap() {
        return attributeMap;
    }
}
