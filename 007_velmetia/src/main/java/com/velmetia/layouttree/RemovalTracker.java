package com.velmetia.layouttree;

import com.velmetia.codegen.util.output.OutputTarget;
import com.velmetia.features.Adornment;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.obf.commands.AnnotationCapable;
import com.velmetia.obf.commands.BaseFunction;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.messages.UpToMessage;
import com.velmetia.obf.model.Model;
import com.velmetia.oaw.plugin.ReasonerService;
import com.velmetia.obf.roundtrip.ElementContext;
import com.velmetia.obf.roundtrip.ElementKey;
import com.velmetia.obf.roundtrip.Resource;
import com.velmetia.obf.roundtrip.RoundtripTracker;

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
public class RemovalTracker extends RoundtripTracker<ISyntaxElement> implements com.velmetia.obf.tracking.RemovalHandler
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
    public boolean usesDeferredRemoval()
    {
        // Returning true tells callers that non-composition removals are queued in pendingRemovals
        // and replayed later by applyRemovals.
        return true;
    }
    
    /**
     * Resolves the literal if the context element is a string literal or a text statement.
     */
    public String resolveLiteral(List<List<Object>> parts, ElementContext<ISyntaxElement> ce, String value, Resource<ISyntaxElement> t)
    {
        if (ce == null)
            return null;
        
        ISyntaxElement element = (ISyntaxElement) ce.getT();
        // Only string literals and text statements carry literal text; every other element yields
        // null.
        if (element instanceof StringLiteral || element instanceof TextStatement)
            return resolveLiteralAt(parts, (ElementKey) ce, value, t);
        
        return null;
    }

    /**
     * Stores the literal if the context element is a string literal or a text statement.
     */
    public void storeLiteral(Stack<List<Object>> parts, ElementContext<ISyntaxElement> ce, String value, Resource<ISyntaxElement> t)
    {
        if (ce == null)
            return;
        
        ISyntaxElement element = (ISyntaxElement) ce.getT();
        // Any other element is ignored and nothing is stored.
        if (element instanceof StringLiteral || element instanceof TextStatement)
            storeLiteralAt(value, (ElementKey) ce, parts, t);
    }
    
    /**
     * Looks up the child among the children of the given context.
     */
    public ElementKey<ISyntaxElement> findInChildren(ISyntaxElement child, ElementContext<ISyntaxElement> ce) {
        // Casting null is allowed, so the null check below still covers a missing context. A
        // non-null context must be an ElementKey.
        ElementKey<ISyntaxElement> key = (ElementKey) ce;
        if (ce != null)
        {
            return key.getFromChildren(child);
        }
        return null;
    }
    
    /**
     * Returns the root context of the layout tree.
     */
    public ElementContext<ISyntaxElement> getRootContext() {
        return getLayoutTree().getRoot();
    }

    /**
     * Applies the pending removals to the mapped objects and clears them
     */
    public void applyRemovals(Map<EObject, EObject> seen)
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
     * @see com.velmetia.obf.tracking.RemovalHandler#removeFromCollection(org.eclipse.emf.ecore.EObject, java.util.Set, java.util.List, com.velmetia.obf.errors.ErrorReporter)
     */
    public void removeFromCollection(EObject semantic, Set<Object> removedSymbolic, List<Object> path, ErrorReporter reporter)
    {
        // path must implement Model.Flagged, or this throws a ClassCastException.
        FeatureHandler fh = ((com.velmetia.obf.model.Model.Flagged) path).getFeatureHandler();
        // A reversal that supports annotations takes precedence over the handler's own collection
        // logic.
        BaseFunction reversal = ReasonerService.getInstance().getReversals().getReversal(fh);
        if (reversal instanceof AnnotationCapable)
        {
            ((AnnotationCapable) reversal).removeValues(semantic, removedSymbolic);
        }
        else if (fh instanceof CollectionFieldHandler)
        {
            CollectionFieldHandler dh = (CollectionFieldHandler) fh;

            // Special case.  Composition to read-only collections have their
            // elements destroyed, not removed.
            if (dh.isReadOnly() && ((ReferenceHandler)dh).getAdornment() == Adornment.COMPOSITION || Model.destroysRemovedElements(dh))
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

    @Override
    public OutputTarget resolveOutput(Resource<ISyntaxElement> resource)
    {
        return super.resolveOutput(resource);
    }

    public ElementContext findChild(ISyntaxElement child, ElementContext context)
    {
        return findInChildren(child, context);
    }

    public List collectChildren(Resource resource, EObject owner, ElementContext context)
    {
        return computeChildren(resource, owner, context);
    }
}
