/*
 * Rule is a Lookup that can be attached one-to-one to an Assignment3 (first), a Condition (second)
 * and a Conditional (third). Each link is kept both ways through the partner's setRule. Its
 * factory is a static field shared by all rules. deepCopy copies the key and attributes but no
 * links. removeYou detaches all three partners before the base removal.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.factory.RuleFactory;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Rule extends Lookup {

    private static final long serialVersionUID = 1L;

    private static RuleFactory factory;

    public static void setFactory(RuleFactory factory) {
        Rule.factory = factory;
    }

    @Override
    public NodeFactory<? extends Node> getFactory() {
        return factory;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    /**
     * The copy starts unlinked, so Assignment3.copy and Condition.copy can attach it to their new
     * node without disturbing this rule.
     */
    public Rule deepCopy() {
        Rule result = new Rule();
        result.setKey(getKey());
        copyAttributesTo(result);
        return result;
    }

    private Assignment3 f;

    /**
     * For example, moving rule r from a1 to a2 goes like this. r.f is cleared, and
     * a1.setRule(null) calls r.setFirst(null), which finds f already null and returns false. Then
     * f becomes a2, and a2.setRule(r) calls r.setFirst(a2), which sees no change. The mutual calls
     * therefore end after one round trip.
     */
    public boolean setFirst(Assignment3 f) {
        boolean changed = false;

        if (this.f != f) {
            Assignment3 fdel = this.f;
            if (this.f != null) {
                this.f = null;
                fdel.setRule((Rule) null);
            }
            this.f = f;
            if (f != null) {
                f.setRule(this);
            }
            changed = true;
        }
        return changed;
    }

    public Assignment3 getFirst() {
        return this.f;
    }

    private Condition g;

    /**
     * This works the same way as setFirst, with the Condition's setRule keeping the other side in
     * step.
     */
    public boolean setSecond(Condition g) {
        boolean changed = false;

        if (this.g != g) {
            Condition gdel = this.g;
            if (this.g != null) {
                this.g = null;
                gdel.setRule((Rule) null);
            }
            this.g = g;
            if (g != null) {
                g.setRule(this);
            }
            changed = true;
        }
        return changed;
    }

    public Condition getSecond() {
        return this.g;
    }

    private Conditional h;

    /**
     * This is also the same pattern, on the Conditional's setRule.
     */
    public boolean setThird(Conditional h) {
        boolean changed = false;

        if (this.h != h) {
            Conditional hdel = this.h;
            if (this.h != null) {
                this.h = null;
                hdel.setRule((Rule) null);
            }
            this.h = h;
            if (h != null) {
                h.setRule(this);
            }
            changed = true;
        }
        return changed;
    }

    public Conditional getThird() {
        return this.h;
    }

    @Override
    public void removeYou() {

        setFirst((Assignment3 )null);
        setSecond((Condition )null);
        setThird((Conditional )null);
        super.removeYou();

    }

    @Override
    public Node copyNode() {
        return deepCopy();
    }

}
