package com.velmetia.diagrams.layout;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.velmetia.logging.UmlLabLogger;

/**
 * Wrapper element for maintaining data of LayoutProvider-extension
 * <p>
 * Following values can be specified:
 * <ul>
 * <li>The class of the layout provider; must extend {@link LayoutProvider}.</li>
 * <li>The ID as a additional way for referencing the class.</li>
 * <li>The name is shown in the GUI for choosing the provided layout.</li>
 * <li>The total node limit is used to choose a provider for the size of a graph.</li>
 * <li>A total edge limit is used to choose a provider for the size of a graph.</li>
 * </ul>
 * <p>
 * Use LayoutProviderDescriptor#createProvider() to create an instance of the implementation.
 */
public class LayoutProviderDescriptor {
	private String id;
	private String name;
	private int nodeLimit;
	private int edgeLimit;
	private final IConfigurationElement configElement;

	public LayoutProviderDescriptor(IConfigurationElement configurationElement) {
		configElement = configurationElement;
		readAttributes();
	}

	private void readAttributes() {
		id = configElement.getAttribute("id");
		name = configElement.getAttribute("name");
		String nodeLimitValue = configElement.getAttribute("nodeLimit");
		String edgeLimitValue = configElement.getAttribute("edgeLimit");
		// A missing attribute means unlimited (Integer.MAX_VALUE). A non-numeric value throws
		// NumberFormatException out of the constructor.
		nodeLimit = nodeLimitValue != null ? Integer.valueOf(nodeLimitValue).intValue()
				: Integer.MAX_VALUE;
		edgeLimit = edgeLimitValue != null ? Integer.valueOf(edgeLimitValue).intValue()
				: Integer.MAX_VALUE;
	}

	/**
	 * @return the identifier of the layout provider.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the nodeLimit for this layout provider.
	 */
	public int getNodeLimit() {
		return nodeLimit;
	}

	/**
	 * @return the edgeLimit for this layout provider.
	 */
	public int getEdgeLimit() {
		return edgeLimit;
	}

	/**
	 * Creates a new provider instance.
	 */
	public LayoutProvider<?> createProvider() {
		LayoutProvider<?> newProvider = null;
		try {
			// A class that is not a LayoutProvider fails this cast with ClassCastException. A
			// CoreException is only logged, and null is returned, so callers must check for null.
			newProvider = (LayoutProvider<?>) configElement
					.createExecutableExtension(
							"class");
			newProvider.setId(id);
			newProvider.setLabel(name);
		} catch (CoreException e) {
			UmlLabLogger.getInstance().log(
					"Unable to instantiate layoutProvider <" + id + ">", e);
		}
		return newProvider;
	}

	public boolean hasLimits() {
		// Either limit makes a limited descriptor. A limit set to exactly Integer.MAX_VALUE
		// counts as none.
		return edgeLimit != Integer.MAX_VALUE || nodeLimit != Integer.MAX_VALUE;
	}

	/**
	 * @return the name of this layout provider for displaying in UI.
	 */
	public String getName() {
		return name;
	}

}
