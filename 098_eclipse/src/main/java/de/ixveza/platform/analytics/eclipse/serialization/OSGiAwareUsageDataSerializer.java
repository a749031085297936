/*
 * Specializes UsageDataSerializer to use the bundle-annotating object streams, so serialized
 * classes can be resolved again inside OSGi. Reading needs a map from bundle to provider. That map
 * is built fresh from the extension registry each time an input stream is created. Every
 * configuration element of the classdefinition extension point is instantiated and checked to
 * implement ClassdefinitionProvider. It is then registered under each bundle id listed in its
 * child elements. Failures of single extensions are logged and skipped, so the map may be empty.
 */
package de.ixveza.platform.analytics.eclipse.serialization;

import de.ixveza.platform.analytics.impl.UsageDataSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class OSGiAwareUsageDataSerializer extends UsageDataSerializer {

	/**
	 * Name of the child elements under each extension; their id attribute names a bundle served by
	 * that provider.
	 */
	private static final String BUNDLE_CONFIGURATION_ELEMENTS = "bundle";
	private static final String CLASSDEFINITION_PROVIDER_ID = "de.ixveza.platform.analytics.eclipse.classdefinition";
	private static final String BUNDLE_ID_ATTR_KEY = "id";
	private static final Log log = LogFactory.getLog(OSGiAwareUsageDataSerializer.class);

	public OSGiAwareUsageDataSerializer(File localFilestore) {
		super(localFilestore);
	}

	@Override
	protected ObjectInputStream createObjectInputStream(InputStream stream) throws IOException {
		// Rebuilds the provider map, and so re-instantiates every extension, for each input
		// stream.
		return new OSGiAwareObjectInputStream(getClassdefinitionProviders(), stream);
	}

	@Override
	protected ObjectOutputStream createObjectOutputStream(OutputStream stream) throws IOException {
		return new OSGiAwareObjectOutputStream(stream);
	}

	public Map<String, ClassdefinitionProvider> getClassdefinitionProviders() {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IConfigurationElement[] config = registry.getConfigurationElementsFor(CLASSDEFINITION_PROVIDER_ID);
		// Insertion-ordered, with bundle ids as keys.
		Map<String, ClassdefinitionProvider> bundleNameToProvider = new LinkedHashMap<String, ClassdefinitionProvider>();
		
		// now instantiate the extensions
		if (config != null) {
			for (IConfigurationElement configurationElement : config) {
				try {
					// A CoreException from one element is logged, so the remaining elements are
					// still processed.
					registerClassdefinitionProvider(bundleNameToProvider, configurationElement);
				} catch (CoreException e) {
					log.error("Could not instantiate ClassdefinitionProvider.", e);
				}
			}
		}

		return bundleNameToProvider;
	}

	private void registerClassdefinitionProvider(Map<String, ClassdefinitionProvider> bundleNameToProvider,
			IConfigurationElement configurationElement) throws CoreException {
		// Instantiates the class named by the element's class attribute.
		Object provider = configurationElement.createExecutableExtension("class");
		// test implemented interface
		if (provider instanceof ClassdefinitionProvider) {
			registerProviderForBundles(bundleNameToProvider, configurationElement, provider);
		} else {
			log.error(MessageFormat.format(
					"Will not use extension of ''{0}'' since it provided a class that is no implementation of {1}",
					CLASSDEFINITION_PROVIDER_ID, ClassdefinitionProvider.class.getCanonicalName()));
		}
	}

	private void registerProviderForBundles(Map<String, ClassdefinitionProvider> bundleNameToProvider,
			IConfigurationElement configurationElement, Object provider) {
		ClassdefinitionProvider classdefProvider = (ClassdefinitionProvider) provider;
		// let's check what bundles we need to register for
		for (IConfigurationElement bundleElement : configurationElement.getChildren(BUNDLE_CONFIGURATION_ELEMENTS)) {
			// If two providers list the same bundle id, the one registered later replaces the
			// earlier one.
			bundleNameToProvider.put(bundleElement.getAttribute(BUNDLE_ID_ATTR_KEY), classdefProvider);
		}
	}

}
