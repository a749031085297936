/*
 * Records, for one diagram editor, which model elements are in the Mylyn focus and how each should
 * be decorated. updateElement resolves an interaction element to a UML model element and keeps two
 * insertion-ordered maps in step: handle to model element, and model element to an
 * ElementFocusState that accumulates merged decorations. initialize takes a one-time copy of every
 * diagram node's initial content. EditorFocusJob holds one instance per editor.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.NodeContent;
import com.velmetia.obf.context.ModelSelectionSupport;
import com.velmetia.obf.diagram.DiagramUtil;
import com.velmetia.obf.editor.DiagramEditor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.Element;

/**
 * State of diagram focus.
 * 
 * @see EditorFocusJob
 */
public class DiagramFocusState {

	/**
	 * Accumulates decorations for one model element; the content type is kept because getElements
	 * needs it to resolve the handle again.
	 */
	public static class ElementFocusState {

		public ElementFocusState(String contentType) {
			this.contentType = contentType;
		}

		public void mergeFocus(FocusDecoration focus) {
			this.focus = FocusDecoration.mergeDecorations(this.focus, focus);
		}

		public FocusDecoration getFocus() {
			return focus;
		}

		public String getContentType() {
			return contentType;
		}

		private FocusDecoration focus;
		private final String contentType;

	}

	public DiagramFocusState(DiagramEditor editor) {
		this.editor = editor;
		this.elementsByHandle = new LinkedHashMap();
		this.elementStates = new LinkedHashMap();
	}

	/**
	 * May run only once; a second call throws. Nodes without initial content map to null, and
	 * non-null content is deep-copied with EcoreUtil, so later edits to the node leave the copy
	 * unchanged.
	 */
	public void initialize() {
		if (initialContents != null) {
			throw new IllegalStateException("Initial contents was initialized already!");
		}

		initialContents = new HashMap();
		Set allNodes = DiagramUtil.getElements(editor, DiagramUtil.Key.DIAGRAM_NODES);
		for (Iterator it = allNodes.iterator(); it.hasNext();) {
			DiagramNode node = (DiagramNode) it.next();
			NodeContent initialContent = node.getInitialContent();
			if (initialContent != null) {
				initialContent = (NodeContent) EcoreUtil.copy(initialContent);
			}
			initialContents.put(node, initialContent);
		}

	}

	public Map<DiagramNode, NodeContent> getInitialContents() {
		return initialContents;
	}

	/**
	 * Drops the element's state and the first handle that maps to it by identity. The loop breaks
	 * right after the removal, because iterating the key set further after a direct map removal
	 * would throw.
	 */
	public void removeElement(Element modelElement) {
		elementStates.remove(modelElement);
		for (Iterator it = elementsByHandle.keySet().iterator(); it.hasNext();) {
			String handle = (String) it.next();
			if (elementsByHandle.get(handle) == modelElement) {
				elementsByHandle.remove(handle);
				break;
			}
		}
	}

	/**
	 * Content type and handle are recorded only when the model element is first seen; a later
	 * interaction element resolving to the same model element reuses that state and adds no
	 * handle.
	 */
	private ElementFocusState getOrCreateState(IInteractionElement iel, Element modelElement) {
		String handleIdentifier = iel.getHandleIdentifier();
		ElementFocusState state = elementStates.get(modelElement);
		if (state == null) {
			state = new ElementFocusState(iel.getContentType());
			elementsByHandle.put(handleIdentifier, modelElement);
			elementStates.put(modelElement, state);
		}
		return state;
	}

	public DiagramEditor getEditor() {
		return editor;
	}

	public Diagram getDiagram() {
		return editor.getDiagram();
	}

	/**
	 * Resolves every stored handle again against the diagram root's resource rather than returning
	 * the stored objects, and leaves out handles that no longer resolve.
	 */
	public Collection<Element> getElements() {
		List elements = new LinkedList();
		for (Iterator it = elementsByHandle.keySet().iterator(); it.hasNext();) {
			String handle = (String) it.next();
			EObject element = (EObject) elementsByHandle.get(handle);
			Element resolvedElement = ModelSelectionSupport.findElementByHandle(
					elementStates.get(element).getContentType(), handle, getDiagram().getRootElement().eResource());
			if (resolvedElement != null) {
				elements.add(resolvedElement);
			}
		}
		return elements;

	}

	public ElementFocusState getState(EObject modelElement) {
		return elementStates.get(modelElement);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Element updateElement(IInteractionElement iel) {
		Resource rootResource = getDiagram().getRootElement().eResource();
		Element modelElement = ModelSelectionSupport.findElement(iel, rootResource);
		if (modelElement == null) {
			return null;
		}
		FocusDecoration focus = FocusDecoration.fromElement(iel);
		getOrCreateState(iel, modelElement).mergeFocus(focus);
		return modelElement;
	}

	/**
	 * True when there is no context or when the counts differ. For example, 5 interesting elements
	 * against 3 resolvable stored elements gives true; 3 against 3 gives false, even if the
	 * elements themselves differ.
	 */
	public boolean needsRefresh(IInteractionContext ctx) {
		return !(ctx != null && ctx.getInteresting().size() == getElements().size());
	}

	/**
	 * The result says whether anything was removed, so callers can fold it into their refresh
	 * flag.
	 */
	public boolean clearAll() {
		if (elementsByHandle.isEmpty() && elementStates.isEmpty()) {
			return false;
		}

		// clear
		elementsByHandle.clear();
		elementStates.clear();

		return true;
	}

	private final DiagramEditor editor;
	private String label;
	private boolean enabled;
	private final Map<String, EObject> elementsByHandle;
	private final Map<EObject, ElementFocusState> elementStates;
	private Map<DiagramNode, NodeContent> initialContents;

}
