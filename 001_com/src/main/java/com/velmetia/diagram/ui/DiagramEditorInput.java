/*
 * Editor input addressed by an EMF URI. It also counts as existing when the shared editing
 * domain's resource set can resolve the URI, and it adapts to both the EMF URI and a java.net.URI.
 */
package com.velmetia.diagram.ui;

import java.net.URISyntaxException;

import com.velmetia.editing.TransactionUtils;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.ui.IMemento;

public class DiagramEditorInput extends URIEditorInput {

    public DiagramEditorInput(IMemento memento) {
        super(memento);
    }

    public DiagramEditorInput(URI uri, String factoryId) {
        super(uri, factoryId);
    }

    public DiagramEditorInput(URI uri) {
        super(uri);
    }

    protected String getBundleSymbolicName() {
        return "com.velmetia.diagrams.editor";
    }

    @Override
    public boolean exists() {
        // The inherited check runs first. Only when it fails is the editing domain's URI converter
        // asked, so URIs that the converter can map also count as existing.
        if (super.exists()) {
            return true;
        }
        ResourceSet resourceSet = TransactionUtils.getEditingDomain().getResourceSet();
        URI uri = getURI();
        if (resourceSet.getURIConverter().exists(uri, null)) {
            return true;
        }
        return false;
    }

    @Override
    public Object getAdapter(Class key) {
        if (URI.class == key)
            return getURI();
        // Built from the URI's string form. A string that java.net.URI cannot parse gives null
        // instead of throwing.
        if (java.net.URI.class == key) {
            try {
                return new java.net.URI(getURI().toString());
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return super.getAdapter(key);
    }
}
