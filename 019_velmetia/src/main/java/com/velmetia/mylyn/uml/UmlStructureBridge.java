/*
 * Tells Mylyn how to treat UML model elements. Handles are EMF URIs resolved through the model
 * manager's resource set; UML elements are the nodes and relationships are the edges. Only types
 * and features can be landmarks, and labels come from an element's name where it is a named
 * element.
 */
package com.velmetia.mylyn.uml;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.mylyn.mft.emf.core.EmfStructureBridge;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class UmlStructureBridge extends EmfStructureBridge {

    public static final String UML2_CONTENT_TYPE = "uml2"; //$NON-NLS-1$

    @Override
    public Object getDomainObjectForHandle(String handle) {
        return resolveDomainObject(handle, true);
    }

    /**
     * Returns null when the resource does not exist, loading fails, or the fragment names nothing;
     * with no fragment or fragment "/" the Resource itself is returned, and resolve is passed on
     * as load-on-demand.
     */
    public Object resolveDomainObject(String handle, boolean resolve) {
        URI uri = URI.createURI(handle);

        ResourceSet resourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();

        // Existence is checked without the fragment through the converter, so when
        // ContextUriHandler is registered, scheme URIs are looked up in its models folder.
        if (!resourceSet.getURIConverter().exists(uri.trimFragment(), null)) {
            return null;
        }

        // EMF reports load failures as WrappedException, which is treated the same as no object.
        try {
            if (!uri.hasFragment() || "/".equals(uri.fragment())) { //$NON-NLS-1$
                return resourceSet.getResource(uri.trimFragment(), resolve);
            }
            EObject eObject = resourceSet.getEObject(uri, resolve);

            if (eObject == null) {
                return null;
            }

            return eObject;
        } catch (WrappedException e) {
            // ignore load error
        }

        return null;
    }

    @Override
    public Class<?> getDomainBaseNodeClass() {
        return Element.class;
    }

    @Override
    public Class<?>[] getDomainNodeClasses() {
        // Namespaces, types and features count as nodes; Element is the common base.
        return new Class[] { Namespace.class, Type.class, Feature.class };
    }

    @Override
    public Class<?> getDomainBaseEdgeClass() {
        return Relationship.class;
    }

    @Override
    public Class<?>[] getDomainEdgeClasses() {
        return new Class[] { Relationship.class };
    }

    @Override
    public boolean canBeLandmark(String handle) {
        Object element = getDomainObjectForHandle(handle);
        // The lookup loads on demand, so this may load the resource; a Resource result never
        // qualifies.
        if (element != null && (Type.class.isInstance(element) || Feature.class.isInstance(element))) {
            return true;
        }
        return false;
    }

    @Override
    public EAttribute getNameFeature(Object object) {
        if (UMLPackage.Literals.NAMED_ELEMENT.isInstance(object)) {
            return UMLPackage.Literals.NAMED_ELEMENT__NAME;
        }
        return null;
    }

    @Override
    public String getLabel(Object object) {
        EAttribute nameFeature = getNameFeature(object);
        if (nameFeature != null) {
            // An unnamed element returns its null name as is, without falling back.
            return (String) ((EObject) object).eGet(nameFeature);
        }
        // Objects that are not named elements fall back to the EMF bridge's label.
        return super.getLabel(object);
    }

    @Override
    public String getContentType() {
        return UML2_CONTENT_TYPE;
    }
}
