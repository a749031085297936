/*
 * Links a visual element to a semantic element through one EMF adapter attached to both. It
 * resolves proxies lazily and passes changes to an ElementMapper as scheduled refresh, update or
 * removal requests. Listeners added here are also registered with the context's element handler on
 * the element, and are dropped again by removeListener or release. After release the mapper is
 * null, so isRemoved is true and notifyChanged ignores events. The dispatching flag marks a
 * release in progress, so the REMOVING_ADAPTER notifications caused by its own eAdapters().remove
 * calls are not scheduled again.
 */
package com.velmetia.mapping;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.util.Platform;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

public class MappingAdapter extends AdapterImpl {
	private EObject element;
	private EObject diagramItem;
	private EObject semanticElement;
	private final MappingContext context;
	private ElementMapper mapper;
	private ArrayList<PropertyChangeListener> listeners;
	private boolean dispatching = false;

	public MappingAdapter(final ElementMapper mapper, final EObject visualElement, final EObject diagramItem, final EObject semanticElement, final MappingContext context) {
		this.mapper = mapper;
		this.element = visualElement;
		this.diagramItem = diagramItem;
		// The diagram item must be a DiagramElement; otherwise the constructor throws before the
		// adapter is attached anywhere.
		if(!(diagramItem instanceof DiagramElement))
			throw new IllegalStateException("Visual Elements should be DiagramItems");
		this.semanticElement = semanticElement;
		this.context = context;
		// Only the visual and semantic elements carry this adapter; the diagram item is never
		// observed.
		visualElement.eAdapters().add(this);
		semanticElement.eAdapters().add(this);
	}

	public void addListener(final PropertyChangeListener l) {
		if(listeners == null) listeners = new ArrayList<PropertyChangeListener>(1);
		listeners.add(l);
		context.getElementHandler().addPropertyChangeListener(getElement(), l);
	}

	public void removeListener(final PropertyChangeListener l) {
		if(listeners != null && listeners.remove(l)) context.getElementHandler().removePropertyChangeListener(getElement(), l);
	}

	public List<PropertyChangeListener> getListeners() {
		return listeners != null ? Collections.unmodifiableList(listeners) : Collections.emptyList();
	}

	protected EObject getRawSemanticElement() {
		return semanticElement;
	}

	public EObject getSemanticElement() {
		if(semanticElement.eIsProxy()) semanticElement = Platform.resolve(semanticElement);
		return semanticElement;
	}

	protected EObject getRawDiagramItem() {
		return diagramItem;
	}

	public EObject getDiagramItem() {
		if(diagramItem.eIsProxy()) diagramItem = Platform.resolve(diagramItem);
		return diagramItem;
	}

	protected EObject getRawElement() {
		return element;
	}

	public EObject getElement() {
		if(element.eIsProxy()) {
			element = Platform.resolve(element);
			// Resolving yields a different object, so the adapter is attached to it; the other
			// getters do not reattach after resolving.
			if(!element.eIsProxy()) element.eAdapters().add(this);
		}
		return element;
	}

	public boolean isResolved() {
		return !(element.eIsProxy() || diagramItem.eIsProxy() || semanticElement.eIsProxy());
	}

	public MappingContext getContext() {
		return context;
	}

	public void release() {
		// Returns at once on re-entry from its own adapter removals and on a second release.
		if(dispatching || isRemoved()) return;
		dispatching = true;
		try {
			for(final Mapping mapping : getMappings())
				mapping.detach(this);
			// A still-proxied element never had listeners registered on it, so both its adapter
			// and its listeners are skipped.
			if(!element.eIsProxy()) {
				element.eAdapters().remove(this);
				if(listeners != null) for(final PropertyChangeListener listener : listeners)
					context.getElementHandler().removePropertyChangeListener(element, listener);
			}
			if(!semanticElement.eIsProxy()) semanticElement.eAdapters().remove(this);
			listeners = null;
			mapper = null;
		} finally {
			dispatching = false;
		}
	}

	public void notifyChanged(final Notification notification) {
		// A released adapter can still be registered on a proxy; it has no mapper to tell.
		if(isRemoved()) return;
		// Fires when this adapter is removed from either element. While unresolved, the mapper is
		// asked to rebuild the pair from the raw objects; once resolved, the mapping is dropped.
		if(notification.getEventType() == Notification.REMOVING_ADAPTER) {
		// When this adapter is removed, update or drop the mapping.
			if(dispatching) return;
			if(!isResolved()) mapper.scheduleMappingUpdate(this, element, semanticElement);
			else mapper.scheduleMappingRemoval(this);
		} else if(!notification.isTouch()) {
		// Only react to changes of the observed element.
			if(notification.getNotifier() != element) return;
			mapper.scheduleMappingRefresh(this);
		}
	}

	public List<Mapping> getMappings() {
		return getContext().getMappings();
	}

	public ElementMapper getMapper() {
		if(mapper == null) throw new IllegalStateException("Mapping already removed");
		return mapper;
	}

	public boolean isRemoved() {
		return mapper == null ? true : false;
	}
}
