/*
 * Expressible is the contract for expression nodes. It covers a set of Lookup items; required,
 * optional and hidden flags; a HandlerKey from getLiteral3 with invalidate to drop it; links to
 * prefix and suffix Scopes, left and right BinaryExpressions and an Assignment2 spacing; text
 * rendering; removal; element iteration; and ConventionResult annotations, which can also be added
 * and read by position. In Chain, its boolean setters and adders report whether anything changed.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.convention.ConventionResult;
import com.velmetia.obf.symbol.HandlerKey;

import java.util.Iterator;
import java.util.List;

public interface Expressible {
    public void setRequired(boolean required);

    public boolean isRequired();

    public void setOptional(boolean optional);

    public boolean isOptional();

    public boolean addItem(Lookup item);

    public boolean removeItem(Lookup item);

    public void clearItems();

    public boolean containsItem(Lookup item);

    public Iterator itemIterator();

    public int itemCount();

    public Expressible copyExpressible();

    public HandlerKey getLiteral3();

    public boolean setPrefix(Scope prefix);

    public Scope getPrefix();

    public void invalidate();

    public void setHidden(boolean hidden);

    public boolean isHidden();

    public boolean setSuffix(Scope suffix);

    public Scope getSuffix();

    public boolean setLeftOperator(BinaryExpression leftOperator);

    public BinaryExpression getLeftOperator();

    public boolean setRightOperator(BinaryExpression rightOperator);

    public BinaryExpression getRightOperator();

    public boolean setSpacing(Assignment2 spacing);

    public Assignment2 getSpacing();

    public String toText();

    public void removeYou();

    public Iterator<Node> getElements();

    public boolean addAnnotation(ConventionResult annotation);

    public List<ConventionResult> getAnnotations();

    public void addAnnotation(ConventionResult annotation, Integer position);

    public List<ConventionResult> getAnnotations(int position);

    public boolean hasAnnotations();

}
