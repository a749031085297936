package com.velmetia.diagrams.layout;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

import com.velmetia.diagrams.connection.ConnectionPolicy;

/**
 * The LayoutRegistry allows for getting details about existing layout providers.
 */
public class LayoutRegistry {

	public static final String DEFAULT_LAYOUTER_ID = "com.velmetia.diagrams.layout.defaultLayouter";

	public static final String LAYOUT_PROVIDER_EXTENSION_ID = "com.velmetia.diagrams.layout"
			+ "." + "layoutProvider";

	private Collection<LayoutProviderDescriptor> descriptors;

	/**
	 * Find descriptors for all layout providers.
	 * 
	 * @return a collection of all providers
	 */
	public Collection<LayoutProviderDescriptor> getDescriptors() {
		// The list is built once on first call and cached, so extensions added later are not seen
		// by this instance.
		if (descriptors == null) {
			descriptors = new ArrayList<>();

			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extensionPoint = registry.getExtensionPoint(LAYOUT_PROVIDER_EXTENSION_ID);

			for (IExtension extension : extensionPoint.getExtensions()) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					LayoutProviderDescriptor newDescriptor =
							new LayoutProviderDescriptor(element);
					descriptors.add(newDescriptor);
				}
			}
		}
		return descriptors;
	}

	/**
	 * Find the most suiting layout provider for the passed model. The first provider whose limits
	 * cover the node and edge count of the model is instantiated; otherwise the first provider
	 * without limits.
	 * 
	 * @param adapter
	 *            the model to base the choice on.
	 * @return the layout provider just matched, or null.
	 */
	public LayoutProvider<?> findProvider(ConnectionPolicy adapter) {
		LayoutProvider<?> provider = null;

		// Get all layout provider factories
		Collection<LayoutProviderDescriptor> factories =
				LayoutPlugin.getInstance().getLayoutRegistry().getDescriptors();
		int nodeCount = adapter.getChildren().size();
		int edgeCount = adapter.getConnections().size();

		// preference: layout providers with limits that fit the model
		for (LayoutProviderDescriptor factory : factories) {
			// The first fitting descriptor in extension order wins, not the tightest one. For
			// example, a model with 50 nodes and 80 edges fits limits of 100/100 but not 100/60.
			if (factory.hasLimits() &&
					factory.getEdgeLimit() >= edgeCount &&
					factory.getNodeLimit() >= nodeCount) {
				// create first product
				provider = factory.createProvider();
				// A failed instantiation returns null, and the search moves on to the next
				// descriptor.
				if (provider != null) {
					break;
				}
			}
		}

		// next preference: layout providers without limits
		if (provider == null) {
			for (LayoutProviderDescriptor factory : factories) {
				if (!factory.hasLimits()) {
					// create first product
					provider = factory.createProvider();
					if (provider != null) {
						break;
					}
				}
			}
		}

		return provider;
	}

	/**
	 * Get a provider according to preferences
	 * 
	 * @return the preferred layout provider
	 */
	public LayoutProvider<?> getPreferredProvider() {
		Collection<LayoutProviderDescriptor> factories =
				LayoutPlugin.getInstance().getLayoutRegistry().getDescriptors();

		if (factories.isEmpty()) {
			return null;
		}

		// Get ID of preferred layoutProvider
		String preferredFactory = LayoutPlugin.getInstance().getPreferenceStore().getString(
				"com.velmetia.diagrams.layoutlayoutFactoryPreference");

		// In case preference is an empty string, choose the first provider as default.
		if (preferredFactory.length() == 0) {
			// The first descriptor is instantiated; if that fails, null is returned without trying
			// the others.
			return factories.iterator().next().createProvider();
		}

		// otherwise, search and return found the provider
		LayoutProvider<?> provider = null;
		for (LayoutProviderDescriptor factory : factories) {
			// There is no break, so when several descriptors share the id the last one is
			// instantiated. An unknown id returns null.
			if (preferredFactory.equals(factory.getId())) {
				provider = factory.createProvider();
			}
		}
		return provider;
	}
}
