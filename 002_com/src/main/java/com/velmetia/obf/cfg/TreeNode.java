package com.velmetia.obf.cfg;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LoopMarkerElement;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FHashMap;
import de.upb.tools.fca.FLinkedList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * <p>A node of the parse result tree. It holds child nodes, attached codegen elements,
 * convention and binding mappings and set directives.</p>
 */
public class TreeNode implements ParseResultView, Serializable{
    private static final long   serialVersionUID = 1L;

    public void add(Step step)
    {
       // Created on the first add, so getAttachments returns null until then.
       if(attachments==null)
            attachments=new ArrayList<Step>();
        attachments.add(step);
    }
    public List<Step> getAttachments()
    {
        // May be null when no step was ever added.
        return attachments;
    }
    public void setVisible(boolean visibility)
    {
        this.visible=visibility;
    }
    public boolean isVisible()
    {
        return visible;
    }
    private List<Step>          attachments;

    /**
     * Nodes start visible and valid, and order starts at 0.
     */
    private boolean                     visible=true;
    /**
     * Every collection is created on its first insertion, and every reader treats null as empty.
     */
    private FLinkedList<TreeNode>       children = null; //A list of TreeNode objects.
    private FLinkedList<Element2> codegenElements = null; //A list of Element2 objects attached to this tree node.
    private FHashMap 					conventions = null;
    private Map<Literal, Expression>	bindings = null;
    private Binding                     scope = null;
    
    private boolean 	marked;
    private Stack<InitialAssignment>    pendingStack;
    private TreeNode					parent = null;

    private int                         order = 0;
    private FLinkedList                 setDirectives = null;
    private com.velmetia.ast.TreeNode settings = null;
    private boolean                     modified;
    private InitialAssignment           handler;

    /**
     * @param child [TreeNode]: the child to add.
     * @return boolean: true, if the addition was successful; false, in other case.*/
    public boolean addChild(TreeNode child){
        boolean ret = false;
        // Duplicates are refused, so a node appears at most once in the list. A child that still
        // has another parent is taken out of that parent's list by setParent.
        if(child!=null && !hasChild(child)){
            if(children==null)
                children = new FLinkedList();
            // The child is added to the list before setParent(this) runs. setParent calls addChild
            // back and must find the child already present to stop there.
            ret = children.add(child);
            if(ret)
                child.setParent(this);
        }
        return ret;
    }

    /**
     * Removes the specified child.
     * @param child [TreeNode]: the child to remove.
     * @return boolean: true, if the child was removed; false, if the child was unknown to this tree node or unable to remove.*/
    public boolean removeChild(TreeNode child) {
        boolean ret = false;
        if(children!=null && child!=null){
            // The list is updated first. The following setParent(null) calls removeChild back,
            // which then finds nothing left to remove.
            ret = children.remove(child);
            if(ret)
                child.setParent(null);
        }
        return ret;
    }

    /**
     * Removes all children from this node.
     */
    public void removeAllChildren() {
        for(Iterator it=childIterator(); it.hasNext(); ) {
            removeChild((TreeNode) it.next());
        }
    }

    /**
     * @param child [TreeNode]: the child the check for.
     * @return boolean: true, if the child is contained within my children; false, in other case.*/
    public boolean hasChild(TreeNode child){
        if(children==null || child==null)
            return false;
        return (children.contains(child)?true:false);
    }

    /**
     * Returns a list iterator of this tree node's child nodes.
     * @return ListIterator.*/
    public ListIterator<TreeNode> childIterator(){
        // An empty iterator is returned while no child was ever added, so callers need no null
        // check.
        return children==null ? FEmptyListIterator.get() : children.listIterator();
    }

    /**
     * @return int: the number of children added to this node.*/
    public int getChildCount(){
        return children==null ? 0 : children.size();
    }

    /**
     * Regards the first child of this <query>TreeNode</query>.
     * @return the first child of this tree node or null, if no child is set yet.*/
    public TreeNode getFirstChild(){
        if(children==null)
            return null;
        return children.size()==0 ? null : children.getFirst();
    }

    /**
     * Regards the last child of this <query>TreeNode</query>.
     * @return the last child of this tree node or null, if no child is set yet.*/
    public TreeNode getLastChild(){
        if(children==null)
            return null;
        return children.size()==0 ? null : children.getLast();
    }

    /**
     * @param index [int]: the index of the requested child.
     * @return TreeNode: the child at the desired position of the list.
     * @exception IllegalArgumentException If the specified index is out of the bounds of the list.*/
    public TreeNode getChildAt(int index){
        // An index out of range throws IllegalArgumentException, not IndexOutOfBoundsException.
        if(index<0 || index>=getChildCount())
            throw new IllegalArgumentException("getChildrenAt(" + index + ")");
        return children.get(index);
    }

    /**
     * @param child [TreeNode]: the tree node to find in this children list.
     * @return int: the index of the child within the list or -1, if not found.*/
    public int indexOfChild(TreeNode child){
        return children==null ? -1 : children.indexOf(child);
    }

    /**
     * @param child [TreeNode]: the tree node to find in this children list.
     * @param index [int]: the start index within the list to find the tree node's first occurence in this list.
     * @return int: the index of the child within the list or -1, if not found.*/
    public int indexOfChildFrom(TreeNode child, int index){
        return children==null ? -1 : children.indexOf(child, index);
    }

    /**
     * @param child [TreeNode]: the tree node to find in this children list.
     * @return int: the backward index within the list of children of the first occurrence of the tree node, or -1 if not found.*/
    public int lastIndexOfChild(TreeNode child){
        return children==null ? -1 : children.lastIndexOf(child);
    }

    /**
     * @param child [TreeNode]: the tree node to find in this children list.
     * @param index [int]: the start index within the list to find the tree node's last occurence in this list.
     * @return int: the backward index within the list of children of the first occurrence of the tree node, or -1 if not found.*/
    public int lastIndexOfChildFrom(TreeNode child, int index){
        return children==null ? -1 : children.lastIndexOf(child, index);
    }

    /**
     * @param child [TreeNode]: the tree node to check for it's predecessor or not.
     * @param predecessor [TreeNode]: this is what you ask for in <query>child</query>'s sense.
     * @return boolean: true, if <query>predecessor</query> is before <query>child</query> in list; false, in other case.*/
    public boolean isChildBefore(TreeNode child, TreeNode predecessor){
        return children==null ? false : children.isBefore(child, predecessor);
    }

    /**
     * @param child [TreeNode]: the tree node to check for it's successor or not.
     * @param successor [TreeNode]: this is what you ask for in <query>child</query>'s sense.
     * @return boolean: true, if <query>successor</query> is after <query>child</query> in list; false, in other case.*/
    public boolean isChildAfter(TreeNode child, TreeNode successor){
        return children==null ? false : children.isAfter(child, successor);
    }

    /**
     * Returns the tree node succeeding the specified tree node in the list of children.
     * @param child [TreeNode]: the tree node whose successor should be delivered.
     * @return the successor.*/
    public TreeNode getNextChild(TreeNode child){
        return children==null ? null : children.getNextOf(child);
    }

    /**
     * Returns the tree node succeeding the specified tree node in the list of children starting from the specified position.
     * @param child [TreeNode]: the tree node whose successor should be delivered.
     * @param index [int]: the position to start search.
     * @return the successor.*/
    public TreeNode getNextChildFrom(TreeNode child, int index){
        return children==null ? null : children.getNextOf(child, index);
    }

