package com.velmetia.diagrams.layout;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Caches the descriptors of all {@link LayoutProvider}s registered at the
 * layout provider extension point.
 */
public class ProviderRegistry {

	public static final String DEFAULT_LAYOUTER_ID = "com.velmetia.diagrams.layout.defaultLayouter";
	public static final String EXTENSION_POINT_ID = "com.velmetia.diagrams.layout.layoutProvider";
	
	/**
	 * Null until the first getDescriptors call, then filled once.
	 */
	private Collection<ProviderDescriptor> descriptors;
	
	public ProviderRegistry() {
	}

	/**
	 * Create (if necessary) the list of {@link ProviderDescriptor}s 
	 * registered at the extension point.
	 */
	public Collection<ProviderDescriptor> getDescriptors() {
		// The extension point is read only once per registry instance. Extensions that appear
		// later are not seen until a new registry is created.
		if (descriptors == null) {
			descriptors = new ArrayList<ProviderDescriptor>();
			
			IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
			IExtensionPoint point = extensionRegistry.getExtensionPoint(EXTENSION_POINT_ID);
					
			for (IExtension extension : point.getExtensions()) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					ProviderDescriptor descriptor = new ProviderDescriptor(element);
					descriptors.add(descriptor);
				}
			}
		}
		return descriptors;
	}

	/**
	 * Create a new {@link LayoutProvider} implementation that is
	 * appropriate for the given model.
	 * <p>
	 * Returns the first {@link LayoutProvider} with limits that supports the
	 * amount of nodes and edges, otherwise the first one without limits.
	 * 
	 * @param model
	 * 				the model to layout
	 * 
	 * @return a provider capable of layouting the graph
	 */
	public LayoutProvider<?> selectProvider(com.velmetia.diagrams.connection.ConnectionPolicy model) {
		LayoutProvider<?> provider = null;
		// Reads the plugin's shared registry, not this instance's own descriptors.
		Collection<ProviderDescriptor> descriptors = LayoutPlugin.getInstance().getProviderRegistry().getDescriptors();

		int nodeCount = model.getChildren().size();
		int edgeCount = model.getConnections().size();

		// try to select first layouter that supports appropriate amount of nodes and edges
		
		for (ProviderDescriptor descriptor : descriptors) {
			if (descriptor.hasLimits()) {
				if (descriptor.getEdgeLimit() >= edgeCount) {
					if (descriptor.getNodeLimit() >= nodeCount) {
						provider = descriptor.createProvider();
						if (provider != null)
							break;
					}
				}
			}
		}
		
		// Runs when no limited descriptor matched or instantiated. If no descriptor yields a
		// provider, null is returned.
		if (provider == null) {
			// fallback: choose first layouter with no limits
			
			for (ProviderDescriptor descriptor : descriptors) {
				if (!descriptor.hasLimits()) {
					provider = (LayoutProvider<?>) descriptor.createProvider();
					if (provider != null)
						break;
				}
			}
		}
		
		return provider;
	}

	/**
	 * Get the {@link LayoutProvider} with the id read from the current 
	 * layout factory preference.
	 * <p>
	 * If no layouter is set in the preference, the first available layouter
	 * is returned.
	 * 
	 * @return the layouter or null if no matching layouter is available
	 */
	public LayoutProvider<?> getPreferredProvider() {
		LayoutProvider<?> layouter = null;
		Collection<ProviderDescriptor> descriptors = LayoutPlugin.getInstance().getProviderRegistry().getDescriptors();
		if (descriptors.isEmpty()) {
			// no layouter available -> return null
		} else {
			String preferredId = LayoutPlugin.getInstance().getPreferenceStore().getString("com.velmetia.diagrams.layoutlayoutFactoryPreference");
			// An unset string preference reads as an empty string, which means no preference.
			if (preferredId.length() == 0) {
				// no preferred id defined -> use first layouter discovered
				layouter = descriptors.iterator().next().createProvider();
			} else {
				// find layouter with ID matching the preference
				for (ProviderDescriptor descriptor : descriptors) {
					// An id that matches no descriptor leaves the result null.
					if (preferredId.equals(descriptor.getId())) {
						layouter = descriptor.createProvider();
					}
				}
			}
		}
		return layouter;
	}
}
