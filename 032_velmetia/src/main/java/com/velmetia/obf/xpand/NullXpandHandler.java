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
 * Null implementation of {@link XpandHandler}.
 */
public final class NullXpandHandler implements XpandHandler {

    /**
     * Returns false, which indicates that tracking is off.
     */
    public boolean isTracking() {
        return false;
    }

    public void resetTracking(ElementContext<ISyntaxElement> elementContext) {
        // do nothing
    }

    /**
     * This and the other queries return null rather than empty collections or objects, so callers
     * must check for null.
     */
    @Override
    public Map<EObject, List<String>> collectNames(
            ElementContext<ISyntaxElement> elementContext) {
        return null;
    }

    @Override
    public String renderOutput(List<List<Object>> elementSourceStack,
            ElementSource<ISyntaxElement> target,
            String expressionString,
            ElementContext<ISyntaxElement> elementContext) {
        return null;
    }

    /**
     * Like the other void methods here, this does nothing, so no state is kept between calls.
     */
    @Override
    public void pushOutput(Stack<List<Object>> stack, ElementSource<ISyntaxElement> source, String expressionString,
            ElementContext<ISyntaxElement> elementContext) {

    }

    @Override
    public ElementSource<ISyntaxElement> getTarget() {
        return null;
    }

    @Override
    public ElementSource<ISyntaxElement> resolveTarget(ISyntaxElement expression,
            ElementSource<ISyntaxElement> currentTarget) {
        return null;
    }

    public List<Object> collectValues(
            ElementContext<ISyntaxElement> elementContext,
            EObject sourceElement,
            ElementSource<ISyntaxElement> elementSource) {
        return null;
    }

    @Override
    public void markVisited(ElementContext<ISyntaxElement> elementContext) {

    }

    @Override
    public void trackObject(EObject elt, Set<Object> objects,
            List<Object> elementSourceStack, LogFactory logFactory) {

    }

    @Override
    public SourceLocation getSourceLocation(ElementContext<ISyntaxElement> elementContext) {
        return null;
    }

}
