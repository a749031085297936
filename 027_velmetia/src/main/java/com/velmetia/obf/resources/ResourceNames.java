package com.velmetia.obf.resources;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Derives names and projects from a workbench selection, for proposing file names and the
 * resources to reverse engineer.
 */
public class ResourceNames {

	/**
	 * The name of the first selected element that has one: a named model element gives its name,
	 * a resource its name without the file extension, e.g. "Shop.java" gives "Shop". Null for an
	 * empty selection or when no element has a name.
	 */
	public static String getSelectedElementName(IStructuredSelection selection) {
		if (selection == null) {
			return null;
		}
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			Object element = it.next();
			if (element instanceof NamedElement) {
				String name = ((NamedElement) element).getName();
				if (name != null && name.length() > 0) {
					return name;
				}
			}
			IResource resource = toResource(element);
			if (resource != null) {
				String name = resource.getName();
				String extension = resource.getFileExtension();
				if (extension != null && resource.getType() == IResource.FILE) {
					name = name.substring(0, name.length() - extension.length() - 1);
				}
				if (name.length() > 0) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * The project of the first selected element that is, or adapts to, a resource. Null when no
	 * element does.
	 */
	public static IProject getSelectedProject(IStructuredSelection selection) {
		if (selection == null) {
			return null;
		}
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			IResource resource = toResource(it.next());
			if (resource != null && resource.getProject() != null) {
				return resource.getProject();
			}
		}
		return null;
	}

	private static IResource toResource(Object element) {
		if (element instanceof IResource) {
			return (IResource) element;
		}
		if (element instanceof IAdaptable) {
			return ((IAdaptable) element).getAdapter(IResource.class);
		}
		return null;
	}
}
