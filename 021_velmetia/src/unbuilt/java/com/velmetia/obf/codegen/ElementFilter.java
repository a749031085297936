package com.velmetia.obf.codegen;

import com.velmetia.obf.core.ApplicationContext;
import com.velmetia.obf.permissions.Permission;
import com.velmetia.obf.permissions.PermissionSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.uml2.uml.Element;

/**
 * This {@link IFilter} accepts UML elements or objects adaptable to them.
 *
 */
public class ElementFilter implements IFilter {
    
    /**
     * {@inheritDoc}
     * 
     * This will select only {@link Element}s and if the selection has the {@link Permission#REVERSE_ENGINEER} or {@link Permission#GENERATE_CODE}
     * permissions.
     */
    public boolean select(Object object) {
        // Either permission is enough. Without both, nothing is accepted, whatever the object is.
        PermissionSet permissions = ApplicationContext.getInstance().getPermissions();
        boolean hasReType = permissions.hasPermission(Permission.REVERSE_ENGINEER);
        boolean hasCodeGen = permissions.hasPermission(Permission.GENERATE_CODE);
        if (!hasReType && !hasCodeGen) {
            return false;
        }
        // Objects that implement IAdaptable are judged only by their Element adapter, even if they
        // are Elements themselves.
        if (object instanceof IAdaptable) {
            Object element = ((IAdaptable)object).getAdapter(Element.class);
            if (element != null) {
                return true;
            }
        } else if (object instanceof Element) {
            return true;
        }
        return false;
    }

}
