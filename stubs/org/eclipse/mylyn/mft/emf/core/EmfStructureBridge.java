/*
 * Stand-in for the Mylyn EMF structure bridge (Mylyn Modeling, not served): a context structure
 * bridge for the objects of EMF models. Handles are the URIs of the objects (resource URI and
 * fragment), or the URI of the resource itself.
 */
package org.eclipse.mylyn.mft.emf.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;

public abstract class EmfStructureBridge extends AbstractContextStructureBridge {

	/**
	 * The object of the handle: a model object, or the resource for a handle without fragment.
	 */
	public abstract Object getDomainObjectForHandle(String handle);

	/**
	 * The class every node of the domain extends.
	 */
	public abstract Class<?> getDomainBaseNodeClass();

	public abstract Class<?>[] getDomainNodeClasses();

	public abstract Class<?> getDomainBaseEdgeClass();

	public abstract Class<?>[] getDomainEdgeClasses();

	/**
	 * The attribute that names the object, or null.
	 */
	public EAttribute getNameFeature(Object object) {
		return null;
	}

	@Override
	public Object getObjectForHandle(String handle) {
		return handle == null ? null : getDomainObjectForHandle(handle);
	}

	@Override
	public String getHandleIdentifier(Object object) {
		if (object instanceof Resource) {
			URI uri = ((Resource) object).getURI();
			return uri == null ? null : uri.toString();
		}
		if (object instanceof EObject && acceptsObject(object)) {
			EObject eObject = (EObject) object;
			return eObject.eResource() == null ? null : EcoreUtil.getURI(eObject).toString();
		}
		return null;
	}

	@Override
	public String getParentHandle(String handle) {
		Object object = getObjectForHandle(handle);
		if (object instanceof EObject) {
			EObject eObject = (EObject) object;
			return eObject.eContainer() != null ? getHandleIdentifier(eObject.eContainer()) : getHandleIdentifier(eObject.eResource());
		}
		return null;
	}

	@Override
	public List<String> getChildHandles(String handle) {
		List<String> children = new ArrayList<String>();
		Object object = getObjectForHandle(handle);
		List<EObject> contents = object instanceof Resource ? ((Resource) object).getContents()
				: object instanceof EObject ? ((EObject) object).eContents() : new ArrayList<EObject>();
		for (EObject child : contents) {
			String childHandle = getHandleIdentifier(child);
			if (childHandle != null) {
				children.add(childHandle);
			}
		}
		return children;
	}

	@Override
	public String getLabel(Object object) {
		if (object instanceof Resource) {
			return ((Resource) object).getURI().lastSegment();
		}
		return object == null ? null : object.toString();
	}

	@Override
	public boolean canBeLandmark(String handle) {
		return getObjectForHandle(handle) instanceof EObject;
	}

	@Override
	public boolean acceptsObject(Object object) {
		return getDomainBaseNodeClass().isInstance(object) || getDomainBaseEdgeClass().isInstance(object);
	}

	@Override
	public boolean canFilter(Object element) {
		return true;
	}

	@Override
	public boolean isDocument(String handle) {
		return handle != null && !URI.createURI(handle).hasFragment();
	}

	@Override
	public String getHandleForOffsetInObject(Object resource, int offset) {
		return null;
	}

	@Override
	public String getContentType(String handle) {
		return getContentType();
	}
}
