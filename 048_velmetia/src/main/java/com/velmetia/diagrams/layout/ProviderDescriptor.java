package com.velmetia.diagrams.layout;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A logical holder for the properties of an {@link LayoutProvider} extension.
 * <p>
 * The descriptor is also able to instantiate the represented extension.
 */
public class ProviderDescriptor {

	private String id;
	private String name;
	private int nodeLimit;
	private int edgeLimit;
	private final IConfigurationElement configurationElement;

	public ProviderDescriptor(IConfigurationElement configurationElement) {
		this.configurationElement = configurationElement;
		readAttributes();
	}

	private void readAttributes() {
		id = configurationElement.getAttribute("id");
		name = configurationElement.getAttribute("name");
		String snodeLimit = configurationElement.getAttribute("nodeLimit");
		String sedgeLimit = configurationElement.getAttribute("edgeLimit");
		// A missing limit means unlimited (Integer.MAX_VALUE). A non-numeric attribute throws
		// NumberFormatException out of the constructor.
		nodeLimit = snodeLimit != null ? Integer.valueOf(snodeLimit) : Integer.MAX_VALUE;
		edgeLimit = sedgeLimit != null ? Integer.valueOf(sedgeLimit) : Integer.MAX_VALUE;
	}

	public String getId() {
		return id;
	}

	public int getNodeLimit() {
		return nodeLimit;
	}

	public int getEdgeLimit() {
		return edgeLimit;
	}
	
	/**
	 * Create a new instance of the layout provider that is represented by this descriptor.
	 */
	public LayoutProvider<?> createProvider() {
		LayoutProvider<?> provider = null;
		try {
			// Creates a new instance on every call, with id and label copied from the extension
			// attributes. On CoreException the error is logged and null is returned, so callers
			// must handle null.
			provider = (LayoutProvider<?>) configurationElement.createExecutableExtension("class");
			provider.setId(id);
			provider.setLabel(name);
		} catch (CoreException e) {
			com.velmetia.logging.UmlLabLogger.getInstance().log(
				"Unable to instantiate layoutProvider <" + id + ">", e, new Object[0]);
		}
		return provider;
	}

	public boolean hasLimits() {
		return edgeLimit != Integer.MAX_VALUE || nodeLimit != Integer.MAX_VALUE;
	}

	public String getName() {
		return name;
	}
}
