/*
 * Represents a node whose text is assembled from its child nodes and cached: buildLiteral
 * concatenates each child's text once, toQuotedLiteral wraps it in double quotes, and invalidate
 * drops both that text and the lazily built HandlerKey view. Besides the same Lookup children,
 * owner and two-way links as AbstractNode, it stores real values for both flags and one more
 * two-way link to an IncludeNode through setLayout. Every two-way setter clears its old partner
 * before telling it and tells the new partner last, and removeYou runs all of them with null
 * before Node.removeYou.
 */
package com.velmetia.obf.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.symbol.SymbolFactory;

import java.util.Iterator;
import java.util.ListIterator;

public class LiteralNode extends Node implements Tagged {


    private static final long serialVersionUID = 1L;

    /**
     * Unlike AbstractNode, both flags are stored and returned as set.
     */
    private boolean flagOne;
    private boolean flagTwo;
    /**
     * Created by the first successful addChild; null means no children.
     */
    private FHashSet children;
    private boolean marked;
    /**
     * Transient lazy key, rebuilt by getView after deserialization or invalidate.
     */
    private transient HandlerKey view;
    private Scope owner;
    private Scope container;
    private BinaryExpression leftLink;
    private BinaryExpression rightLink;
    /**
     * Two-way with the IncludeNode's literal, kept in step by setLayout.
     */
    private IncludeNode layout;

    private Assignment extraLink;

    /**
     * Cache of buildLiteral's result; null means not built yet or cleared by invalidate.
     */
    private String stringLiteral;

    @Override
    public <T extends Visitable> void accept(Visitor<T> v, T arg) {
        v.visit(this, arg);
    }


    @Override
    public void setFlagOne(boolean flagOne) {
        this.flagOne = flagOne;
    }

    @Override
    public boolean isFlagOne() {
        return flagOne;
    }

    @Override
    public void setFlagTwo(boolean flagTwo) {
        this.flagTwo = flagTwo;
    }

    @Override
    public boolean isFlagTwo() {
        return flagTwo;
    }

    /**
     * Attaches the child only when it was newly added, so a duplicate or null returns false and
     * attaches nothing.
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
     * Detaches only a child that was really in the set.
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
     * Removes each child through removeChild so each is also detached.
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
     * Only view and marked are set here, before copyTo; the copy refers to the same HandlerKey
     * object as this node, while links, flags and cached text are not assigned in this method.
     */
    public LiteralNode copyNode() {
        LiteralNode copy = new LiteralNode();

        copy.view = view;
        copy.marked = marked;

        copyTo(copy);

        return copy;
    }


    /**
     * Builds the key through the SymbolFactory singleton on first call and returns that same
     * object afterwards.
     */
    @Override
    public HandlerKey getView() {
        if (view == null) {
            view = SymbolFactory.getInstance().createKey(this);
        }
        return view;
    }

    /**
     * One-way: the scope gets no notice; true only on change.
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
     * Returns the cached text if present; otherwise appends, for each child from nodeIterator in
     * order, a Literal's own text, an Expressible's view literal, or for a Body the marker
     * "[IncludedRootNode" plus the included root's name and "]". The Literal test comes first, so
     * a child that is both is read as a Literal; any other type throws IllegalStateException.
     * Example: a Literal "ab" then a Body whose root is named R gives "ab[IncludedRootNodeR]". No
     * children gives the empty string, which is still cached.
     */
    public String buildLiteral() {

        if (stringLiteral != null)
            return stringLiteral;

        StringBuilder builder = new StringBuilder();


        for (ListIterator children = nodeIterator(); children.hasNext(); ) {
            Node child = (Node) children.next();

            if (child instanceof Literal) {
                builder.append(((Literal) child).getLiteral());
            } else if (child instanceof Expressible) {
                builder.append(((Expressible) child).getView().getLiteral());
            } else if (child instanceof Body) {
                Body includedNode = (Body) child;
                builder.append("[IncludedRootNode");
                builder.append(includedNode.getIncludedRoot().getName());
                builder.append("]");
            } else {
                throw new IllegalStateException("Unknown StringLiteral, got a '"
                        + child.getClass() + "' as child.");
            }
        }

        // The text stays cached until invalidate, so later changes to the children appear only
        // after invalidate is called.
        stringLiteral = builder.toString();


        return stringLiteral;

    }

    /**
     * Clears both caches so buildLiteral and getView rebuild from the current children.
     */
    @Override
    public final void invalidate() {
        stringLiteral = null;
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
     * Clearing the field before notifying the old scope, and setting it before notifying the new
     * one, makes any call back into this setter find no change and return false.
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
     * Same handshake as setContainer, on the expression's left operand.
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
     * Same handshake, on the IncludeNode's literal: moving from include A to B sets A's literal to
     * null, then B's literal to this node; true only on change.
     */
    public boolean setLayout(IncludeNode digger) {
        boolean result = false;

        if (layout != digger) {

            IncludeNode oldLink = layout;

            if (layout != null) {
                layout = null;
                oldLink.setLiteral((LiteralNode) null);
            }
            layout = digger;
            if (layout != null) {
                layout.setLiteral(this);
            }

            result = true;
        }

        return result;
    }

    public IncludeNode getLayout() {
        return layout;
    }

    /**
     * Same handshake, on the expression's right operand.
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
     * Same handshake, on the assignment's target.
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

    /**
     * Wraps buildLiteral's text in double quotes with no escaping: text ab gives "ab", and quotes
     * already inside the text are left as they are.
     */
    @Override
    public String toQuotedLiteral() {
        StringBuilder result = new StringBuilder();

        result.append("\"");
        result.append(buildLiteral());
        result.append("\"");

        return result.toString();
    }


    /**
     * Unhooks every relation, the layout link included, before Node's removal; each null setter
     * also informs the old partner.
     */
    @Override
    public void removeYou() {
        removeAllChildren();
        setOwner(null);
        setContainer(null);
        setLeftLink(null);
        setLayout(null);
        setRightLink(null);
        setExtraLink(null);
        super.removeYou();
    }

    /**
     * Iterates Node's nodeIterator, the same sequence buildLiteral reads, not the Lookup set.
     */
    @Override
    public Iterator childNodes() {
        return nodeIterator();
    }

    /**
     * Both copy methods return copyNode's result.
     */
    @Override
    public Expressible copyAsNode() {
        return copyNode();
    }


    @Override
    public Node copyAsBase() {
        return copyNode();
    }
}
