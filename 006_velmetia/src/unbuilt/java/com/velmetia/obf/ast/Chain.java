/*
 * Chain is an Expressible node holding a sequence of child nodes, which toText renders as the
 * child literals joined by " -> ". It keeps a set of Lookup items linked both ways, and a
 * HandlerKey that getLiteral3 builds lazily through HandlerKeyFactory and invalidate clears. It
 * also holds one-to-one links to a suffix Scope, a left and a right BinaryExpression, and an
 * Assignment2 spacing. Each of these setters updates the partner's back link. The prefix Scope is
 * stored without one. removeYou unlinks the items and every reference before the base class
 * removes the node.
 */
package com.velmetia.obf.ast;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.symbol.HandlerKeyFactory;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Chain extends Node implements Expressible {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    private boolean required;

    @Override
    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public boolean isRequired() {
        return this.required;
    }

    private boolean optional;

    @Override
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public boolean isOptional() {
        return this.optional;
    }

    /**
     * The set is created on the first add, so null means "no items", and every reader here treats
     * null as empty.
     */
    private FHashSet items;

    @Override
    public boolean addItem(Lookup item) {
        boolean changed = false;

        if (item != null) {
            if (this.items == null) {
                this.items = new FHashSet();
            }
            // Only a new insertion calls item.addExpressible(this). Adding an item already present
            // returns false and leaves its back link untouched.
            changed = this.items.add(item);
            if (changed) {
                item.addExpressible(this);
            }
        }
        return changed;
    }

    @Override
    public boolean removeItem(Lookup item) {
        boolean changed = false;

        // Removal is skipped when the set was never created or the item is null. Otherwise the
        // Lookup drops its back link only if the item was really in the set.
        if (this.items != null && item != null) {
            changed = this.items.remove(item);
            if (changed) {
                item.removeExpressible(this);
            }
        }
        return changed;
    }

    @Override
    public void clearItems() {
        // Each item goes through removeItem, so every Lookup also forgets this chain.
        java.util.Iterator it = itemIterator();
        while (it.hasNext()) {
            removeItem((Lookup) it.next());
        }
    }

    @Override
    public boolean containsItem(Lookup item) {
        if (this.items != null && item != null) {
            if (this.items.contains(item))
                return true;
        }
        return false;
    }

    @Override
    public java.util.Iterator itemIterator() {
        // Before any item is added, this returns the shared FEmptyIterator instead of creating a
        // set.
        return this.items == null ? FEmptyIterator.get() : this.items.iterator();
    }

    @Override
    public int itemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Only the cached key and copies of the children carry over, each child copied through its own
     * copyNode. Items, flags, prefix, suffix, operators and spacing start empty in the copy.
     */
    public Chain duplicate() {
        Chain result = new Chain();
        result.cachedLiteral = this.cachedLiteral;
        for (java.util.Iterator it = childIterator(); it.hasNext(); ) {
            result.addChild(((Node) it.next()).copyNode());
        }
        return result;
    }

    /**
     * Transient, so it is not serialized; after deserialization it is null and is rebuilt on the
     * next getLiteral3 call.
     */
    private transient HandlerKey cachedLiteral;

    @Override
    public HandlerKey getLiteral3() {
        // The factory is consulted once per chain; later calls reuse the key until invalidate
        // clears it.
        if (cachedLiteral == null) {
            cachedLiteral = HandlerKeyFactory.getInstance().create(this);
        }
        return cachedLiteral;
    }

    private Scope prefix;

    /**
     * Unlike setSuffix, no call reaches the Scope here. Only this side records the link. The
     * result is true when the reference changed.
     */
    @Override
    public boolean setPrefix(Scope prefix) {
        boolean changed = false;

        if (this.prefix != prefix) {
            Scope prefixdel = this.prefix;
            this.prefix = prefix;
            changed = true;
        }
        return changed;
    }

    @Override
    public Scope getPrefix() {
        return this.prefix;
    }

    @Override
    public final void invalidate() {
        // Dropping the key makes the next getLiteral3 call ask HandlerKeyFactory again for a fresh
        // one.
        cachedLiteral = null;
    }

    private boolean hidden;

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    private boolean ordered;

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return this.ordered;
    }

    private Scope suffix;

    @Override
    public boolean setSuffix(Scope suffix) {
        boolean changed = false;

        // The field is cleared before the old Scope is told, so a call from it back into
        // setSuffix(null) finds nothing left to change.
        if (this.suffix != suffix) {
            Scope suffixdel = this.suffix;
            if (this.suffix != null) {
                this.suffix = null;
                suffixdel.setExpressible((Expressible) null);
            }
            this.suffix = suffix;
            if (suffix != null) {
                suffix.setExpressible(this);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public Scope getSuffix() {
        return this.suffix;
    }

    private BinaryExpression leftOperator;

    @Override
    public boolean setLeftOperator(BinaryExpression leftOperator) {
        boolean changed = false;

        // The BinaryExpression records this chain as its left operand. The old operator is first
        // cut loose with setLeftOperand(null).
        if (this.leftOperator != leftOperator) {
            BinaryExpression leftOperatordel = this.leftOperator;
            if (this.leftOperator != null) {
                this.leftOperator = null;
                leftOperatordel.setLeftOperand((Expressible) null);
            }
            this.leftOperator = leftOperator;
            if (leftOperator != null) {
                leftOperator.setLeftOperand(this);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public BinaryExpression getLeftOperator() {
        return this.leftOperator;
    }

    private BinaryExpression rightOperator;

    @Override
    public boolean setRightOperator(BinaryExpression rightOperator) {
        boolean changed = false;

        // This mirrors setLeftOperator, but on the operator's right operand.
        if (this.rightOperator != rightOperator) {
            BinaryExpression rightOperatordel = this.rightOperator;
            if (this.rightOperator != null) {
                this.rightOperator = null;
                rightOperatordel.setRightOperand((Expressible) null);
            }
            this.rightOperator = rightOperator;
            if (rightOperator != null) {
                rightOperator.setRightOperand(this);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public BinaryExpression getRightOperator() {
        return this.rightOperator;
    }

    private Assignment2 spacing;

    @Override
    public boolean setSpacing(Assignment2 spacing) {
        boolean changed = false;

        // The Assignment2 side is a single setExpressible link, updated the same way as the
        // suffix.
        if (this.spacing != spacing) {
            Assignment2 spacingdel = this.spacing;
            if (this.spacing != null) {
                this.spacing = null;
                spacingdel.setExpressible((Expressible) null);
            }
            this.spacing = spacing;
            if (spacing != null) {
                spacing.setExpressible(this);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public Assignment2 getSpacing() {
        return this.spacing;
    }

    @Override
    public String toText() {
        StringBuilder buffer = new StringBuilder();
        // Despite its name, first becomes true after the first child, so the separator goes before
        // every later child. For example, children A, B and C give "A -> B -> C", and no children
        // give "".
        boolean first = false;
        for (java.util.Iterator it = childIterator(); it.hasNext(); ) {
            Node expr = (Node) it.next();
            if (first) {
                buffer.append(" -> ");
            } else {
                first = true;
            }
            if (expr instanceof Expressible) {
                buffer.append(((Expressible) expr).getLiteral3().getLiteral());
            } else {
                // Every child must be an Expressible. Any other node aborts rendering with a
                // RuntimeException naming its class.
                throw new RuntimeException("Expressible required, get a '" + expr.getClass() + "'.");
            }
        }
        return buffer.toString();
    }

    @Override
    public void removeYou() {

        // Items and links are cleared before super.removeYou, so no Lookup, Scope, operator or
        // spacing still points at the removed chain.
        clearItems();
        setPrefix((Scope) (Scope) null);
        setSuffix((Scope) (Scope) null);
        setLeftOperator((BinaryExpression) (BinaryExpression) null);
        setRightOperator((BinaryExpression) (BinaryExpression) null);
        setSpacing((Assignment2) (Assignment2) null);
        super.removeYou();

    }

    @Override
    public java.util.Iterator<Node> getElements() {
        // The elements are the same children that childIterator yields.
        return childIterator();
    }

    @Override
    public Expressible copyExpressible() {
        return duplicate();
    }

    @Override
    public Node copyNode() {
        return duplicate();
    }

}
