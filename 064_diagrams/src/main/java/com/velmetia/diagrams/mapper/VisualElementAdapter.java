/*
 * Attaches itself as an EMF adapter to a source element and its semantic element, and tracks the
 * related diagram item. It forwards their changes to the owning DiagramMapper as queued refresh,
 * create or removal requests. Proxies are resolved lazily in the getters. removeYou refreshes
 * every field handler, detaches from both objects, and drops the listeners and the mapper. After
 * that, isRemoved is true and getMapping throws.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Adapter that links a source element with its diagram item and its semantic element
 * and reports changes of them to the owning mapper.
 */
public class VisualElementAdapter extends AdapterImpl {

    private EObject                       element;

    private EObject                       diagramItem;

    private EObject                       semanticElement;

    private final MappingContext          context;

    private DiagramMapper                 mapping;

    private ArrayList<PropertyChangeListener> listeners;

    /**
     * True only while removeYou runs, so the adapter-removal notifications it causes are ignored
     * in notifyChanged.
     */
    private boolean resolving = false;

    public VisualElementAdapter(DiagramMapper mapping,EObject element,EObject diagramItem,EObject semanticElement,final MappingContext context) {
        this.mapping=mapping;
        this.element = element;
        this.diagramItem = diagramItem;
        // Checked before any adapter is attached, so a rejected diagram item leaves nothing
        // registered.
        if (!(diagramItem instanceof DiagramObject)) {
            throw new IllegalStateException("Visual Elements should be DiagramItems");
        }
        this.semanticElement = semanticElement;
        this.context=context;
        element.eAdapters().add(this);
        semanticElement.eAdapters().add(this);
    }

    public void addListener(PropertyChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<PropertyChangeListener>(1);
        }
        listeners.add(listener);
        // getElement resolves a proxy first, so the listener is bound to the live element.
        context.getElementHandler().addPropertyChangeListener(getElement(), listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        // Unregisters only listeners that were added here; an unknown listener is a no-op.
        if (listeners != null && listeners.remove(listener)) {
            context.getElementHandler().removePropertyChangeListener(getElement(), listener);
        }
    }

    public List<PropertyChangeListener> getListeners() {
        return listeners != null ? Collections.unmodifiableList(listeners) : Collections.<PropertyChangeListener>emptyList();
    }

    protected EObject basicGetSemanticElement() {
        return semanticElement;
    }

    public EObject getSemanticElement() {
        // The resolved object replaces the proxy but, unlike getElement, is not given this
        // adapter.
        if (semanticElement.eIsProxy()) {
            semanticElement = UmlLabPlugin.resolve(semanticElement);
        }
        return semanticElement;
    }

    protected EObject basicGetDiagramItem() {
        return diagramItem;
    }
    
    public EObject getDiagramItem() {
        if (diagramItem.eIsProxy()) {
            diagramItem = UmlLabPlugin.resolve(diagramItem);
        }
        return diagramItem;
    }
    
    protected EObject basicGetElement() {
        return element;
    }
    
    public EObject getElement() {
        if (element.eIsProxy()) {
            element = UmlLabPlugin.resolve(element);
            // Resolution can still yield a proxy; only a real object receives the adapter, since
            // the one added in the constructor sits on the proxy.
            if (!element.eIsProxy()) {
                element.eAdapters().add(this);
            }
        }
        return element;
    }
    
    public boolean isResolved() {
        // Reads the fields directly without resolving them, so it is true only if all three are
        // already non-proxy.
        if (!element.eIsProxy() && !diagramItem.eIsProxy() && !semanticElement.eIsProxy()){
            return true;
        }
        return false;
    }
    
    public MappingContext getContext() {
        return context;
    }

    public void removeYou() {
        // Prevents re-entry and a second removal.
        if (resolving || isRemoved()) {
            return;
        }
        resolving = true;
        try {
            List<Handler> fields = getFields();
            for (Handler field : fields) {
                // Runs before mapping is cleared below, so getMapping still works during this
                // loop.
                field.refresh(this);
            }
            // A proxy element is skipped, because detaching and listener removal apply only to the
            // live object.
            if (!element.eIsProxy()) {
                element.eAdapters().remove(this);
                if (listeners != null) {
                    for (PropertyChangeListener listener : listeners) {
                        context.getElementHandler().removePropertyChangeListener(element, listener);
                    }
                }
            }
            if (!semanticElement.eIsProxy()) {
                semanticElement.eAdapters().remove(this);
            }
            listeners=null;
            // Clearing mapping marks the adapter as removed.
            mapping=null;
        } finally {
            resolving = false;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.emf.common.notify.impl.AdapterImpl#notifyChanged(org.eclipse.emf.common.notify.Notification)
     */
    public void notifyChanged(Notification notification) {
        // Losing this adapter outside removeYou means the link broke. If any end is still a proxy,
        // creation is queued again; otherwise the entry is queued for removal.
        if (notification.getEventType() == Notification.REMOVING_ADAPTER) {
            if (resolving) {
                return;
            } else {
                if (!isResolved()) {
                    mapping.queueCreate(this,element,semanticElement);
                } else {
                    mapping.queueEntryRemoval(this);
                }
            }
        } else {
            // Touch events and changes coming from the semantic element do not trigger a refresh.
            if (!notification.isTouch() && notification.getNotifier() == element) {
                mapping.queueRefresh(this);
            }
        }
    }
    
    public List<Handler> getFields(){
        return getContext().getFieldMappings();
    }
    
    public DiagramMapper getMapping(){
        if (mapping==null){
            throw new IllegalStateException("Mapping already removed");
        }
        return mapping;
    }
    
    public boolean isRemoved(){
        if (mapping==null){
            return true;
        }
        return false;
    }

}
