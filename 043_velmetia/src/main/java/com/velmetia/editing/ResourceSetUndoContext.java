package com.velmetia.editing;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.workspace.ResourceUndoContext;

/**
 * An undo context that matches an object undo context with the same
 * <tt>ResourceSet</tt> or a resource or resource undo context of a resource in the <tt>ResourceSet</tt>. 
 * <p>
 * Additionally, a <tt>ResourceFilter</tt> can be provided, in which case the matching
 * resource should pass the filter to be matched.
 * </p>
 * 
 */
public class ResourceSetUndoContext implements IUndoContext {

	private final ResourceSet resourceSet;
	private final ResourceFilter filter;
	
	
	/**
	 * Interface to provide a proxy object to filter the resources to be matched for this context. Can be <code>null</code>
	 */
	public interface ResourceFilter {
		public boolean accepts(Resource resource);
	}	

	/**
	 * Constructor
	 * @param resourceSet the ResourceSet of the undo context
	 * @param filter a proxy to filter the matching resources
	 */
	public ResourceSetUndoContext(ResourceSet resourceSet, ResourceFilter filter) {
		this.resourceSet = resourceSet;
		this.filter = filter;		
	}
	
	/**
	 * Constructor
	 * @param resourceSet the ResourceSet of the undo context
	 */
	public ResourceSetUndoContext(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
		this.filter = null;				
	}

	/**
	 * This context has no display label.
	 */
	public String getLabel() {
		return "";
	}

	/**
	 * Match all ResourceUndoContext's that correspond to one of the resources in the same ResourceSet.
	 * The ResourceUndoContext must be accepted by this undo context resource filter, if any.
	 */
	public boolean matches(IUndoContext context) {
		// Two contexts with the same resource set and an equal filter match each other.
		if (context == this || equals(context)) {
			return true;
		} else if (context instanceof ResourceUndoContext) { // Match resource.
			Resource resource = ((ResourceUndoContext) context).getResource();
			// A resource context matches only if the resource belongs to this resource set and
			// passes the filter, when there is one.
			if (resource != null
					&& resource.getResourceSet() == this.resourceSet
					&& (filter == null || (filter.accepts(resource)))) {
				return true;
			} else {
				return false;
			}
		} else if (context instanceof ObjectUndoContext) { // Match root object.
			Object obj = ((ObjectUndoContext) context).getObject();

			// An object context holding the resource set itself matches without consulting the
			// filter.
			if (obj == resourceSet) {
				return true;
			} else if (obj instanceof Resource) {
				Resource resource = (Resource) obj;
				if (resource != null
						&& resource.getResourceSet() == this.resourceSet
						&& (filter == null || (filter.accepts(resource)))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals. The filter is compared with its own equals, so two
		// contexts with distinct filter instances are equal only if the filter type defines
		// equality.
		result = prime * result + ((filter == null) ? 0 : filter.hashCode());
		result = prime * result + ((resourceSet == null) ? 0 : resourceSet.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceSetUndoContext other = (ResourceSetUndoContext) obj;
		if (filter == null) {
			if (other.filter != null)
				return false;
		} else if (!filter.equals(other.filter))
			return false;
		if (resourceSet == null) {
			if (other.resourceSet != null)
				return false;
		} else if (!resourceSet.equals(other.resourceSet))
			return false;
		return true;
	}
	
}
