/*
 * Holds the state of one element that a parse queue orders, and ties it into three structures: a
 * tree of other nodes through parent and child links kept consistent from both sides, the parse
 * session's fragment mappings keyed by its token, and the result graph through its parent,
 * predecessor and end result nodes. It also keeps a one-way set of dependents and an ordered,
 * duplicate-free list of result nodes with positional editing. The collections are created lazily,
 * and each accessor treats a missing one as empty. compareTo is left to subclasses, and that
 * method is what a PriorityQueue uses to order these nodes.
 */
package com.velmetia.obf.analysis;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FHashSet;
import de.upb.tools.fca.FLinkedList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ParseNode implements Comparable<ParseNode> {

    private final ResultContainer parseSession;
    private ParseNode parentElement;
    private int depth;
    private MacroInvocation includedRootNode;
    private ResultNode parentNode;
    private final WalkContext state;
    private int number;
    private int position;
    private ResultNode predecessorNode;
    /**
     * Created on the first addChild; null stands for no children, which childIterator and
     * childCount report as empty.
     */
    private FHashSet<ParseNode> children;
    private Resolver token;
    private TextSource template;
    private TreeNode handler;
    /**
     * Unlike children, dependents are linked one way only: adding or removing one never touches
     * the dependent's own fields.
     */
    private FHashSet<ParseNode> dependents;
    /**
     * Created eagerly and never cleared in this class, not even by resetNode; getEnds hands out
     * this list itself.
     */
    private final List<ResultNode> ends = new ArrayList<ResultNode>();
    private Template rule;
    /**
     * Raw linked list holding the result nodes in order; the add, insert and replace methods
     * refuse null and keep each node at most once, and null stands for empty.
     */
    private FLinkedList resultNodes;

    public ParseNode(ResultContainer parseSession, ErrorReporter errorReporter) {
        // The flag given to WalkContext comes from the session's isComplete2 and falls back to
        // false when no session is given.
        this.state = new WalkContext(this, parseSession != null ? parseSession.isComplete2() : false, errorReporter);
        this.parseSession = parseSession;
    }

    public ResultContainer getParseSession() {
        return this.parseSession;
    }

    // keeps the child set of the old and the new parent in sync
    public boolean setParentElement(ParseNode parentElement) {
        boolean changed = false;
        if(this.parentElement != parentElement) {
            ParseNode oldParent = this.parentElement;
            if(this.parentElement != null) {
                // The field is cleared before removeChild runs, so the old parent's call back into
                // setParentElement(null) finds no change and returns at once instead of recursing.
                this.parentElement = null;
                oldParent.removeChild(this);
            }
            // Set before addChild for the same reason: addChild calls setParentElement(this) on
            // the child, which now sees the same parent and stops. Passing the current parent
            // returns false and changes nothing.
            this.parentElement = parentElement;
            if(parentElement != null) {
                parentElement.addChild(this);
            }
            changed = true;
        }
        return changed;
    }

    public ParseNode getParentElement() {
        return this.parentElement;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return this.depth;
    }

    public ResultNode getParentNode() {
        return this.parentNode;
    }

    public ResultNode getPredecessorNode() {
        return this.predecessorNode;
    }

    public boolean setIncludedRootNode(MacroInvocation includedRootNode) {
        boolean changed = false;
        // Like the other boolean setters, this reports true only when the reference really
        // changes, compared by identity.
        if(this.includedRootNode != includedRootNode) {
            this.includedRootNode = includedRootNode;
            changed = true;
        }
        return changed;
    }

    public MacroInvocation getIncludedRootNode() {
        return this.includedRootNode;
    }

    public WalkContext getState() {
        return this.state;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return this.number;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean addChild(ParseNode child) {
        boolean added = false;
        if(child != null) {
            if(this.children == null) {
                this.children = new FHashSet();
            }
            added = this.children.add(child);
            // Only a new entry tells the child its parent; if it had another one, setParentElement
            // first takes it out of that parent's set, so moving a child never leaves it listed
            // under two parents.
            if(added) {
                child.setParentElement(this);
            }
        }
        return added;
    }

    public boolean removeChild(ParseNode child) {
        boolean removed = false;
        if(this.children != null && child != null) {
            removed = this.children.remove(child);
            if(removed) {
                child.setParentElement((ParseNode)null);
            }
        }
        return removed;
    }

    public void removeAllChildren() {
        Iterator iterator = this.childIterator();
        while(iterator.hasNext()) {
            this.removeChild((ParseNode)iterator.next());
        }
    }

    public boolean hasChild(ParseNode child) {
        return this.children != null && child != null && this.children.contains(child)?true:false;
    }

    public Iterator<ParseNode> childIterator() {
        return this.children == null?FEmptyIterator.get():this.children.iterator();
    }

    public int childCount() {
        return this.children == null?0:this.children.size();
    }

    // also updates the token mapping of the parse session
    public boolean setToken(Resolver token) {
        boolean changed = false;
        if(this.token != token) {
            Resolver oldToken = this.token;
            // The old token is dropped from the session mapping before the new one is put, so the
            // session no longer finds this node under its previous token; without a session only
            // the field changes.
            if(oldToken != null && this.parseSession != null) {
                this.parseSession.getFragmentMappings().remove(oldToken);
            }
            this.token = token;
            if(token != null && this.parseSession != null) {
                this.parseSession.getFragmentMappings().put(token, this);
            }
            changed = true;
        }
        return changed;
    }

    public Resolver getToken() {
        return this.token;
    }

    /**
     * The argument must not be null, since it is dereferenced; besides storing it, the call
     * registers this node as an input mapping of that result node.
     */
    public void setParentNode(ResultNode parentNode) {
        this.parentNode = parentNode;
        parentNode.addInputMapping(this);
    }

    /**
     * Same pattern as setParentNode, but registers this node as an output mapping of the
     * predecessor, which must not be null.
     */
    public void setPredecessorNode(ResultNode predecessorNode) {
        this.predecessorNode = predecessorNode;
        predecessorNode.addOutputMapping(this);
    }


    public boolean setTemplate(TextSource template) {
        boolean changed = false;
        if(this.template != template) {
            this.template = template;
            changed = true;
        }
        return changed;
    }

    public TextSource getTemplate() {
        return this.template;
    }


    public boolean setHandler(TreeNode handler) {
        boolean changed = false;
        if(this.handler != handler) {
            this.handler = handler;
            changed = true;
        }
        return changed;
    }

    public TreeNode getHandler() {
        return this.handler;
    }

    public boolean addDependent(ParseNode dependent) {
        boolean added = false;
        // The set rejects duplicates, so the result is false for null or for a dependent already
        // present.
        if(dependent != null) {
            if(this.dependents == null) {
                this.dependents = new FHashSet();
            }
            added = this.dependents.add(dependent);
        }
        return added;
    }

    public boolean removeDependent(ParseNode dependent) {
        boolean removed = false;
        if(this.dependents != null && dependent != null) {
            removed = this.dependents.remove(dependent);
        }
        return removed;
    }

    public void clearDependents() {
        if(this.dependents != null && this.dependents.size() > 0) {
            this.dependents.clear();
        }
    }

    public boolean hasDependent(ParseNode dependent) {
        return this.dependents != null && dependent != null && this.dependents.contains(dependent)?true:false;
    }

    public Iterator<ParseNode> dependentIterator() {
        return this.dependents == null?FEmptyIterator.get():this.dependents.iterator();
    }

    /**
     * Records a result at which this expansion ended, so the callers that share it (its children,
     * also those added later) go on after their call from there too.
     */
    public void addEnd(ResultNode end) {
        this.ends.add(end);
    }

    public List<ResultNode> getEnds() {
        return this.ends;
    }

    public int dependentCount() {
        return this.dependents == null?0:this.dependents.size();
    }


    public boolean setRule(Template rule) {
        boolean changed = false;
        if(this.rule != rule) {
            this.rule = rule;
            changed = true;
        }
        return changed;
    }


    public Template getRule() {
        return this.rule;
    }


    public boolean addResultNode(ResultNode resultNode) {
        boolean added = false;
        // hasResultNode is checked first, so adding a node already listed returns false and leaves
        // its position unchanged.
        if(resultNode != null && !this.hasResultNode(resultNode)) {
            if(this.resultNodes == null) {
                this.resultNodes = new FLinkedList();
            }
            added = this.resultNodes.add(resultNode);
        }
        return added;
    }

    public boolean removeResultNode(ResultNode resultNode) {
        boolean removed = false;
        if(this.resultNodes != null && resultNode != null) {
            removed = this.resultNodes.remove(resultNode);
        }
        return removed;
    }

    public void clearResultNodes() {
        if(this.resultNodes != null && this.resultNodes.size() > 0) {
            this.resultNodes.clear();
        }
    }

    public boolean hasResultNode(ResultNode resultNode) {
        return this.resultNodes != null && resultNode != null && this.resultNodes.contains(resultNode)?true:false;
    }

    public ListIterator resultNodeIterator() {
        return this.resultNodes == null?FEmptyListIterator.get():this.resultNodes.listIterator();
    }

    public int resultNodeCount() {
        return this.resultNodes == null?0:this.resultNodes.size();
    }

    public ResultNode getFirstResultNode() {
        return this.resultNodes == null?null:(this.resultNodes.size() == 0?null:(ResultNode)this.resultNodes.getFirst());
    }

    public ResultNode getLastResultNode() {
        return this.resultNodes == null?null:(this.resultNodes.size() == 0?null:(ResultNode)this.resultNodes.getLast());
    }

    public ResultNode getResultNodeAt(int index) {
        // The range is checked against resultNodeCount, which is 0 for a missing list, so any
        // index then throws IllegalArgumentException rather than touching the null list.
        if(index >= 0 && index < this.resultNodeCount()) {
            return (ResultNode)this.resultNodes.get(index);
        } else {
            throw new IllegalArgumentException("getValidResultNodesAt(" + index + ")");
        }
    }

    public int indexOfResultNode(ResultNode resultNode) {
        return this.resultNodes == null?-1:this.resultNodes.indexOf(resultNode);
    }

    public int indexOfResultNodeFrom(ResultNode resultNode, int index) {
        return this.resultNodes == null?-1:this.resultNodes.indexOf(resultNode, index);
    }

    public int lastIndexOfResultNode(ResultNode resultNode) {
        return this.resultNodes == null?-1:this.resultNodes.lastIndexOf(resultNode);
    }

    public int lastIndexOfResultNodeFrom(ResultNode resultNode, int index) {
        return this.resultNodes == null?-1:this.resultNodes.lastIndexOf(resultNode, index);
    }

    public boolean isResultNodeBefore(ResultNode resultNode1, ResultNode resultNode2) {
        return this.resultNodes == null?false:this.resultNodes.isBefore(resultNode1, resultNode2);
    }

    public boolean isResultNodeAfter(ResultNode resultNode1, ResultNode resultNode2) {
        return this.resultNodes == null?false:this.resultNodes.isAfter(resultNode1, resultNode2);
    }

    public ResultNode getNextResultNode(ResultNode resultNode) {
        return this.resultNodes == null?null:(ResultNode)this.resultNodes.getNextOf(resultNode);
    }

    public ResultNode getNextResultNodeFrom(ResultNode resultNode, int index) {
        return this.resultNodes == null?null:(ResultNode)this.resultNodes.getNextOf(resultNode, index);
    }

    public ResultNode getPreviousResultNode(ResultNode resultNode) {
        return this.resultNodes == null?null:(ResultNode)this.resultNodes.getPreviousOf(resultNode);
    }

    public ResultNode getPreviousResultNodeFrom(ResultNode resultNode, int index) {
        return this.resultNodes == null?null:(ResultNode)this.resultNodes.getPreviousOf(resultNode, index);
    }

    public boolean insertResultNodeAfter(ResultNode resultNode1, ResultNode resultNode2) {
        boolean inserted = false;
        if(this.resultNodes != null) {
            // If resultNode1 is not listed, indexOf gives -1, so resultNode2 goes to index 0, the
            // front. Both this and insertResultNodeBefore return false while the list has never
            // been created.
            inserted = this.insertResultNodeAt(this.resultNodes.indexOf(resultNode1) + 1, resultNode2);
        }
        return inserted;
    }

    public boolean insertResultNodeBefore(ResultNode resultNode1, ResultNode resultNode2) {
        boolean inserted = false;
        if(this.resultNodes != null) {
            // If resultNode1 is not listed, the index passed on is -1, for which
            // insertResultNodeAt returns false.
            inserted = this.insertResultNodeAt(this.resultNodes.indexOf(resultNode1), resultNode2);
        }
        return inserted;
    }

    // moves the node to the given index if it is already contained
    public boolean insertResultNodeAt(int index, ResultNode resultNode) {
        boolean inserted = false;
        if(resultNode != null) {
            if(this.resultNodes == null) {
                this.resultNodes = new FLinkedList();
            }
            int oldIndex = this.indexOfResultNode(resultNode);
            // Equal old and target index means there is nothing to do and the call returns false,
            // so false does not always mean failure.
            if(oldIndex != index) {
                try {
                    if(oldIndex > -1) {
                        this.resultNodes.remove(oldIndex);
                        // After the old entry is taken out the list is one shorter, so a target
                        // equal to the old size would lie past the end and is pulled back by one.
                        // Example: in [a,b,c], moving a to 3 removes it, 3 equals size 2 plus 1,
                        // so a is added at 2, giving [b,c,a].
                        if(index == this.resultNodes.size() + 1) {
                            index--;
                        }
                    }
                    this.resultNodes.add(index, resultNode);
                    inserted = true;
                } catch (IndexOutOfBoundsException exception) {
                    inserted = false;
                }
            }
        }

        return inserted;
    }

    public boolean replaceResultNodeAt(int index, ResultNode resultNode) {
        boolean replaced = false;
        if(resultNode != null) {
            if(this.resultNodes == null) {
                this.resultNodes = new FLinkedList();
            }
            int oldIndex = this.indexOfResultNode(resultNode);
            if(oldIndex != index) {
                try {
                    // The slot is overwritten first and the node's earlier copy removed after.
                    // Example: in [a,b,c], putting c at 0 gives [c,b,c], then index 2 is removed,
                    // leaving [c,b]; a is dropped. When the earlier copy lay before the target,
                    // the removal shifts the node one place left: putting a at 2 in [a,b,c] ends
                    // as [b,a].
                    ResultNode previous = (ResultNode)this.resultNodes.set(index, resultNode);
                    if(oldIndex > -1) {
                        this.resultNodes.remove(oldIndex);
                    }
                    if(previous != resultNode) {
                        replaced = true;
                    }
                } catch (IndexOutOfBoundsException exception) {
                    replaced = false;
                }
            }
        }

        return replaced;
    }

    public boolean removeResultNodeAt(int index) {
        boolean removed = false;
        if(this.resultNodes != null && index >= 0 && index < this.resultNodes.size()) {
            ResultNode removedNode = (ResultNode)this.resultNodes.remove(index);
            // Stored nodes are never null, because the add, insert and replace methods refuse
            // null, so an in-range index returns true.
            if(removedNode != null) {
                removed = true;
            }
        }
        return removed;
    }

    public boolean removeResultNodeIfPresentAt(int index, ResultNode resultNode) {
        boolean removed = false;
        if(this.resultNodes != null && resultNode != null && index >= 0 && index < this.resultNodes.size()) {
            ResultNode current = (ResultNode)this.resultNodes.get(index);
            // Compared by identity, not equals, so an equal but different node at that index is
            // kept.
            if(current == resultNode) {
                removed = this.removeResultNodeAt(index);
            }
        }
        return removed;
    }

    public ListIterator resultNodeIteratorAfter(ResultNode resultNode) {
        Object iterator = FEmptyListIterator.get();
        if(this.resultNodes != null && resultNode != null) {
            // A node that is not listed gives indexOf -1, so the iterator starts at 0, the same as
            // passing null; a missing list yields an empty iterator.
            int start = this.resultNodes.indexOf(resultNode) + 1;
            iterator = this.resultNodes.listIterator(start);
        } else if(this.resultNodes != null && resultNode == null) {
            iterator = this.resultNodes.listIterator(0);
        }
        return (ListIterator)iterator;
    }

    public ListIterator resultNodeIteratorAt(int index) {
        // The index is clamped into 0 to size instead of throwing: with three nodes, 7 becomes 3,
        // after the last, and -2 becomes 0.
        return this.resultNodes == null?FEmptyListIterator.get():this.resultNodes.listIterator(Math.max(0, Math.min(index, this.resultNodes.size())));
    }


    public void resetNode() {
        // Detaches this node from its parent, then from its children, and clears the token, whose
        // session mapping goes with it, the references, the dependents and the result nodes;
        // depth, number, position, the parent and predecessor result nodes and the ends list keep
        // their values.
        this.setParentElement((ParseNode)null);
        this.setIncludedRootNode((MacroInvocation)null);
        this.removeAllChildren();
        this.setToken((Resolver)null);
        this.setTemplate((TextSource)null);
        this.setHandler((TreeNode)null);
        this.clearDependents();
        this.setRule((Template)null);
        this.clearResultNodes();
    }

}