    /**
     * Returns the tree node preceding the specified tree node in the list of children.
     * @param child [TreeNode]: the tree node whose predecessor should be delivered.
     * @return the predecessor.*/
    public TreeNode getPreviousChild(TreeNode child){
        return children==null ? null : children.getPreviousOf(child);
    }

    /**
     * Returns the tree node preceding the specified tree node in the list of children counting backwards starting from the specified position.
     * @param child [TreeNode]: the tree node whose predecessor should be delivered.
     * @param index [int]: the position to start search.
     * @return the predecessor.*/
    public TreeNode getPreviousChildFrom(TreeNode child, int index){
        return children==null ? null : children.getPreviousOf(child, index);
    }

    /**
     * Inserts the specified tree node into the list of children, just after the specified tree node element.
     * @param after [TreeNode]: the tree node just after which the tree node is to be inserted.
     * @param add [TreeNode]: tree node to be added. A null reference is not allowed here.
     * @return true, if the tree node was inserted; false, in other case.*/
    public boolean insertChildAfter(TreeNode after, TreeNode add){
        boolean ret = false;
        if(children!=null)
            ret = setChildAt(children.indexOf(after) + 1, add);
        return ret;
    }

    /**
     * Inserts the specified tree node into the list of children, just before the specified tree node element.
     * @param before [TreeNode]: the tree node just before which the tree node is to be inserted.
     * @param add [TreeNode]: tree node to be added. A null reference is not allowed here.
     * @return true, if the tree node was inserted; false, in other case.*/
    public boolean insertChildBefore(TreeNode before, TreeNode add){
        boolean ret = false;
        if(children!=null)
            ret = setChildAt(children.indexOf(before), add);
        return ret;
    }

