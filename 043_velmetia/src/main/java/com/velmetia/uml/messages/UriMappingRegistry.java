/*
 * Loads URI mappings from the EMF uri_mapping extension point into the global URIConverter.URI_MAP
 * and keeps them current as extensions are added or removed. getInstance builds one shared
 * instance and, when the platform is running, reads the registry; readRegistry passes each
 * configuration element to processElement, which validates it with readElement and then recurses
 * into its children. getUriMap separately and lazily builds its own map, filled from the platform
 * URI map and rebuilt by refreshUriMappings on plugin model changes. mappingElements records which
 * element last mapped each source URI, so duplicate registrations can be logged.
 */
package com.velmetia.uml.messages;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.emf.util.PluginRegistryListeners;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.plugin.RegistryReader;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.URIMappingRegistryImpl;
import org.eclipse.pde.core.IModelChangedEvent;
import org.eclipse.pde.core.IModelChangedListener;
import org.osgi.framework.Bundle;

public class UriMappingRegistry extends RegistryReader
{
	private static final String     ECORE_PLUGIN_ID            = "org.eclipse.emf.ecore";
	private static final String     URI_MAPPING_POINT          = "uri_mapping";
	private static final String     URI_MAPPING_POINT_ID       = ECORE_PLUGIN_ID + "." + URI_MAPPING_POINT;
	private static final String     MAPPING_ELEMENT            = "mapping";
	private static final String     SOURCE_ATTR                = "source";
	private static final String     TARGET_ATTR                = "target";
	private static UriMappingRegistry  instance = null;
	
	/**
	 * Synchronized so concurrent first callers share one instance, and initialize finishes before
	 * any caller gets it.
	 */
	public static synchronized UriMappingRegistry getInstance() 
	{
		if (instance == null) 
		{
			instance = new UriMappingRegistry();
			instance.initialize();
		}
		return instance;
	}
	
	/**
	 * Maps each source URI to the element that last registered it; read to detect a second
	 * contributor and cleared per source on removal.
	 */
	private final Map<URI, IConfigurationElement>  mappingElements = new LinkedHashMap<URI, IConfigurationElement>();

	/**
	 * Built lazily by getUriMap and separate from URIConverter.URI_MAP; only refreshUriMappings
	 * fills it.
	 */
	private ExtensibleURIConverterImpl.URIMap uriMap;
	private IModelChangedListener                   modelChangeListener;

	/**
	 * Create a new UriMappingRegistry
	 */
	UriMappingRegistry() 
	{
		// No extension registry is passed; the overridden readRegistry looks extensions up through
		// PluginRegistryListeners.
		super(null, ECORE_PLUGIN_ID, URI_MAPPING_POINT);
	}

	/**
	 * Initialize the UriMappingRegistry
	 */
	protected void initialize() 
	{
		// read registry if eclipse is running
		if (Platform.isRunning()) readRegistry();
        
	}

	/**
	 * Get the URI Map of this registry, creating and filling it on first access
	 * @return the URI map
	 */
	public ExtensibleURIConverterImpl.URIMap getUriMap()
	{
		if (uriMap == null)
		{
			// Lookups that find no entry in this map fall back to the global
			// URIMappingRegistryImpl.INSTANCE through delegatedGetURI.
			URIMappingRegistryImpl delegatingRegistry = new URIMappingRegistryImpl()
			{
				private static final long serialVersionUID = 1L;

				protected URI delegatedGetURI(URI uri)
				{
					return URIMappingRegistryImpl.INSTANCE.getURI(uri);
				}
			};

            if (Platform.isRunning())
            {
                // The listener is created and registered only in the branch that first builds the
                // map. Change types 1 and 2 trigger a refresh only when the event has no change
                // provider, types 3 and 99 always do, and any other type is ignored.
                modelChangeListener = new IModelChangedListener()
                {
                    public void modelChanged(IModelChangedEvent event)
                    {
                        switch (event.getChangeType())
                        {
                            case 1 :
                            case 2 :
                            {
                                if (event.getChangeProvider() == null)
                                {
                                    refreshUriMappings();
                                }
                                break;
                            }
                            case 3 :
                            case 99 :
                            {
                                refreshUriMappings();
                                break;
                            }
                            default :
                                break;
                        }
                    }
                };

                PluginRegistryListeners.addModelChangedListener(modelChangeListener);
            }
            
			// uriMap must be set before refreshUriMappings runs, because refresh calls getUriMap,
			// which would otherwise find it null and recurse without end.
			uriMap = (ExtensibleURIConverterImpl.URIMap) delegatingRegistry.map();
			
			refreshUriMappings();
		}
		return uriMap;
	}	
	
	/**
	 * Refresh all of the URI mappings in the map
	 */
	void refreshUriMappings()
	{
		// Clearing before putAll drops entries no longer in the computed platform map, and also
		// any entry other code put into uriMap.
		ExtensibleURIConverterImpl.URIMap uriMap = getUriMap();
		Map<URI, URI> loaded = EcorePlugin.computePlatformURIMap();
		uriMap.clear();
		uriMap.putAll(loaded);
	}
	
