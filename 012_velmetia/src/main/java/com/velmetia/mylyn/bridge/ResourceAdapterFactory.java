/*
 * Adapts Java elements to the workspace file that holds them, with IFile as its only registered
 * adapter type. Three walks up the parent chain are tried in turn: the element's resource, then
 * its underlying resource, then the compilation unit of the nearest enclosing member, which
 * re-enters getAdapter. Anything other than a Java element, or an element for which no walk finds
 * a file, yields null.
 */
package com.velmetia.mylyn.bridge;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;

public class ResourceAdapterFactory implements IAdapterFactory {

    private static final Class<?>[] ADAPTER_TYPES = {IFile.class};

    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (adaptableObject instanceof IJavaElement) {
            IJavaElement elem = (IJavaElement) adaptableObject;
            while (elem != null) {
                IResource resource = elem.getResource();
                if (resource != null) {
                    // The first resource found decides: a folder or project gives null at once,
                    // and neither the higher ancestors nor the later walks are tried.
                    return resource instanceof IFile ? resource : null;
                }
                elem = elem.getParent();
            }
            elem = (IJavaElement) adaptableObject;
            while (elem != null) {
                // A model exception at one level is swallowed and the walk continues with the
                // parent.
                try {
                    IResource resource = elem.getUnderlyingResource();
                    if (resource != null) {
                        return resource instanceof IFile ? resource : null;
                    }
                } catch (JavaModelException ignored) {
                }
                elem = elem.getParent();
            }
            // Fall back to the compilation unit of an enclosing member
            elem = (IJavaElement) adaptableObject;
            while (elem != null) {
                if ((elem instanceof IMember)) {
                    IMember member = (IMember) elem;
                    elem = member.getCompilationUnit();
                    // The identity check stops the recursion when the compilation unit is the
                    // input itself.
                    if ((elem != null) && (elem != adaptableObject)) {
                        return getAdapter(elem, adapterType);
                    }
                    if (elem == null) {
                        break;
                    }
                }
                elem = elem.getParent();
            }
        }
        return null;
    }

    public Class[] getAdapterList() {
        return ADAPTER_TYPES;
    }
}
