package com.velmetia.obf.xpand;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import com.velmetia.codegen.util.source.SourceLocation;
import com.velmetia.obf.tracking.ElementContext;
import com.velmetia.obf.tracking.ElementSource;
import com.velmetia.obf.logging.LogFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Hooks for tracking which model elements and values produce template output. NullXpandHandler
 * implements every method as a no-op and returns false or null, so callers must accept null
 * results when tracking is off.
 */
public interface XpandHandler {

    void resetTracking(ElementContext<ISyntaxElement> elementContext);

    Map<EObject, List<String>> collectNames(
            ElementContext<ISyntaxElement> elementContext);

    String renderOutput(List<List<Object>> elementSourceStack,
            ElementSource<ISyntaxElement> target,
            String expressionString,
            ElementContext<ISyntaxElement> elementContext);

    void pushOutput(Stack<List<Object>> stack,
            ElementSource<ISyntaxElement> source,
            String expressionString,
            ElementContext<ISyntaxElement> elementContext);

    ElementSource<ISyntaxElement> resolveTarget(ISyntaxElement expression,
            ElementSource<ISyntaxElement> currentTarget);

    ElementSource<ISyntaxElement> getTarget();

    List<Object> collectValues(
            ElementContext<ISyntaxElement> elementContext,
            EObject sourceElement,
            ElementSource<ISyntaxElement> elementSource);

    void trackObject(
            EObject elt,
            Set<Object> objects,
            List<Object> elementSourceStack,
            LogFactory logFactory);

    void markVisited(ElementContext<ISyntaxElement> elementContext);

    /**
     * Callers can check this before using the other methods. The null implementation always
     * returns false.
     */
    boolean isTracking();

    SourceLocation getSourceLocation(ElementContext<ISyntaxElement> elementContext);
}