	/**
	 * Read the 'uri_mapping' extension point and install its mappings in <code>URIConverter.URI_MAP</code>,
	 * then keep them up to date on registry changes.
	 */
	public void readRegistry()
	{
		IExtension[] ext = PluginRegistryListeners.getExtensions(URI_MAPPING_POINT_ID);
		List<String> names = new ArrayList<String>();

		for (IExtension element : ext)
		{
			names.add(element.getContributor().getName());
			IExtension extension = element;
			IConfigurationElement[] elements = extension.getConfigurationElements();

			for (int j = 0; j < elements.length; j++)
				processElement(elements[j], true);
		}

		// Each call adds another listener. Deltas for other extension points are skipped; an ADDED
		// delta registers the extension's elements and any other kind unregisters them.
		PluginRegistryListeners.addRegistryChangeListener(
			new IRegistryChangeListener()
			{
				public void registryChanged(IRegistryChangeEvent event)
				{
					IExtensionDelta[] deltas = event.getExtensionDeltas();

					for (IExtensionDelta delta : deltas)
					{
						if (URI_MAPPING_POINT_ID.equals(delta.getExtensionPoint().getUniqueIdentifier()))
						{
							boolean add = delta.getKind() == IExtensionDelta.ADDED;
							IConfigurationElement[] elements = delta.getExtension().getConfigurationElements();

							for (IConfigurationElement element : elements)
								processElement(element, add);
						}
					}
				}
			},
			ECORE_PLUGIN_ID);
	}

	/**
	 * Recursively process the <code>element</code>
	 * @param element
	 * @param register Indicates whether to add or remove this mapping
	 */
	private void processElement(IConfigurationElement element, boolean register)
	{
		// Children are visited only under a valid mapping element; an invalid element is logged
		// and its whole subtree skipped.
		if (readElement(element, register))
		{
			IConfigurationElement[] children = element.getChildren();

			for (int i = 0; i < children.length; i++)
				processElement(children[i], register);
		}
		else logError(element, "Error processing extension: " + element);
	}

	/**
	 * Populate the {@link URIConverter#URI_MAP} with the mapping defined in the <code>element</code>
	 * @param element
	 * @param register Indicates whether to add or remove this mapping
	 * @return <code>true</code> if the element is a valid mapping element
	 */
	protected boolean readElement(IConfigurationElement element, boolean register)
	{
		// Checks run in order name, source, target, and the first failure returns false; a missing
		// attribute is logged here and the caller then logs the element as well.
		if (!element.getName().equals(MAPPING_ELEMENT)) return false;

		String source = element.getAttribute(SOURCE_ATTR);
		String target = element.getAttribute(TARGET_ATTR);

		if (source == null)
		{
			logMissingAttribute(element, SOURCE_ATTR);
			return false;
		}

		if (target == null)
		{
			logMissingAttribute(element, TARGET_ATTR);
			return false;
		}

		if (register)
		{
			// Create URIs for source and target, add them to URI_MAP
			URI sourceURI = URI.createURI(source);
			URI targetURI = URI.createURI(target);

			// Only a target with no scheme and a non-absolute path is resolved against the
			// contributing bundle's root entry. With a root of a:/b/, model/x.uml becomes
			// a:/b/model/x.uml, while /model/x.uml stays unchanged.
			if (targetURI.isRelative() && targetURI.hasRelativePath())
			{
				String contributorName = element.getDeclaringExtension().getContributor().getName();
				Bundle bundle = Platform.getBundle(contributorName);
				URL bundleURL = bundle == null ? null : bundle.getEntry("/");
				URI       bundleURI = bundleURL == null ? null : URI.createURI(bundleURL.toString());
				targetURI = bundleURI == null ? targetURI : targetURI.resolve(bundleURI);

				// If the bundle or its root is missing, the relative target is still put in
				// URI_MAP and only a warning is logged. At DEBUG level it also says which lookup
				// failed.
				if (bundleURI == null)
				{
                    StatusLog log = StatusLog.getCurrent();
					String msg = StatusLog.format("Error creating URI mapping for %s defined by %s: relative target URI %s could not be resolved to absolute path.", sourceURI, contributorName, targetURI);
					Status status = new Status(IStatus.WARNING, "com.velmetia.umllab", msg);
                    
					if (log.isLoggable(Severity.DEBUG))
                    {
                        StatusLog debugLog = StatusLog.createWithSeverityOf(log);
                        if (bundle == null) debugLog.logFormatted(Severity.DEBUG, "Bundle for contributor %s not found", contributorName);
                        else if (bundleURL == null) debugLog.logFormatted(Severity.DEBUG, "Bundle root not found for bundle %s", bundle.getSymbolicName());
                        log.log(debugLog.combine(status));
                    }
                    else
                    {
                        log.log(status);
                    }
				}
			}

			// URI_MAP is global, so a later registration for the same source replaces the earlier
			// target; the check below only logs both contributor names.
			URIConverter.URI_MAP.put(sourceURI, targetURI);

			IConfigurationElement previous = mappingElements.get(sourceURI);
	
			if (previous != null)
			{
				IContributor contributor1 = previous.getContributor();
				IContributor contributor2 = element.getContributor();
	
				String pluginName1 = contributor1.getName();
				String pluginName2 = contributor2.getName();
	
				EcorePlugin.INSTANCE.log("Both '" + pluginName1 + "' and '" + pluginName2 + "' register a URI mapping for '" + sourceURI + "'");
			}

			mappingElements.put(sourceURI, element);
		}
		else
		{
			// Removal is keyed by source alone, so removing either of two contributors for one
			// source drops the mapping even while the other stays installed.
			URI sourceURI = URI.createURI(source);
			mappingElements.remove(sourceURI);
			URIConverter.URI_MAP.remove(sourceURI);
		}
		
		return true;
	}
}
