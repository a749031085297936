/*
 * Adapts a JDT compilation unit to the workspace IFile that holds it. Any other object, any other
 * requested type, or a unit whose resource is not a file gets null, which the adapter framework
 * reads as no adapter.
 */
package com.velmetia.obf.reverse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jdt.core.ICompilationUnit;

public class CompilationUnitAdapterFactory implements IAdapterFactory {

    @Override
    public Object getAdapter(final Object adaptableObject, final Class adapterType) {
        if (adaptableObject instanceof ICompilationUnit) {
            ICompilationUnit cu = (ICompilationUnit) adaptableObject;
            if (adapterType == IFile.class) {
                // getResource gives null for units outside the workspace, such as ones read from
                // an archive, and the instanceof test below also rejects that null.
                IResource r = cu.getResource();
                if (r instanceof IFile) {
                    return r;
                }
            }
        }
        return null;
    }

    @Override
    public Class[] getAdapterList() {
        return null;
    }

}
