package com.velmetia.layouttree;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.util.LineEndings;
import com.velmetia.features.Adornment;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.layout.LayoutNode;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.handlers.EObjectVisitor;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.layout.LayoutManager;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.messages.UpToMessage;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.xpand.XpandHandler;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.uml2.uml.Element;

/**
 * Tracks removals from collections until the end of the workflow.
 * Also resolves and stores literals.
 *
 */
public class RemovalTracker extends LayoutManager<ISyntaxElement> implements com.velmetia.obf.tracking.RemovalHandler, XpandHandler
{
    /**
     * Pending removals from non-composition collections, applied to the
     * mapped objects in applyRemovals
     */
    private Set<PendingRemoval> pendingRemovals = new LinkedHashSet<PendingRemoval>();

    /**
     * Returns true because this implementation always uses
     * deferred removal
     */
    public boolean isTracking()
    {
        // Returning true tells callers that non-composition removals are queued in pendingRemovals
        // and replayed later by applyRemovals.
        return true;
    }
    
    /**
     * Resolves the literal if the context element is a string literal or a text statement.
     */
    public String renderOutput(List<List<Object>> parts, com.velmetia.obf.layout.LayoutNode<ISyntaxElement> ce, String value, LayoutKey<ISyntaxElement> t)
    {
        if (ce == null)
            return null;
        
        ISyntaxElement element = ce.getT();
        // Only string literals and text statements carry literal text; every other element yields
        // null.
        if (element instanceof StringLiteral || element instanceof TextStatement)
            return getStoredText(parts, (LayoutNode<ISyntaxElement>) ce, value, t);
        
        return null;
    }

    /**
     * Stores the literal if the context element is a string literal or a text statement.
     */
    public void pushOutput(Stack<List<Object>> parts, com.velmetia.obf.layout.LayoutNode<ISyntaxElement> ce, String value, LayoutKey<ISyntaxElement> t)
    {
        if (ce == null)
            return;
        
        ISyntaxElement element = ce.getT();
        // Any other element is ignored and nothing is stored.
        if (element instanceof StringLiteral || element instanceof TextStatement)
            storeText(value, (LayoutNode<ISyntaxElement>) ce, parts, t);
    }
    
    /**
     * Looks up the child among the children of the given context.
     */
    public LayoutNode<ISyntaxElement> findInChildren(ISyntaxElement child, LayoutNode<ISyntaxElement> ce) {
        if (ce != null)
        {
            return ce.getFromChildren(child);
        }
        return null;
    }
    
    /**
     * Returns the root context of the layout tree.
     */
    public LayoutNode<ISyntaxElement> getTarget() {
        return getLayoutTree().getRootNode();
    }

    /**
     * Applies the pending removals to the mapped objects and clears them
     */
    @Override
    public void updateElements(Map<EObject, EObject> seen)
    {
        // The LinkedHashSet replays removals in the order they were recorded.
        for (PendingRemoval removal : this.pendingRemovals)
        {
            removal.restore(seen);
        }
        // Clearing after the replay keeps a second call from applying the same removals again.
        pendingRemovals.clear();
    }

    /**
     * Tell the layout tree that something has been removed from a collection.
     * @see com.velmetia.obf.tracking.RemovalHandler#trackObject(org.eclipse.emf.ecore.EObject, java.util.Set, java.util.List, com.velmetia.obf.errors.ErrorReporter)
     */
    public void trackObject(EObject semantic, Set<Object> removedSymbolic, List<Object> path, ErrorReporter reporter)
    {
        // path must be a tracked list, or this throws a ClassCastException.
        FeatureHandler fh = ((ModelMapper.TrackedList<Object>) path).getFeatureHandler();
        // A reversal that supports annotations takes precedence over the handler's own collection
        // logic.
        AbstractHandler reversal = ReversePlugin.getInstance().getCodeGenerator().getFeatureHandler(fh);
        if (reversal instanceof EObjectVisitor)
        {
            ((EObjectVisitor) reversal).visit(semantic, removedSymbolic);
        }
        else if (fh instanceof CollectionFieldHandler)
        {
            CollectionFieldHandler dh = (CollectionFieldHandler) fh;

            // Special case.  Composition to read-only collections have their
            // elements destroyed, not removed.
            if (dh.isReadOnly() && ((ReferenceHandler)dh).getAdornment() == Adornment.COMPOSITION || ModelMapper.isAssociatedWithContainer(dh))
            {
                for (Object symbolicElement : removedSymbolic)
                {
                    // Destruction needs UML Elements. Any other value aborts with an exception,
                    // and elements already destroyed in this loop stay destroyed.
                    if (! (symbolicElement instanceof Element))
                        throw new UnsupportedOperationException("not yet implemented");
                    
                    ((Element) symbolicElement).destroy();
                }
            }
            else
            {
                // Only non-composition removals are queued for replay. The entry is added before
                // removeAll, so it stays queued even if the removal below fails.
                if (((ReferenceHandler)dh).getAdornment() != Adornment.COMPOSITION)
                    this.pendingRemovals.add(new PendingRemoval(removedSymbolic, semantic, dh));
                
                try
                {
                    dh.getCollection(semantic).removeAll(removedSymbolic);
                }
                catch (Throwable t)
                {
                    // Failures are reported rather than rethrown, so the caller goes on with its
                    // work.
                    reporter.report(UpToMessage.ERROR_DELETING, new Object[] { t.getMessage(), fh.getName(), t });
                }
            }
        }
        else
        {
            // A handler that is neither an annotation-capable reversal nor a collection handler is
            // not supported.
            throw new IllegalStateException();
        }
    }

    public LineEndings.LineSeparator getSourceLocation(LayoutKey<ISyntaxElement> resource)
    {
        return super.getSeparator(resource);
    }

    public LayoutNode<ISyntaxElement> resolveTarget(ISyntaxElement child, com.velmetia.obf.layout.LayoutNode<ISyntaxElement> context)
    {
        return findInChildren(child, (LayoutNode<ISyntaxElement>) context);
    }

    public List<Object> collectValues(LayoutKey<ISyntaxElement> resource, EObject owner, com.velmetia.obf.layout.LayoutNode<ISyntaxElement> context)
    {
        return getInfoValues(resource, owner, context);
    }

    /**
     * A generated file's tracking starts and ends with its stores' text nodes cleared; its layout
     * is saved by the layout save command.
     */
    public void resetTracking(LayoutKey<ISyntaxElement> resource)
    {
        loadLayout(resource);
    }

    public void markVisited(LayoutKey<ISyntaxElement> resource)
    {
        saveLayout(resource);
    }
}
