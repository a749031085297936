/*
 * Declares the operations that the Xpand code here calls on a handler taking part in evaluation.
 * Each one works on layout keys and nodes over ISyntaxElement, or on EMF objects. NullXpandHandler
 * gives every method an inert body: void methods do nothing, isTracking is false, and methods that
 * return objects return null. A caller that may receive such a handler must therefore allow null
 * results and no side effects.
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

public interface XpandHandler {

    void resetTracking(LayoutKey<ISyntaxElement> elementContext);

    Map<EObject, List<String>> collectNames(
            LayoutKey<ISyntaxElement> elementContext);

    String renderOutput(List<List<Object>> elementSourceStack,
            LayoutNode<ISyntaxElement> target,
            String expressionString,
            LayoutKey<ISyntaxElement> elementContext);

    /**
     * In NullXpandHandler this leaves the given stack unchanged.
     */
    void pushOutput(Stack<List<Object>> stack,
            LayoutNode<ISyntaxElement> source,
            String expressionString,
            LayoutKey<ISyntaxElement> elementContext);

    LayoutNode<ISyntaxElement> resolveTarget(ISyntaxElement expression,
            LayoutNode<ISyntaxElement> currentTarget);

    LayoutNode<ISyntaxElement> getTarget();

    List<Object> collectValues(
            LayoutKey<ISyntaxElement> elementContext,
            EObject sourceElement,
            LayoutNode<ISyntaxElement> elementSource);

    /**
     * In NullXpandHandler this adds nothing to the objects set and reports nothing to logFactory.
     */
    void trackObject(
            EObject elt,
            Set<Object> objects,
            List<Object> elementSourceStack,
            ErrorReporter logFactory);

    void markVisited(LayoutKey<ISyntaxElement> elementContext);

    /**
     * False in NullXpandHandler, whatever other calls were made.
     */
    boolean isTracking();

    LineSeparator getSourceLocation(LayoutKey<ISyntaxElement> elementContext);
}
