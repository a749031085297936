/*
 * Holds the common state of a syntax node: a lazily created set of Lookup children, a marked flag,
 * a cached HandlerKey view, a one-way owner scope and four two-way links (container scope, left
 * and right operand of a BinaryExpression, target of an Assignment). Each two-way setter clears
 * its old partner before telling it, then tells the new one, so both sides end in agreement.
 * removeYou runs every one of them with null before handing over to Node.removeYou. Copies come
 * from the subclass's createInstance, and getView and toString share the lazily built key that
 * invalidate drops.
 */
package com.velmetia.obf.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.symbol.SymbolFactory;

import java.util.Iterator;

/**
 * Base implementation of the {@link Element2} interface.
 */
public abstract class AbstractNode extends Node implements Element2 {

    private static final long serialVersionUID = 1L;



    /**
     * Supplies the fresh instance of the concrete subclass that copyAsNode and copyAsBase both
     * return.
     */
    public abstract AbstractNode createInstance();

    /**
     * Null until the first successful addChild; childIterator, childCount, hasChild and
     * removeChild treat null as no children.
     */
    private FHashSet children;
    private boolean marked;

    /**
     * Built on demand by getView and dropped by invalidate; being transient, it is null again
     * after deserialization, and getView then rebuilds it.
     */
    protected transient HandlerKey view;

    /**
     * One-way reference: setOwner stores it without notifying the scope.
     */
    private Scope owner;

    private Scope container;

    private BinaryExpression leftLink;
    private BinaryExpression rightLink;

    private Assignment extraLink;

    /**
     * The flag setters ignore their argument and both getters always return false, so this class
     * keeps no flag state.
     */
    @Override
    public void setFlagOne(boolean flagOne) {

    }

    @Override
    public boolean isFlagOne() {
        return false;
    }

    @Override
    public void setFlagTwo(boolean flagTwo) {
    }

    @Override
    public boolean isFlagTwo() {
        return false;
    }

    /**
     * Attaches the child only when the set actually changed, so adding a duplicate returns false
     * and attaches nothing; null also returns false.
     */
    @Override
    public boolean addChild(Lookup arg0) {
        boolean result = false;

        if (arg0 != null) {
            if (children == null)
                children = new FHashSet();

            result = children.add(arg0);

            if (result)
                arg0.attach(this);
        }

        return result;
    }



    /**
     * Mirror of addChild: detach runs only when the child was really in the set; null or no set
     * yields false.
     */
    @Override
    public boolean removeChild(Lookup arg0) {
        boolean result = false;

        if (children != null) {
            if (arg0 != null) {

                result = children.remove(arg0);

                if (result)
                    arg0.detach(this);
            }

        }

        return result;
    }

    /**
     * Goes through removeChild for each child so each one is detached as well as dropped.
     */
    @Override
    public void removeAllChildren() {
        for (Iterator ch = childIterator(); ch.hasNext(); ) {
            removeChild((Lookup) ch.next());
        }
    }

    @Override
    public boolean hasChild(Lookup arg0) {
        boolean res = false;

        if (children != null) {
            if (arg0 != null)
                res = children.contains(arg0);
        }

        return res;
    }

    @Override
    public Iterator childIterator() {
        return (children != null) ? children.iterator() : FEmptyIterator.get();
    }

    @Override
    public int childCount() {
        return (children != null) ? children.size() : 0;
    }


    /**
     * Creates the key through the SymbolFactory singleton on first use and returns that same
     * object on every later call until invalidate clears it.
     */
    @Override
    public HandlerKey getView() {
        if (view == null) {
            view = SymbolFactory.getInstance().createKey(this);
        }
        return view;
    }

    /**
     * True only when the owner actually changes; setting the same scope again, or null when
     * already null, returns false.
     */
    @Override
    public boolean setOwner(Scope arg0) {
        boolean result = false;

        if (owner != arg0) {
            owner = arg0;
            result = true;
        }

        return result;
    }

    @Override
    public Scope getOwner() {
        return owner;
    }

    /**
     * Only drops the cached key; the next getView or toString builds a new one.
     */
    @Override
    public final void invalidate() {
        view = null;
    }

    @Override
    public void setMarked(boolean arg0) {
        marked = arg0;
    }

    @Override
    public boolean isMarked() {
        return marked;
    }

    /**
     * True only on a change. The field is cleared before the old scope is told to drop its
     * content, so a call back here with null sees no change and returns false instead of
     * recursing; the new scope is told only after the field holds it, so its call back also stops
     * at the guard. Example: moving from scope A to B sets A's content to null, then B's content
     * to this node.
     */
    @Override
    public boolean setContainer(Scope arg0) {
        boolean result = false;

        if (container != arg0) {

            Scope oldLink = container;

            if (container != null) {
                container = null;
                oldLink.setContent((Expressible) null);
            }
            container = arg0;
            if (container != null) {
                container.setContent(this);
            }

            result = true;
        }

        return result;
    }

    @Override
    public Scope getContainer() {
        return container;
    }

    /**
     * Same two-step handshake as setContainer, with the expression's left operand as the other
     * side.
     */
    @Override
    public boolean setLeftLink(BinaryExpression arg0) {
        boolean result = false;

        if (leftLink != arg0) {

            BinaryExpression oldLink = leftLink;

            if (leftLink != null) {
                leftLink = null;
                oldLink.setLeft(null);
            }
            leftLink = arg0;
            if (leftLink != null) {
                leftLink.setLeft(this);
            }

            result = true;
        }

        return result;
    }

    @Override
    public BinaryExpression getLeftLink() {
        return leftLink;
    }

    /**
     * Same handshake, against the expression's right operand.
     */
    @Override
    public boolean setRightLink(BinaryExpression arg0) {
        boolean result = false;

        if (rightLink != arg0) {

            BinaryExpression oldLink = rightLink;

            if (rightLink != null) {
                rightLink = null;
                oldLink.setRight(null);
            }
            rightLink = arg0;
            if (rightLink != null) {
                rightLink.setRight(this);
            }

            result = true;
        }

        return result;
    }

    @Override
    public BinaryExpression getRightLink() {
        return rightLink;
    }

    /**
     * Same handshake, against the assignment's target.
     */
    @Override
    public boolean setExtraLink(Assignment arg0) {
        boolean result = false;

        if (extraLink != arg0) {

            Assignment oldLink = extraLink;

            if (extraLink != null) {
                extraLink = null;
                oldLink.setTarget(null);
            }
            extraLink = arg0;
            if (extraLink != null) {
                extraLink.setTarget(this);
            }

            result = true;
        }

        return result;
    }

    @Override
    public Assignment getExtraLink() {
        return extraLink;
    }

    public abstract Object getValue();

    /**
     * Calling getView here creates and caches the key as a side effect if none exists yet.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString()).append(": ").append(getView());
        return builder.toString();
    }

    /**
     * Each setter with null also informs the old partner, so the node is unhooked from every scope
     * and expression before Node's own removal runs.
     */
    @Override
    public void removeYou() {
        removeAllChildren();
        setOwner(null);
        setContainer(null);
        setLeftLink(null);
        setRightLink(null);
        setExtraLink(null);
        super.removeYou();
    }

    /**
     * Walks Node's nodeIterator, not the Lookup set served by childIterator.
     */
    @Override
    public Iterator childNodes() {
        return nodeIterator();
    }


    /**
     * Returns only a new blank instance; children, links, flags and view of this node are not
     * carried over here.
     */
    @Override
    public Expressible copyAsNode() {
        return createInstance();
    }

    @Override
    public Node copyAsBase() {
        return createInstance();
    }

}