    /**
     * Effectively inserts the specified tree node to be a child at the specified position in this tree node's list of children.
     * An already contained tree node is moved to the new position.
     * @param index [int]: index at which the specified tree node is to be inserted.
     * @param child [TreeNode]: tree node to be added. A null reference is not allowed here.
     * @return true, if the tree node was inserted; false, in other case or if the index is out of range.*/
    public boolean setChildAt(int index, TreeNode child) {
        boolean ret = false;
        int removeAt = -1;
        if(child!=null){
            if(children==null)
                children = new FLinkedList();
            removeAt = indexOfChild(child);
            // An index equal to the child's current position changes nothing and returns false.
            if(removeAt!=index){
                try {
                    // The old position is removed before inserting, so index counts positions in
                    // the list without the child. Moving A to 2 in [A, B, C] gives [B, C, A].
                    if(removeAt>-1)
                        children.remove(removeAt);
                    children.add(index, child);
                    // A child moved within this list already has this node as parent. Only a newly
                    // inserted child is attached.
                    if(removeAt<0)
                        child.setParent(this);
                    ret = true;
                }catch(IndexOutOfBoundsException ioobe){
                    // An index outside the list is reported as false rather than thrown. A moved
                    // child goes back to its old position.
                    if(removeAt>-1)
                        children.add(removeAt, child);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the child at the specified position in this tree node's list of children by the specified tree node.
     * The replaced child loses its parent.
     * @param index [int]: index at which the specified tree node is to be set.
     * @param child [TreeNode]: tree node to be set. A null reference is not allowed here.
     * @return true, if the child was replaced; false, in other case or if the index is out of range.*/
    public boolean replaceChildAt(int index, TreeNode child) {
        boolean ret = false;
        int removeAt = -1;
        if(child!=null){
            if(children==null)
                children = new FLinkedList();
            removeAt = indexOfChild(child);
            if(removeAt!=index){
                try {
                    // set runs before the old position is removed. Replacing index 2 of [A, B, C]
                    // with A gives [A, B, A], then [B, A]. The displaced child's parent is
                    // cleared, and its nested removeChild finds it already gone.
                    TreeNode old = children.set(index, child);
                    if(removeAt>-1)
                        children.remove(removeAt);
                    if(old!=child){
                        if(old!=null)
                            old.setParent(null);
                        if(removeAt<0)
                            child.setParent(this);
                        ret = true;
                    }
                }catch(IndexOutOfBoundsException ioobe){
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Removes the element at the given index of this list of children.
     * @param index [int]: index position of the element to remove.
     * @return true, if the tree node was removed; false, in other case.*/
    public boolean removeChildAt(int index) {
        boolean ret = false;
        // An index out of range returns false instead of throwing, unlike getChildAt.
        if(children!=null && index>=0 && index<children.size()){
            // setParent(null) on the removed child calls removeChild back, which finds it already
            // gone.
            TreeNode rem = children.remove(index);
            if(rem!=null){
                rem.setParent(null);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This will validate the given index because a removal of
     * <query>toRemove</query> from this list of children is true only if
     * <br/>1. the list of children is not null.
     * <br/>2. the given <query>toRemove</query> tree node is not null.
     * <br/>3. the desired <query>index</query> is between zero and size of this list of children.
     * <br/>4. the element at the desired <query>index</query> is <query>toRemove</query>.*/
    public boolean removeChildIfAt(int index, TreeNode toRemove) {
        boolean ret = false;
        // The element at the index must be the same object, not just an equal one.
        if((children!=null && toRemove!=null && index>=0 && index<children.size()) && children.get(index)==toRemove)
            ret = removeChildAt(index);
        return ret;
    }

    /**
     * Returns a list iterator of the children following the specified child.
     * @param after [TreeNode]: the child after which the iteration starts; null to start at the beginning.
     * @return the list iterator of the children in this list.*/
    public ListIterator childListIteratorAfter(TreeNode after){
        ListIterator ret = FEmptyListIterator.get();
        if(children!=null && after!=null){
            // An after node that is not a child gives index 0, so the iteration then covers every
            // child.
            int index = children.indexOf(after) + 1;
            ret = children.listIterator(index);
        }else if(children!=null && after==null)
            ret = children.listIterator(0);
        return ret;
    }

    /**
     * Returns a list iterator of the children, starting at the specified position, which is clamped to the list's bounds.
     * @param index [int]: the start position.
     * @return the list iterator of the children in this list.*/
    public ListIterator childListIteratorAt(int index){
        // Example: with three children, index 7 becomes 3, leaving nothing to iterate, and -2
        // becomes 0.
        return children==null ? FEmptyListIterator.get() : children.listIterator(Math.max(0, Math.min(index, children.size())));
    }


    /**
     * @param replacement [Element2]: the element to attach to this tree node.
     * @return boolean: true, if the addition was successful; false, in other case.*/
    @Override
    public boolean add(Element2 replacement){
        boolean ret = false;
        // Duplicates are refused. An element that is added gets this node as its link, and remove
        // clears that link again.
        if(replacement!=null && !contains2(replacement)){
            if(codegenElements==null)
                codegenElements = new FLinkedList();
            ret = codegenElements.add(replacement);
            if(ret)
                replacement.setLink(this);
        }
        return ret;
    }

    /**
     * Removes the specified replacement.
     * @param replacement [Element2]: the replacement to remove.
     * @return boolean: true, if the replacement was removed; false, if the replacement was unknown to this tree node or unable to remove.*/
    @Override
    public boolean remove(Element2 replacement) {
        boolean ret = false;
        if(codegenElements!=null && replacement!=null){
            ret = codegenElements.remove(replacement);
            if(ret)
                replacement.setLink(null);
        }
        return ret;
    }

    /**
     * Removes all codegen elements from this node and resets their link.*/
    @Override
    public void clear() {
        for(Iterator it=listIterator(); it.hasNext(); ) {
            remove((Element2)it.next());
        }
    }

    /**
     * @param replacement [Element2]: the replacement the check for.
     * @return boolean: true, if the element is contained within my codegen elements; false, in other case.*/
    @Override
    public boolean contains2(Element2 replacement){
        if(codegenElements==null || replacement==null)
            return false;
        return (codegenElements.contains(replacement)?true:false);
    }

    /**
     * Returns a list iterator of this tree node's attached codegen elements.
     * @return ListIterator.*/
    @Override
    public ListIterator<Element2> listIterator(){
        return codegenElements==null ? FEmptyListIterator.get() : codegenElements.listIterator();
    }

    /**
     * @return int: the number of codegen elements added to this node.*/
    @Override
    public int size(){
        return codegenElements==null ? 0 : codegenElements.size();
    }

    /**
     * Regards the first codegen element of this <query>TreeNode</query>.
     * @return Element2: the first codegen element belonging to this tree node or null, if no codegen element is set yet.*/
    @Override
    public Element2 getFirst(){
        if(codegenElements==null)
            return null;
        return codegenElements.size()==0 ? null : codegenElements.getFirst();
    }

    /**
     * Regards the last codegen element of this <query>TreeNode</query>.
     * @return Element2: the last codegen element belonging to this tree node or null, if no codegen element is set yet.*/
    @Override
    public Element2 getLast(){
        if(codegenElements==null)
            return null;
        return codegenElements.size()==0 ? null : codegenElements.getLast();
    }

    /**
     * @param index [int]: the index of the requested codegen element.
     * @return Element2: the codegen element at the desired position of the list.
     * @exception IllegalArgumentException If the specified index is out of the bounds of the list.*/
    @Override
    public Element2 getAt(int index){
        if(index<0 || index>=size())
            throw new IllegalArgumentException("getCodegenElementsAt(" + index + ")");
        return codegenElements.get(index);
    }

    /**
     * @param replacement [Element2]: the codegen element to find in this codegen element list.
     * @return int: the index of the codegen element within the list or -1, if not found.*/
    @Override
    public int indexOf(Element2 replacement){
        return codegenElements==null ? -1 : codegenElements.indexOf(replacement);
    }

    /**
     * @param replacement [Element2]: the codegen element to find in this codegen element list.
     * @param index [int]: the start index within the list to find the replacement's first occurence in this list.
     * @return int: the index of the codegen element within the list or -1, if not found.*/
    @Override
    public int indexOfFrom(Element2 replacement, int index){
        return codegenElements==null ? -1 : codegenElements.indexOf(replacement, index);
    }

    /**
     * @param replacement [Element2]: the codegen element to find in this codegen element list.
     * @return int: the backward index within the list of codegen elements of the first occurrence of the replacement, or -1 if not found.*/
    @Override
    public int lastIndexOf(Element2 replacement){
        return codegenElements==null ? -1 : codegenElements.lastIndexOf(replacement);
    }

    /**
     * @param replacement [Element2]: the codegen element to find in this codegen element list.
     * @param index [int]: the start index within the list to find the replacement's last occurence in this list.
     * @return int: the backward index within the list of codegen elements of the first occurrence of the replacement, or -1 if not found.*/
    @Override
    public int lastIndexOfFrom(Element2 replacement, int index){
        return codegenElements==null ? -1 : codegenElements.lastIndexOf(replacement, index);
    }

    /**
     * @param replacement [Element2]: the codegen element to check for it's predecessor or not.
     * @param predecessor [Element2]: this is what you ask for in <query>replacement</query>'s sense.
     * @return boolean: true, if <query>predecessor</query> is before <query>replacement</query> in list; false, in other case.*/
    @Override
    public boolean replaceEntry(Element2 replacement, Element2 predecessor){
        return codegenElements==null ? false : codegenElements.isBefore(replacement, predecessor);
    }

    /**
     * @param replacement [Element2]: the codegen element to check for it's successor or not.
     * @param successor [Element2]: this is what you ask for in <query>replacement</query>'s sense.
     * @return boolean: true, if <query>successor</query> is after <query>replacement</query> in list; false, in other case.*/
    @Override
    public boolean swapEntries(Element2 replacement, Element2 successor){
        return codegenElements==null ? false : codegenElements.isAfter(replacement, successor);
    }

    /**
     * Returns the codegen element succeeding the specified codegen element in the list of codegen elements.
     * @param replacement [Element2]: the codegen element whose successor should be delivered.
     * @return the successor.*/
    @Override
    public Element2 nextEntry(Element2 replacement){
        return codegenElements==null ? null : codegenElements.getNextOf(replacement);
    }

    /**
     * Returns the codegen element succeeding the specified codegen element in the list of codegen elements starting from the specified position.
     * @param replacement [Element2]: the codegen element whose successor should be delivered.
     * @param index [int]: the position to start search.
     * @return the successor.*/
    @Override
    public Element2 setAt(Element2 replacement, int index){
        return codegenElements==null ? null : codegenElements.getNextOf(replacement, index);
    }

    /**
     * Returns the codegen element preceding the specified codegen element in the list of codegen elements.
     * @param replacement [Element2]: the codegen element whose predecessor should be delivered.
     * @return the predecessor.*/
    @Override
    public Element2 previousEntry(Element2 replacement){
        return codegenElements==null ? null : codegenElements.getPreviousOf(replacement);
    }

    /**
     * Returns the codegen element preceding the specified codegen element in the list of codegen elements counting backwards starting from the specified position.
     * @param replacement [Element2]: the codegen element whose predecessor should be delivered.
     * @param index [int]: the position to start search.
     * @return the predecessor.*/
    @Override
    public Element2 removeAt(Element2 replacement, int index){
        return codegenElements==null ? null : codegenElements.getPreviousOf(replacement, index);
    }

    /**
     * Inserts the specified codegen element into the list of codegen elements, just after the specified codegen element.
     * @param after [Element2]: the codegen element just after which the codegen element is to be inserted.
     * @param insert [Element2]: codegen element to be added. A null reference is not allowed here.
     * @return true, if the codegen element was inserted; false, in other case.*/
    @Override
    public boolean addAfter(Element2 after, Element2 insert){
        boolean ret = false;
        // When after is not contained, the element goes to the front. Nothing happens while no
        // element was ever added.
        if(codegenElements!=null)
            ret = addEntryAt(codegenElements.indexOf(after) + 1, insert);
        return ret;
    }

    /**
     * Inserts the specified codegen element into the list of codegen elements, just before the specified codegen element.
     * @param before [Element2]: the codegen element just before which the codegen element is to be inserted.
     * @param insert [Element2]: codegen element to be added. A null reference is not allowed here.
     * @return true, if the codegen element was inserted; false, in other case.*/
    @Override
    public boolean addBefore(Element2 before, Element2 insert){
        boolean ret = false;
        // When before is not contained, the index is -1 and false is returned.
        if(codegenElements!=null)
            ret = addEntryAt(codegenElements.indexOf(before), insert);
        return ret;
    }

    /**
     * Effectively inserts the specified codegen element to be part of this tree node's list of codegen elements at the specified position.
     * An already contained codegen element is moved to the new position.
     * @param index [int]: index at which the specified codegen element is to be inserted.
     * @param element [Element2]: codegen element to be added. A null reference is not allowed here.
     * @return true, if the codegen element was inserted; false, in other case or if the index is out of range.*/
    @Override
    public boolean addEntryAt(int index, Element2 element) {
        boolean ret = false;
        int removeAt = -1;
        if(element!=null){
            if(codegenElements==null)
                codegenElements = new FLinkedList();
            // Same index rule as setChildAt: the old position is removed first, so index counts
            // positions without the element. An equal index returns false.
            removeAt = indexOf(element);
            if(removeAt!=index){
                try {
                    if(removeAt>-1)
                        codegenElements.remove(removeAt);
                    codegenElements.add(index, element);
                    // Only an element new to this list gets its link set. A moved one already
                    // points here.
                    if(removeAt<0)
                        element.setLink(this);
                    ret = true;
                }catch(IndexOutOfBoundsException ioobe){
                    if(removeAt>-1)
                        codegenElements.add(removeAt, element);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the codegen element at the specified position in this tree node's list of codegen elements by the specified one.
     * The replaced element loses its link.
     * @param index [int]: index at which the specified codegen element is to be set.
     * @param element [Element2]: codegen element to be set. A null reference is not allowed here.
     * @return true, if the codegen element was replaced; false, in other case or if the index is out of range.*/
    @Override
    public boolean insertEntryAt(int index, Element2 element) {
        boolean ret = false;
        int removeAt = -1;
        if(element!=null){
            if(codegenElements==null)
                codegenElements = new FLinkedList();
            removeAt = indexOf(element);
            if(removeAt!=index){
                try {
                    // set runs before the old position is removed, as in replaceChildAt. The
                    // displaced element loses its link.
                    Element2 old = codegenElements.set(index, element);
                    if(removeAt>-1)
                        codegenElements.remove(removeAt);
                    if(old!=element){
                        if(old!=null)
                            old.setLink(null);
                        if(removeAt<0)
                            element.setLink(this);
                        ret = true;
                    }
                }catch(IndexOutOfBoundsException ioobe){
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Removes the element at the given index of this list of codegen elements.
     * @param index [int]: index position of the element to remove.
     * @return true, if the codegen element was removed; false, in other case.*/
    @Override
    public boolean removeEntryIndex(int index) {
        boolean ret = false;
        // An index out of range returns false instead of throwing. The removed element loses its
        // link.
        if(codegenElements!=null && index>=0 && index<codegenElements.size()){
            Element2 rem = codegenElements.remove(index);
            if(rem!=null){
                rem.setLink(null);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This will validate the given index because a removal of
     * <query>element</query> from this list of codegen elements is true only if
     * <br/>1. the list of codegen elements is not null.
     * <br/>2. the given <query>element</query> codegen element is not null.
     * <br/>3. the desired <query>index</query> is between zero and size of this list of codegen elements.
     * <br/>4. the element at the desired <query>index</query> is <query>element</query>.*/
    @Override
    public boolean insertEntryBefore(int index, Element2 element) {
        boolean ret = false;
        // The element at the index must be the same object.
        if((codegenElements!=null && element!=null && index>=0 && index<codegenElements.size()) && codegenElements.get(index)==element)
            ret = removeEntryIndex(index);
        return ret;
    }

    /**
     * Returns a list iterator of the codegen elements following the specified element.
     * @param after [Element2]: the element after which the iteration starts; null to start at the beginning.
     * @return the list iterator of the codegen elements in this list.*/
    @Override
    public ListIterator listIteratorFrom(Element2 after){
        ListIterator ret = FEmptyListIterator.get();
        if(codegenElements!=null && after!=null){
            // An after element that is not contained gives index 0, so iteration covers the whole
            // list.
            int index = codegenElements.indexOf(after) + 1;
            ret = codegenElements.listIterator(index);
        }else if(codegenElements!=null && after==null)
            ret = codegenElements.listIterator(0);
        return ret;
    }

    /**
     * Returns a list iterator of the codegen elements, starting at the specified position, which is clamped to the list's bounds.
     * @param index [int]: the start position.
     * @return the list iterator of the codegen elements in this list.*/
    @Override
    public ListIterator listIteratorAt(int index){
        // The index is clamped as in childListIteratorAt.
        return codegenElements==null ? FEmptyListIterator.get() : codegenElements.listIterator(Math.max(0, Math.min(index, codegenElements.size())));
    }


    /**
     * Removes every mapping whose value is the given convention.
     * @param convention the Convention object whose mappings are to be removed.
     * @return boolean true, if at least one mapping was removed; false, in other case.*/
    @Override
    public boolean removeConvention(Convention convention) {
        boolean ret = false;
        if(conventions!=null){
            for(Iterator it=conventionEntryIterator(); it.hasNext(); ){
                Map.Entry me = (Map.Entry)it.next();
                // Values are compared by identity, not by equals.
                if(me.getValue()==convention){
                    if(replaceConvention((Literal)me.getKey(), convention))
                            ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Clears the list of conventions.*/
    @Override
    public void clearConventions() {
        if(conventions!=null && conventions.size()>0)
            conventions.clear();
    }

    /**
     * @param convention the Convention object to test for.
     * @return boolean true, if this TreeNode has the given <code>convention</code> in it's Conventions; false, in other case.*/
    @Override
    public boolean containsConvention(Convention convention) {
        if(conventions==null || !conventions.containsValue(convention))
            return false;
        return (conventions.containsValue(convention) ? true : false);
    }

    /**
     * @return Iterator to iterate over the collection of Convention objects.*/
    @Override
    public Iterator conventionIterator() {
        return conventions==null ? FEmptyIterator.get() : conventions.values().iterator();
    }

    /**
     * @return the number of convention mappings.*/
    @Override
    public int conventionCount() {
        return conventions==null ? 0 : conventions.size();
    }

    /**
     * Tests if the <code>key</code> object is attached to a convention mapping.
     * @param key the key object for which to test a mapping.
     * @return boolean true, if the conventions contain the key; in other case false.*/
    @Override
    public boolean containsConventionKey(Literal key) {
        if(conventions==null || !conventions.containsKey(key))
            return false;
        return (conventions.containsKey(key) ? true : false);
    }

    /**
     * @return an iterator over the Literal keys of the conventions.*/
    @Override
    public Iterator conventionKeyIterator() {
        return conventions==null ? FEmptyIterator.get() : conventions.keySet().iterator();
    }

    /**
     * @return an iterator over the Map.Entry objects of the conventions.*/
    @Override
    public Iterator conventionEntryIterator() {
        return conventions==null ? FEmptyIterator.get() : conventions.entrySet().iterator();
    }

    /**
     * Tests if the given <code>key</code> maps to the given <code>convention</code> value.
     * If the <code>convention</code> value is null then the key must be contained.
     * @param key  the key to test a convention maps to.
     * @param convention the value object to test against.
     * @return boolean true, if key maps the value object; false, in other case.*/
    @Override
    public boolean matchesConvention(Literal key, Convention convention) {
        // A null convention cannot be told from a missing key by get alone, so for null the key
        // must also be present.
        if(conventions!=null && (convention!=null || conventions.containsKey(key)))
            if(conventions.get(key)==convention)
                return true;
        return false;
    }

    /**
     * Puts a mapping from given key to the given value, replacing any previous mapping for the key.
     * @param key Literal object.
     * @param val Convention object.
     * @return true, if the mapped value changed; false, in other case.*/
    @Override
    public boolean putConvention(Literal key, Convention val) {
        boolean ret = false;
        if(conventions==null)
            conventions = new FHashMap();
        // Change is judged by identity. Putting the same object again returns false, and so does
        // putting null under a new key, although the key is then added.
        Object old = conventions.put(key, val);
        if(old!=val)
            ret = true;
        return ret;
    }

    /**
     * Puts the key and value of the given entry as a convention mapping.
     * @param mapping Map.Entry bearing the objects to add
     * @return true, if the mapped value changed; false, in other case.*/
    @Override
    public boolean removeEntry(Map.Entry mapping) {
        return putConvention((Literal)mapping.getKey(), (Convention)mapping.getValue());
    }

    /**
     * Removes the mapping with given Literal <code>key</code> attached to given Convention <code>val</code> object.
     * If <code>val</code> is null, the key must be contained.
     * @param key Literal key of mapping be removed!
     * @param val Convention value of mapping to be removed
     * @return true, if mapping was removed; in other case false.*/
    @Override
    public boolean replaceConvention(Literal key, Convention val) {
        boolean ret = false;
        if(conventions!=null){
            Object reg = conventions.get(key);
            // The value must be the same object. For null, the key must actually be present.
            if(reg==val && (val!=null || conventions.containsKey(key))){
                conventions.remove(key);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This will remove the mapping at the given <code>key</code>.
     * @param key the Literal used as a key to the TreeNode's conventions mappings.
     * @return true, if a mapping was removed; false, in other case.*/
    @Override
    public boolean removeConventionKey(Literal key) {
        boolean ret = false;
        if(conventions!=null){
            // Removes the key whatever it maps to, including null.
            ret = conventions.containsKey(key);
            if(ret){
                conventions.remove(key);
            }
        }
        return ret;
    }

    /**
     * @param key the Literal key to get the according mapped Convention object from.
     * @return the Convention object that is the associated value in Conventions mapping of this TreeNode.*/
    @Override
    public Convention getConvention(Literal key) {
        return conventions==null ? null : (Convention)conventions.get(key);
    }

    /**
     * Adds the given binding under its own key.
     * @param el Expression instance.
     * @return true, if the mapped value changed; false, in other case.*/
    @Override
    public boolean addBinding(Expression el) {
        // The key is the expression's own name. A null expression gives a null key.
        return	putBinding(keyOf(el), el);
    }

    /**
     * Removes the given binding from the mapping under its own key.
     * @param el the Expression instance to remove.
     * @return true, if the binding was removed; false, in other case.*/
    @Override
    public boolean removeBinding(Expression el) {
        return removeBindingMapping(keyOf(el), el);
    }

    /** Purge all bindings.*/
    @Override
    public void clearBindings() {
        if(bindings!=null && bindings.size()>0)
            bindings.clear();
    }

    /**
     * @param el Expression instance.
     * @return true, if this TreeNode has the given <code>el</code> as a binding under its own key; false, in other case.*/
    @Override
    public boolean containsBinding(Expression el) {
        return	isBindingMapping(keyOf(el), el);
    }

    /**
     * @return an Iterator to iterate over the binding objects.*/
    @Override
    public Iterator<Expression> bindingIterator() {
        return bindings==null ? FEmptyIterator.get() : bindings.values().iterator();
    }

    /**
     * @return the number of binding mappings.*/
    @Override
    public int bindingCount() {
        return bindings==null ? 0 : bindings.size();
    }

    /**
     * Tests if the <code>key</code> object is attached to a binding mapping.
     * @param key the key object for which to test a mapping.
     * @return true, if the bindings contain the key; in other case false.*/
    @Override
    public boolean removeBindingKey(Literal key) {
        if(bindings==null || !bindings.containsKey(key))
            return false;
        return (bindings.containsKey(key) ? true : false);
    }

    /** 
     * @return an Iterator over the Literal keys of the bindings.*/
    @Override
    public Iterator bindingKeyIterator() {
        return bindings==null ? FEmptyIterator.get() : bindings.keySet().iterator();
    }

    /**
     * @return an Iterator over the Map.Entry objects of the bindings.*/
    @Override
    public Iterator bindingSnapshot() {
        return bindings==null ? FEmptyIterator.get() : bindings.entrySet().iterator();
    }

    /**
     * Tests if the given <code>key</code> maps to the given <code>result</code> value.
     * If the <code>result</code> value is null then the key must be contained.
     * @param key  the key to test a binding maps to.
     * @param result the value object to test against.
     * @return true, if key maps the value object; false, in other case.*/
    protected boolean isBindingMapping(Literal key, Expression result) {
        // Same rule as isConventionMapping: null matches only a key that is present.
        if(bindings!=null && (result!=null || bindings.containsKey(key)))
            if(bindings.get(key)==result)
                return true;
        return false;
    }

    /**
     * Puts a mapping from given key to the given value, replacing any previous mapping for the key.
     * @param key Literal object.
     * @param val Expression object.
     * @return true, if the mapped value changed; false, in other case.*/
    protected boolean putBinding(Literal key, Expression val) {
        boolean ret = false;
        if(bindings==null)
            bindings = new FHashMap();
        // Identity decides the result, as in putConvention.
        Object old = bindings.put(key, val);
        if(old!=val)
            ret = true;
        return ret;
    }

    /**
     * Puts the key and value of the given entry as a binding mapping.
     * @param mapping Map.Entry bearing the objects to add
     * @return true, if the mapped value changed; false, in other case.*/
    protected boolean putBindingEntry(Map.Entry mapping) {
        return putBinding((Literal)mapping.getKey(), (Expression)mapping.getValue());
    }

    /**
     * Removes the mapping with given Literal <code>key</code> attached to given <code>val</code> object.
     * If <code>val</code> is null, the key must be contained.
     * @param key Literal key of mapping be removed!
     * @param val Expression value of mapping to be removed
     * @return true, if mapping was removed; in other case false.*/
    protected boolean removeBindingMapping(Literal key, Expression val) {
        boolean ret = false;
        if(bindings!=null){
            Object reg = bindings.get(key);
            // The stored value must be the same object. For null, the key must be present.
            if(reg==val && (val!=null || bindings.containsKey(key))){
                bindings.remove(key);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This will remove the binding at the given <code>key</code>.
     * @param key the Literal used as a key to the bindings mappings.
     * @return true, if binding was removed; in other case false.*/
    public boolean remove(Literal key) {
        boolean ret = false;
        if(bindings!=null){
            // Removes the key whatever it maps to.
            ret = bindings.containsKey(key);
            if(ret){
                bindings.remove(key);
            }
        }
        return ret;
    }

    /**
     * @param name the Literal key to get the according mapped binding from.
     * @return the binding that is the associated value in the bindings of this TreeNode.*/
    @Override
    public Expression getBinding(Literal name) {
        return bindings==null ? null : bindings.get(name);
    }

    /**
     * @param x Expression object.
     * @return the Literal object that is the key for given <query>x</query> object.*/
    @Override
    public Literal keyOf(Expression x){
        return x==null ? null : x.getName();
    }

    /**
     * Moves a binding stored under an outdated key to its own key.
     * @param key Literal that was a key in old binding mapping.
     * @param value binding that must currently be stored under <code>key</code>.*/
    @Override
    public void replaceBinding(Literal key, Expression value){
        // Serves an expression whose name changed. The entry moves only when key is not the
        // current name object and still holds this exact expression. Otherwise nothing happens.
        if(bindings!=null && key!=keyOf(value)){
            Expression old = bindings.get(key);
            if(old==value){
                bindings.remove(key);
                bindings.put(keyOf(value), value);
            }
        }
    }

    /**
     * Sets the scope and keeps the target of the old and new scope in sync.
     * @param value the Binding to set; null resets the scope.
     * @return true, if the scope changed; false, in other case.
     * @see #getRule()*/
    @Override
    public boolean containsRule(Binding value) {
        boolean res = false;
        Binding rule = null;
        if(scope!=value){
            rule = scope;
            // The field is cleared before the old binding's target is reset. Any call back into
            // setScope(null) from setTarget would find nothing left to change.
            if(scope!=null){
                scope = null;
                rule.setTarget(null);
            }
            scope = value;
            // The new binding is pointed at this node, so both ends stay linked as with setParent.
            if(value!=null)
                value.setTarget(this);
            res = true;
        }
        return res;
    }

    /**
     * @return the Binding set as scope.*/
    @Override
    public Binding getRule() {
        return scope;
    }

    /**
     * Looks up the binding for the given name in this node and its ancestors.
     * The resolver at the root is asked when nothing visible is found; failed lookups are remembered per context.*/
    @Override
    public Expression findBinding(Literal name, LocalVariableAccess context, WalkContext train) {
        // Walks from this node towards the root and stops at the first Resolver, so ancestors
        // above a Resolver are never searched. A resolver's getBindings() maps a name to the set
        // of contexts for which lookup already failed.
        for(TreeNode node = this; node!=null; node=node.getParent()) {
            Expression binding = node.getBinding(name);
            // A binding with an evaluator belongs to the walk node of another parse node (a terminal
            // that node left open, closed here), so a name of this node's scope does not find it.
            if(binding!=null && binding.getEvaluator()==null) {
                Boolean match = isVisibleFor(context, binding.getLocalVariable());
                // A binding is used when visibility is TRUE or undecided (null). A FALSE result
                // keeps the search going further up.
                if(match==null || match == Boolean.TRUE)
                    return binding;
            }
            if(node instanceof Resolver) {
                Resolver resolver = (Resolver)node;
                Set contexts = (Set) resolver.getBindings().get(name);
                if (contexts!=null) {
                    // Any recorded failure for the name also covers a lookup without context.
                    if (context==null) {
                        return null;
                    }
                    if (contexts.contains(context)) {
                        return null;
                    }
                }

                // A resolved binding is added to the resolver's bindings and returned.
                binding = resolver.resolveValue(name, context, train);
                if(binding!=null) {
                    resolver.addBinding(binding);
                    return binding;
                }
                if(contexts == null) {
                    // A failure without context is recorded as the shared immutable empty set.
                    // Nothing may be added to it.
                    contexts = context!=null ? new HashSet<LocalVariableAccess>(1) : Collections.<LocalVariableAccess>emptySet();
                    resolver.getBindings().put(name,contexts);
                }
                // Before a context can be recorded, the immutable empty set is replaced by a
                // modifiable set under the same name.
                if(context!=null && contexts==Collections.EMPTY_SET) {
                    contexts = new HashSet<LocalVariableAccess>(1);
                    resolver.getBindings().put(name, contexts);
                }
                if(context!=null)
                    contexts.add(context);
                return null;
            }
        }
        return null;

    }

    /**
     * Decides whether <code>first</code> and <code>second</code> are visible to each other,
     * walking up the enclosing accesses while their declarations differ.
     * @return null if either access is null or no decision is possible, else TRUE or FALSE.
     */
    private Boolean isVisibleFor(LocalVariableAccess first, LocalVariableAccess second) {
        // Null ends the recursion. Walking past the outermost enclosing access yields null,
        // meaning undecided.
        if (first==null || second==null) {
            return null;
        }
        // Two accesses of the same declaration count as visible only when they are the very same
        // object.
        if (first.getDeclaration() == second.getDeclaration()) {
            return (first==second);
        }
        Boolean firstResult, secondResult;
        LocalVariableAccess firstOuter = first.getLocalVariable();
        LocalVariableAccess secondOuter = second.getLocalVariable();
        // First this access is compared with the other's enclosing access, then the reverse, then
        // both enclosing accesses. The first decided result wins. For example, if second is nested
        // in an access of first's declaration, the answer is whether that outer access is first
        // itself.
        firstResult = isVisibleFor(first,secondOuter);
        if (firstResult!=null) {
            return firstResult;
        }
        secondResult = isVisibleFor(firstOuter,second);
        if (secondResult!=null) {
            return secondResult;
        }
        return (isVisibleFor(firstOuter,secondOuter));
    }

    /**
     * @param element: element whose binding needs to be found.
     * @return The binding for the key of the given <query>element</query>, looked up in the context of its loop index declaration.
     * @exception RuntimeException If the element is indexed by a loop whose graph has no declaration.*/
    @Override
    public Expression getBindingFor(Variable element, WalkContext train){
        Literal name = null;
        Literal graphName = null;
        LocalVariableAccess context = null;
        Loop loop = null;
        if(element!=null)
            name = element.getCache();
        boolean indexed = false;
        // Only an element looped over a named graph other than itself needs a loop index
        // declaration. Everything else is looked up with a null context.
        if(element!=null && (loop = element.getAttribute())!=null){
            Expressible graph = loop.getGraph();
            // the graph itself needs no index declaration
            if(graph!=null && !element.equals(graph))
                indexed = (graphName = graph.getCache())!=null;
        }
        if (indexed) {
            context = findDeclaration(graphName, loop, train);
            // An indexed element must find its declaration, otherwise the lookup stops with an
            // exception.
            if(context==null)
                throw new RuntimeException("There should be a ListValueAssignment for the expression '"+graphName+"'.");
        }
        return findBinding(name, context, train);
    }

    /**
     * Resolves the last codegen element of this node or of the nearest ancestor having one.
     * @return the resolved element.*/
    public final Element2 getResolvedElement(WalkContext train){
        // Defaults are constant propagation on, no deep folding, no cleanup and no trace.
        return resolveElement(true, false, false, train, null);
    }

    /**
     * Resolves the last codegen element of this node or of the nearest ancestor having one.*/
    public final Element2 getResolvedElement(boolean allowConstantPropagation, boolean deepFolding, boolean cleanup, WalkContext train){
        return resolveElement(allowConstantPropagation, deepFolding, cleanup, train, null);
    }

    /**
     * Resolves the last codegen element of this node or of the nearest ancestor having one.
     * If no node has one, the resolver at the root resolves the expression.*/
    public final Element2 resolveElement(boolean allowConstantPropagation, boolean deepFolding, boolean cleanup, WalkContext train, Stack<ResultNode> trace){
        Element2 last = null;
        TreeNode node = this;
        // The nearest node that has codegen elements decides, and its last element is the one
        // used.
        while (true) {
            last = node.getLast();
            if(last!=null){
                // With deep folding, every element except a literal is resolved fully, and
                // literals are returned as they are.
                if(deepFolding){
                    if(!(last instanceof LiteralElement))
                        return last.resolveFull(allowConstantPropagation, deepFolding, cleanup, train, trace);
                    return (last);
                }
                // Without deep folding, only loop markers are resolved, and only when constant
                // propagation is allowed. Everything else is returned unresolved.
                return (allowConstantPropagation && (last instanceof LoopMarkerElement)) ? last.resolveFull(allowConstantPropagation, deepFolding, cleanup, train, trace) : last;
            }
            TreeNode up = node.getParent();
            // A node that is its own parent counts as the root. The root must be a Resolver, or
            // the cast fails. A fresh trace stack is supplied when none was given.
            if(up==null || node.equals(up))
                return ((Resolver)node).resolveExpression(allowConstantPropagation, deepFolding, cleanup, train, trace!=null ? trace : new Stack<ResultNode>());
            node = up;
        }
    }
    
    /**
     * Finds the declaration of the index of the loop of the given graph element.
     * @param graph
     * @param context
     * @return the declaring access, or null if the element has no loop.
     */
    public LocalVariableAccess findAssignment(Expressible graph, WalkContext context) {
        // An element without a loop gives null instead of an exception.
        Loop loop = graph.getAttribute();
        return (loop==null ? null : findDeclarationFor(loop, context));
    }

    /**
     * Searches this node and its ancestors for an access bound to <code>graphName</code> that is declared by <code>loop</code>;
     * the resolver at the root is asked when none is found.*/
    protected LocalVariableAccess findDeclaration(Literal graphName, Loop loop, WalkContext cxt) {
        TreeNode node = this;
        while (true) {
            Expression binding = node.getBinding(graphName);
            if(binding instanceof LocalVariableAccess)
            {
                LocalVariableAccess access = (LocalVariableAccess)binding;
                // The loop is matched by identity. A binding of another kind, or one declared by
                // another loop, is skipped and the walk goes on upwards.
                if(loop == access.getDeclaration())
                {
                    return access;
                }
            }
            TreeNode up = node.getParent();
            // The root must be a Resolver, or the cast fails. It gets the final say and may return
            // null.
            if(up==null)
                return ((Resolver)node).resolveDeclaration(graphName, loop, cxt);
            node = up;
        }
    }


    /**
     * @exception RuntimeException If no declaration is found for the loop's graph.*/
    public LocalVariableAccess findDeclarationFor(Loop loop, WalkContext cxt)
    {
        // loop.getGraph() must not be null. The source is read only to build the error message.
        Literal graphname = loop.getGraph().getCache();
        LocalVariableAccess leaf = findDeclaration(graphname, loop, cxt);
        if(leaf!=null)
            return leaf;
        throw new RuntimeException("There should be a ListValueAssignment for the expression '"+graphname+"' in file '"+
                                   cxt.getSource().getName()+"'.");
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setPendingStack(Stack<InitialAssignment> pendingStack) {
        this.pendingStack = pendingStack;
    }

    public Stack<InitialAssignment> getPendingStack() {
        return pendingStack;
    }

    /**
     * Marks this node invalid and walks up the tree, invalidating ancestors that have no other valid child.
     * The children of the node where the walk stops are invalidated as well.*/
    @Override
    public void invalidate() {
        // Example: root R has children A and B, and A has the single child X. X.invalidate() marks
        // X, then A, whose only child is now invalid. It then finds B still valid under R, so it
        // stops and invalidates the whole subtree below A. Were B invalid too, R would be marked
        // as well. Having no parent, R would then invalidate every node below it.
        TreeNode node = this;
        node.setReadOnly(false);
        while (true) {
            TreeNode up = node.getParent();
            // A node that is its own parent is treated as the root.
            if(up==null || node.equals(up)) {
                node.invalidateChildren();
                return;
            }
            // An ancestor that is already invalid is passed through unchanged, and the walk goes
            // on above it.
            if(up.isReadOnly()) {
                if(up.getChildCount()==1) {
                    up.setReadOnly(false);
                } else {
                    TreeNode validSibling = null;
                    for(Iterator it=up.childIterator(); it.hasNext(); ) {
                        validSibling = (TreeNode) it.next();
                        // The starting node is already invalid, so it never counts as a valid
                        // sibling.
                        if(!validSibling.equals(up) && validSibling.isReadOnly())
                            break;
                        validSibling = null;
                    }
                    if(validSibling!=null) {
                        node.invalidateChildren();
                        return;
                    }
                    up.setReadOnly(false);
                }
            }
            node = up;
        }
    }

    /**
     * Recurses through the whole subtree, not just the direct children. The depth of the recursion
     * follows the height of the tree.
     */
    private void invalidateChildren() {
        for(Iterator it=childIterator(); it.hasNext(); ) {
            TreeNode child = (TreeNode) it.next();
            child.setReadOnly(false);
            child.invalidateChildren();
        }
    }

    /**
     * Sets the parent and keeps the children lists of the old and new parent in sync.
     * @return true, if the parent changed; false, in other case.*/
    public boolean setParent(TreeNode parent) {
        // Parent fields and children lists are kept in step by setParent, addChild and removeChild
        // calling each other. Each side changes its own state before calling the other, so the
        // nested call finds nothing to do. Passing the current parent returns false and changes
        // nothing.
        boolean ret = false;
        if(this.parent!=parent){
            TreeNode old = this.parent;
            // The field is cleared before the old parent removes this node. The setParent(null)
            // that removeChild calls back therefore sees no change and returns at once.
            if(this.parent!=null){
                this.parent = null;
                old.removeChild(this);
            }
            this.parent = parent;
            // addChild puts this node into the new parent's list and then calls setParent(this)
            // again. That call finds the field already set and returns false, so the methods never
            // loop.
            if(parent!=null)
                parent.addChild(this);
            ret = true;
        }
        return ret;
    }

    public TreeNode getParent() {
        return parent;
    }

    @Override
    public void setDepth(int order) {
        this.order = order;
    }

    @Override
    public int getDepth() {
        return order;
    }

    @Override
    public boolean containsGroup(ExpressionList directive){
        boolean ret = false;
        // Unlike children and codegen elements, directives keep no link back to this node, so none
        // is set or cleared.
        if(directive!=null && !removeGroup(directive)){
            if(setDirectives==null)
                setDirectives = new FLinkedList();
            ret = setDirectives.add(directive);
        }
        return ret;
    }

    @Override
    public boolean removeRule(ExpressionList directive){
        boolean ret = false;
        if(setDirectives!=null && directive!=null)
            ret = setDirectives.remove(directive);
        return ret;
    }

    @Override
    public void clearGroups(){
        if(setDirectives!=null && setDirectives.size()>0)
            setDirectives.clear();
    }

    @Override
    public boolean removeGroup(ExpressionList directive){
        if(setDirectives==null || directive==null)
            return false;
        return (setDirectives.contains(directive)?true:false);
    }

    @Override
    public ListIterator groupIterator(){
        return setDirectives==null ? FEmptyListIterator.get() : setDirectives.listIterator();
    }

    @Override
    public int groupCount(){
        return setDirectives==null ? 0 : setDirectives.size();
    }

    @Override
    public ExpressionList firstGroup(){
        if(setDirectives==null)
            return null;
        return setDirectives.size()==0 ? null : (ExpressionList) setDirectives.getFirst();
    }

    @Override
    public ExpressionList lastGroup(){
        if(setDirectives==null)
            return null;
        return setDirectives.size()==0 ? null : (ExpressionList) setDirectives.getLast();
    }

    /**
     * @exception IllegalArgumentException If the specified index is out of the bounds of the list.*/
    @Override
    public ExpressionList groupAt(int index){
        if(index<0 || index>=groupCount())
            throw new IllegalArgumentException("getSetDirectivesAt(" + index + ")");
        return (ExpressionList) setDirectives.get(index);
    }

    @Override
    public int indexOfGroup(ExpressionList directive){
        return setDirectives==null ? -1 : setDirectives.indexOf(directive);
    }

    @Override
    public int indexOfGroupFrom(ExpressionList directive, int index){
        return setDirectives==null ? -1 : setDirectives.indexOf(directive, index);
    }

    @Override
    public int lastIndexOfGroup(ExpressionList directive){
        return setDirectives==null ? -1 : setDirectives.lastIndexOf(directive);
    }

    @Override
    public int lastIndexOfGroupFrom(ExpressionList directive, int index){
        return setDirectives==null ? -1 : setDirectives.lastIndexOf(directive, index);
    }

    @Override
    public boolean addGroupBefore(ExpressionList directive, ExpressionList predecessor){
        return setDirectives==null ? false : setDirectives.isBefore(directive, predecessor);
    }

    @Override
    public boolean addGroupAfter(ExpressionList directive, ExpressionList successor){
        return setDirectives==null ? false : setDirectives.isAfter(directive, successor);
    }

    @Override
    public ExpressionList removeFirstGroup(ExpressionList directive){
        return setDirectives==null ? null : (ExpressionList) setDirectives.getNextOf(directive);
    }

    @Override
    public ExpressionList setGroupAt(ExpressionList directive, int index){
        return setDirectives==null ? null : (ExpressionList) setDirectives.getNextOf(directive, index);
    }

    @Override
    public ExpressionList removeLastGroup(ExpressionList directive){
        return setDirectives==null ? null : (ExpressionList) setDirectives.getPreviousOf(directive);
    }

    @Override
    public ExpressionList removeGroupAt(ExpressionList directive, int index){
        return setDirectives==null ? null : (ExpressionList) setDirectives.getPreviousOf(directive, index);
    }

    @Override
    public boolean swapGroups(ExpressionList after, ExpressionList insert){
        boolean ret = false;
        // When after is not contained, the directive goes to the front.
        if(setDirectives!=null)
            ret = addGroupAt(setDirectives.indexOf(after) + 1, insert);
        return ret;
    }

    @Override
    public boolean replaceGroups(ExpressionList before, ExpressionList insert){
        boolean ret = false;
        // When before is not contained, the index is -1 and false is returned.
        if(setDirectives!=null)
            ret = addGroupAt(setDirectives.indexOf(before), insert);
        return ret;
    }

    /**
     * Inserts the directive at the given position; an already contained directive is moved.
     * @return true, if inserted; false, in other case or if the index is out of range.*/
    @Override
    public boolean addGroupAt(int index, ExpressionList directive) {
        boolean ret = false;
        int removeAt = -1;
        if(directive!=null){
            if(setDirectives==null)
                setDirectives = new FLinkedList();
            removeAt = indexOfGroup(directive);
            // Same index rule as setChildAt: the old position is removed first, and an equal index
            // returns false.
            if(removeAt!=index){
                try {
                    if(removeAt>-1)
                        setDirectives.remove(removeAt);
                    setDirectives.add(index, directive);
                    ret = true;
                }catch(IndexOutOfBoundsException ioobe){
                    if(removeAt>-1)
                        setDirectives.add(removeAt, directive);
                    return false;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the directive at the given position.
     * @return true, if replaced; false, in other case or if the index is out of range.*/
    @Override
    public boolean insertGroupAt(int index, ExpressionList directive) {
        boolean ret = false;
        int removeAt = -1;
        if(directive!=null){
            if(setDirectives==null)
                setDirectives = new FLinkedList();
            removeAt = indexOfGroup(directive);
            if(removeAt!=index){
                try {
                    // set runs before the old position is removed, as in replaceChildAt.
                    ExpressionList old = (ExpressionList) setDirectives.set(index, directive);
                    if(removeAt>-1)
                        setDirectives.remove(removeAt);
                    if(old!=directive)
                        ret = true;
                }catch(IndexOutOfBoundsException ioobe){
                    return false;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean removeGroupIndex(int index) {
        boolean ret = false;
        if(setDirectives!=null && index>=0 && index<setDirectives.size() && ((ExpressionList) setDirectives.remove(index))!=null)
            ret = true;
        return ret;
    }

    @Override
    public boolean insertGroupBefore(int index, ExpressionList directive) {
        boolean ret = false;
        // The directive at the index must be the same object.
        if((setDirectives!=null && directive!=null && index>=0 && index<setDirectives.size()) && ((ExpressionList) setDirectives.get(index))==directive)
            ret = removeGroupIndex(index);
        return ret;
    }

    @Override
    public ListIterator groupListIteratorFrom(ExpressionList after){
        ListIterator ret = FEmptyListIterator.get();
        if(setDirectives!=null && after!=null){
            int index = setDirectives.indexOf(after) + 1;
            ret = setDirectives.listIterator(index);
        }else if(setDirectives!=null && after==null)
            ret = setDirectives.listIterator(0);
        return ret;
    }

    @Override
    public ListIterator groupListIteratorAt(int index){
        return setDirectives==null ? FEmptyListIterator.get() : setDirectives.listIterator(Math.max(0, Math.min(index, setDirectives.size())));
    }

    public boolean setSettings(com.velmetia.ast.TreeNode settings) {
        boolean ret = false;
        // Compared by identity. Returns true whenever a different object, or null, is set.
        if(this.settings!=settings){
            this.settings = settings;
            ret = true;
        }
        return ret;
    }

    public com.velmetia.ast.TreeNode getSettings() {
        return settings;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    public boolean setHandler(InitialAssignment handler) {
        boolean ret = false;
        // Compared by identity, like setSettings.
        if(this.handler!=handler){
            this.handler = handler;
            ret = true;
        }
        return ret;
    }

    public InitialAssignment getHandler() {
        return handler;
    }

    /** The invocation assignment this node starts (its handler, also held among its bindings). */
    public Expression getPrimaryExpression() {
        return handler;
    }

    /** The loop access the handler's invocation is bound to; null without handler or loop. */
    public Expression getSecondaryExpression() {
        return handler == null ? null : handler.getLocalVariable();
    }

    private boolean valid = true;

    @Override
    public void setReadOnly(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isReadOnly() {
        return valid;
    }

    /**
     * Detaches this node from all children, elements, mappings, directives and its parent.*/
    @Override
    public void reset() {
        // Children are detached first, each losing its parent. setParent(null) then takes this
        // node out of its own parent's list.
        removeAllChildren();
        clear();
        clearConventions();
        clearBindings();
        containsRule(null);
        setParent(null);
        clearGroups();
        setSettings(null);
        setHandler(null);
    }
}
