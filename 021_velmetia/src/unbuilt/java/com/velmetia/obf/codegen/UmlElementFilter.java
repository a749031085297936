package com.velmetia.obf.codegen;

import com.velmetia.obf.context.ApplicationContext;
import com.velmetia.obf.permissions.Permission;
import com.velmetia.obf.permissions.PermissionSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

/**
 * Filter that accepts UML classes, interfaces and packages.
 * 
 *
 */
public class UmlElementFilter implements IFilter {

	/**
	 * Accepts the object if codegen read or write permission is granted and the object, or its Element adapter,
	 * is a Class, Interface, or Package.
	 */
	public boolean select(Object element) {
		PermissionSet permSet = ApplicationContext.getInstance().getPermissionSet();
		boolean read = permSet.hasPermission(Permission.CODEGEN_READ);
		boolean write = permSet.hasPermission(Permission.CODEGEN_WRITE);
		// Without codegen read or write permission, no object is accepted.
		if(!read && !write)
			return false;
		
		boolean retVal = false;
		if(element instanceof IAdaptable)
		{
			IAdaptable adaptable = (IAdaptable)element;
			
			//First check based on Element.
			Element domainObject = (Element) adaptable.getAdapter(Element.class);
			// A null adapter is rejected by isUmlElement, since instanceof fails on null.
			retVal = isUmlElement(domainObject);
		}

		//Otherwise, check based on the object itself.
		if(retVal == false)
		{
			// Fallback for objects that are not adaptable or whose adapter is not a class,
			// interface or package.
			retVal = isUmlElement(element);
		}

		return retVal;
	}
	
	private boolean isUmlElement(Object o)
	{
		if(o instanceof org.eclipse.uml2.uml.Class)
		{
			return true;
		}
		else if(o instanceof Interface)
			return true;
		else if(o instanceof org.eclipse.uml2.uml.Package)
			return true;
		
		return false;
	}
}
