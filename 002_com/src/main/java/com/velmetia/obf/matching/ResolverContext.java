/*
 * Holds the state of one resolution pass: the reporter, progress monitor and owner node, fixed at
 * construction, plus sets of visited and resolved objects and a map from element to class handler.
 * The getters return the live collections, not copies, so what one caller adds is seen by every
 * holder of the context. reset empties them for reuse while keeping reporter, monitor and owner.
 */
package com.velmetia.obf.matching;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class ResolverContext {
    
    private final ErrorReporter reporter;
    private final IProgressMonitor monitor;
    private final Set<EObject> visitedObjects = new LinkedHashSet<EObject>();
    private final Set<EObject> resolvedObjects = new LinkedHashSet<EObject>();
    private final InfoNode owner;
    private Map<Element, ClassHandler> handlersByElement;
        
    public ResolverContext(ErrorReporter reporter, IProgressMonitor monitor, InfoNode node) {
        this.reporter = reporter;
        this.monitor = monitor;
        this.owner = node;
    }

    public ErrorReporter getReporter() {
        return reporter;
    }

    public IProgressMonitor getMonitor() {
        return monitor;
    }

    public Set<EObject> getVisitedObjects() {
        return visitedObjects;
    }

    public Set<EObject> getResolvedObjects() {
        return resolvedObjects;
    }

    public InfoNode getOwner() {
        return owner;
    }

    /**
     * Created on first request; reset clears it only if it already exists.
     */
    public Map<Element, ClassHandler> getHandlersByElement() {
        if (handlersByElement == null) {
            handlersByElement = new LinkedHashMap<Element, ClassHandler>();
        }
        return handlersByElement;
    }

    public void reset() {
        if (handlersByElement != null) {
            handlersByElement.clear();
        }
        visitedObjects.clear();
        resolvedObjects.clear();
    }
}
