/*
 * Implements XpandHandler as an inert handler. isTracking reports false, the void methods do
 * nothing, and every method that returns an object returns null. A caller that may receive this
 * implementation must therefore accept null from collectNames, renderOutput, getTarget,
 * resolveTarget, collectValues and getSourceLocation.
 */
package com.velmetia.obf.xpand;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import com.velmetia.codegen.util.LineEndings.LineSeparator;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Null implementation of {@link XpandHandler}.
 */
public final class NullXpandHandler implements XpandHandler {

    public boolean isTracking() {
        // A constant false, whatever calls came before.
        return false;
    }

    public void resetTracking(LayoutKey<ISyntaxElement> elementContext) {
        // do nothing
    }

    @Override
    public Map<EObject, List<String>> collectNames(
            LayoutKey<ISyntaxElement> elementContext) {
        // Null, not an empty map, so a caller that iterates the result must check for null first.
        return null;
    }

    @Override
    public String renderOutput(List<List<Object>> elementSourceStack,
            LayoutNode<ISyntaxElement> target,
            String expressionString,
            LayoutKey<ISyntaxElement> elementContext) {
        return null;
    }

    @Override
    public void pushOutput(Stack<List<Object>> stack, LayoutNode<ISyntaxElement> source, String expressionString,
            LayoutKey<ISyntaxElement> elementContext) {

    }

    @Override
    public LayoutNode<ISyntaxElement> getTarget() {
        return null;
    }

    @Override
    public LayoutNode<ISyntaxElement> resolveTarget(ISyntaxElement expression,
            LayoutNode<ISyntaxElement> currentTarget) {
        // The current target is not passed back: the result is null for any expression and any
        // currentTarget.
        return null;
    }

    public List<Object> collectValues(
            LayoutKey<ISyntaxElement> elementContext,
            EObject sourceElement,
            LayoutNode<ISyntaxElement> elementSource) {
        return null;
    }

    @Override
    public void markVisited(LayoutKey<ISyntaxElement> elementContext) {

    }

    @Override
    public void trackObject(EObject elt, Set<Object> objects,
            List<Object> elementSourceStack, ErrorReporter logFactory) {

    }

    @Override
    public LineSeparator getSourceLocation(LayoutKey<ISyntaxElement> elementContext) {
        // Null is returned even for a valid context, so no line separator can be derived from this
        // handler.
        return null;
    }

}
