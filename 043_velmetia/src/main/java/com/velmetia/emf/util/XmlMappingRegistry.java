/*
 * Turns contributions to the xml_mapping extension point into Ecore2XML registries and
 * ExtendedMetaData, grouped per content type. Parsing runs at most once, lazily, when entries, the
 * combined registry or metadata are first requested; each contribution becomes a MappingDescriptor
 * in its content type's entry, and its XMLMap file is loaded only when first asked for. Lookups
 * fall back along the platform's content type base chain: BaseTypeRegistry delegates misses to the
 * base type, mergeRegistries copies base mappings under closer ones, and CachingRegistry searches
 * every entry. Mapping resource sets chain the same way, ending in one shared resource set.
 * Problems are gathered in a per-operation StatusLog and reported at the end.
 */
package com.velmetia.emf.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLPackage;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLRegistry;
import org.eclipse.emf.mapping.ecore2xml.impl.Ecore2XMLRegistryImpl;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLExtendedMetaData;
import org.osgi.framework.Bundle;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.MessageStatus;
import com.velmetia.logging.StatusLog;

/**
 * <p>
 * This registry parses the <code>com.velmetia.umllab.xml_mapping</code> extensionpoint to create ExtendedMetaData. Substitute
 * mappings can be specified for each content type and are shared among all sub content types.
 */
public class XmlMappingRegistry {
  /**
   * Its last dot-separated segment, xml_mapping, names the configuration element in
   * MISSING_REQUIRED_ATTRIBUTE messages.
   */
  private static final String EXTENSION_POINT_ID = "com.velmetia.umllab.xml_mapping"; //$NON-NLS-1$

  /**
   * Created on the first getInstance call; every later call returns the same object.
   */
  private static XmlMappingRegistry instance;

  public static XmlMappingRegistry getInstance() {
    if (instance == null) {
      instance = new XmlMappingRegistry();
    }
    return instance;
  }

  /**
   * Root of every mapping resource set chain, created through UmlLabUtil when none was set. Each
   * mapping resource set caches its parent on first use, so setResourceSet must come before that
   * to reach all of them.
   */
  private ResourceSet resourceSet;
  /**
   * Set at the very start of parse, so the getEntry calls parse makes through registerMapping do
   * not start a second parse.
   */
  private boolean initialized;
  /**
   * Keyed by content type id, with a null key for contributions naming no content type; insertion
   * order is the order CachingRegistry searches.
   */
  private Map<String, ContentTypeEntry> contentTypeEntries;
  /**
   * Built once by getCombinedRegistry, after parsing.
   */
  private Ecore2XMLRegistry registry;

  protected XmlMappingRegistry() {
  }

  public void setResourceSet(ResourceSet resourceSet) {
    this.resourceSet = resourceSet;
  }

  public ResourceSet getResourceSet() {
    if (this.resourceSet == null) {
      this.resourceSet = UmlLabUtil.getInstance().createResourceSet();
    }
    return this.resourceSet;
  }

  public Ecore2XMLRegistry getCombinedRegistry() {
    if (this.registry == null) {
      if (!this.initialized) {
        this.parse();
      }
      this.registry = new CachingRegistry();
    }
    return this.registry;
  }

  /**
   * Return a content type specific registry without extensions from closer subtypes.
   */
  public Ecore2XMLRegistry getContentTypeRegistry(String contentType) {
    // Unlike findRegistry, an uncontributed type gets a new empty entry, so the result is never
    // null; its registry then only holds fallbacks.
    return this.getOrCreateEntry(contentType).getRegistry(null);
  }

  /**
   * Find a registry to use for a given content type.
   */
  protected Ecore2XMLRegistry findRegistry(String contentType) {
    // Returns null for a content type without an entry and adds no entry.
    ContentTypeEntry contentTypeEntry = this.getEntry(contentType);
    return (contentTypeEntry == null) ? null : contentTypeEntry.getRegistry(null);
  }

  protected Collection<ContentTypeEntry> getContentTypeEntries() {
    if (!this.initialized) {
      this.parse();
    }
    return (this.contentTypeEntries != null) ? this.contentTypeEntries.values() : Collections.<ContentTypeEntry> emptyList();
  }

  public EPackage.Registry getPackageRegistry(String contentType) {
    // Package registry of the entry's mapping resource set, which is chained to the base type's;
    // the entry is created if needed.
    return this.getOrCreateEntry(contentType).getMappingPackageRegistry(null);
  }

  /**
   * Returns null when neither the type nor any platform base type has an entry, or when the match
   * is the no-content-type entry and the global registry is empty. With skipCheck false, the
   * metadata fills its map table on first getInfo from every namespace key and logs
   * MISSING_MAPPING for each key whose mapping cannot be loaded.
   */
  public ExtendedMetaData createExtendedMetaData(final String contentType, boolean skipCheck, boolean merge) {
    if (!this.initialized) {
      this.parse();
    }
    ContentTypeEntry entry = this.findContentTypeEntry(contentType);
    if (entry == null) {
      return null;
    }
    Ecore2XMLRegistry registry = entry.getRegistry(null);
    // Only the null-content-type entry is backed by Ecore2XMLRegistry.INSTANCE;
    // findContentTypeEntry reaches it when the base chain runs out.
    if ((registry == Ecore2XMLRegistry.INSTANCE) && registry.isEmpty()) {
      return null;
    }
    if (merge) {
      registry = mergeRegistries(registry);
    }
    EPackage.Registry packageRegistry = entry.getMappingPackageRegistry(null);
    if (skipCheck) {
      return new Ecore2XMLExtendedMetaData(packageRegistry, registry);
    }
    return new Ecore2XMLExtendedMetaData(packageRegistry, registry) {
      @Override
      protected XMLResource.XMLInfo getInfo(ENamedElement modelElement) {
        // Runs while the inherited map table is still empty; getXMLMap loads each descriptor's
        // mapping file here.
        if (this.xmlMaps.isEmpty()) {
          for (Iterator<String> xiterator = this.ecore2xmlRegistry.keySet().iterator(); xiterator.hasNext();) {
            String key = xiterator.next();
            XMLResource.XMLMap xmlMap = this.ecore2xmlRegistry.getXMLMap(key);
            if (xmlMap != null) {
              this.xmlMaps.put(key, xmlMap);
            } else {
              // Report missing mappings
              StatusLog.getCurrent().logMessageArgs(MappingMessage.MISSING_MAPPING, key, entry.contentType);
            }
          }
        }
        return super.getInfo(modelElement);
      }
    };
  }

  /**
   * Flattens a BaseTypeRegistry chain bottom-up. Example: B is the base of A, B maps ns1 to m1 and
   * ns2 to m2, A maps ns2 to m3; the result delegates to B's registry and holds ns1 to m1 and ns2
   * to m3, since A's entries are copied last. Other registries, and one whose base has no entry,
   * are returned unchanged.
   */
  private Ecore2XMLRegistry mergeRegistries(Ecore2XMLRegistry registry) {
    if (registry == Ecore2XMLRegistry.INSTANCE) {
      return registry;
    }
    if (registry instanceof BaseTypeRegistry) {
      BaseTypeRegistry baseTypeRegistry = (BaseTypeRegistry) registry;
      Ecore2XMLRegistry baseRegistry = this.findRegistry(baseTypeRegistry.baseContentType);
      // The identity check stops recursion if the base lookup yields this same registry.
      if ((baseRegistry != null) && (baseRegistry != baseTypeRegistry)) {
        Ecore2XMLRegistry baseMergedRegistry = mergeRegistries(baseRegistry);
        // An unchanged result is the base registry itself, so a copy is made and the putAll below
        // leaves the base registry untouched.
        if (baseMergedRegistry == baseRegistry) {
          // Create a new registry delegating to the base registry
          baseMergedRegistry = new Ecore2XMLRegistryImpl(baseRegistry);
          // Fill initially
          baseMergedRegistry.putAll(baseRegistry);
        }
        // Overwrite merged mappings from the base registry with the mappings from the closer content type
        baseMergedRegistry.putAll(baseTypeRegistry);
        return baseMergedRegistry;
      }
    }
    return registry;
  }

  /**
   * Exact entry first; otherwise walks the platform base types upwards and returns the first
   * non-empty entry. Empty entries met on the way overwrite one another, so when nothing non-empty
   * is found the farthest empty one is returned. Past the top type, getEntry(null) brings in the
   * no-content-type entry. Example: C based on B based on A, no entry for C, empty B, A with
   * mappings: A is returned.
   */
  private ContentTypeEntry findContentTypeEntry(String contentType) {
    ContentTypeEntry entry = this.getEntry(contentType);
    if (entry != null) {
      return entry;
    }
    IContentTypeManager manager = Platform.getContentTypeManager();
    if (manager == null) {
      return null;
    }
    IContentType type = manager.getContentType(contentType);
    while (true) {
      if (type == null) {
        return entry;
      }
      type = type.getBaseType();
      ContentTypeEntry baseEntry = this.getEntry((type == null) ? null : type.getId());
      if (baseEntry != null) {
        if (!baseEntry.isEmpty()) {
          return baseEntry;
        }
        // Prefer base when falling back two or more levels
        entry = baseEntry;
      }
    }
  }

  /**
   * Elements missing namespace or mapping are only logged and skipped; mappedModel children
   * without uri are logged, but their element is still registered. A content-type value is split
   * on commas and the element registered under each piece as written; without one it goes to the
   * null-key entry, whose registry is the global Ecore2XMLRegistry.INSTANCE.
   */
  protected void parse() {
    this.initialized = true;
    IExtensionRegistry pluginRegistry = Platform.getExtensionRegistry();
    if (pluginRegistry != null) {
      StatusLog log = StatusLog.createDefault();
      try {
        IExtensionPoint extensionPoint = pluginRegistry.getExtensionPoint(EXTENSION_POINT_ID);
        for (IExtension extension : extensionPoint.getExtensions()) {
          for (IConfigurationElement configElement : extension.getConfigurationElements()) {
            String contentType = configElement.getAttribute("content-type"); //$NON-NLS-1$

            String namespace = configElement.getAttribute("namespace"); //$NON-NLS-1$
            if (namespace == null) {
              log.logMessageArgs(MappingMessage.MISSING_REQUIRED_ATTRIBUTE, "namespace", EXTENSION_POINT_ID.substring(EXTENSION_POINT_ID.lastIndexOf('.') + 1),
                  configElement.getContributor().getName());
            } else {
              String mapping = configElement.getAttribute("mapping"); //$NON-NLS-1$
              if (mapping == null) {
                log.logMessageArgs(MappingMessage.MISSING_REQUIRED_ATTRIBUTE, "mapping",
                    EXTENSION_POINT_ID.substring(EXTENSION_POINT_ID.lastIndexOf('.') + 1), configElement.getContributor().getName());
              } else {
                IConfigurationElement[] modelElements = configElement.getChildren("mappedModel");
                for (int i = 0; i < modelElements.length; i++) {
                  IConfigurationElement modelElement = modelElements[i];
                  String uri = modelElement.getAttribute("uri");
                  if (uri == null) {
                    log.logMessageArgs(MappingMessage.MISSING_REQUIRED_ATTRIBUTE, "uri", EXTENSION_POINT_ID.substring(EXTENSION_POINT_ID.lastIndexOf('.') + 1) + "/mappedModel",
                        modelElement.getContributor().getName());
                  }
                }
                if (contentType == null) {
                  this.registerMapping(null, namespace, configElement, log);
                } else {
                  for (String ct : contentType.split(",")) { //$NON-NLS-1$
                    this.registerMapping(ct, namespace, configElement, log);
                  }
                }
              }
            }
          }
        }
      } finally {
        // In finally, so messages gathered before an exception are still reported.
        reportProblems(log, new MessageStatus(MappingMessage.PROBLEMS_PARSING_EXTENSION_POINT));
      }
    }
  }

  /**
   * The first descriptor for a namespace in an entry wins; later contributions only log
   * MULTIPLE_MAPPINGS. The identity check skips the warning when the same element reaches the same
   * entry twice, for example through the content-type value "a,a". The descriptor joins the
   * entry's descriptor list only when it is put.
   */
  protected void registerMapping(String contentType, String namespace, IConfigurationElement configElement, StatusLog log) {
    ContentTypeEntry entry = this.getOrCreateEntry(contentType);
    // Passing the parse log reports an unknown content type found while creating the registry
    // along with the other parse problems.
    Ecore2XMLRegistry registry = entry.getRegistry(log);

    Object oldValue = registry.get(namespace);
    if (oldValue != null) {
      if ((oldValue instanceof MappingDescriptor) && (((MappingDescriptor) oldValue).element == configElement)) {
        // Registered by another call
        return;
      }
      log.logMessageArgs(MappingMessage.MULTIPLE_MAPPINGS, namespace, contentType);
    } else {
      registry.put(namespace, new MappingDescriptor(configElement, entry));
    }
  }

  protected ContentTypeEntry getOrCreateEntry(String contentType) {
    ContentTypeEntry entry = this.getEntry(contentType);
    if (entry == null) {
      // The null content type is backed directly by the global registry; other entries build
      // theirs lazily in getRegistry.
      entry = new ContentTypeEntry(contentType, (contentType == null) ? Ecore2XMLRegistry.INSTANCE : null);
      this.contentTypeEntries.put(contentType, entry);
    }
    return entry;
  }

  /**
   * The map exists before parse runs, so nested getEntry calls during registration return without
   * parsing again.
   */
  protected ContentTypeEntry getEntry(String contentType) {
    if (this.contentTypeEntries == null) {
      this.contentTypeEntries = new LinkedHashMap<String, ContentTypeEntry>();
      if (!this.initialized) {
        // Parse only once
        this.parse();
      }
    }
    return this.contentTypeEntries.get(contentType);
  }

  /**
   * Nothing for an empty log, a single message as is, and two or more grouped under the given
   * parent status.
   */
  private static void reportProblems(StatusLog log, IStatus parent) {
    switch (log.size()) {
    case 0:
      // Add nothing at all
      break;
    case 1:
      // Just add the single message itself
      StatusLog.getInstance().addAll(log);
      break;
    default:
      // Group the messages
      StatusLog.getInstance().log(log.combine(parent));
      break;
    }
  }

  /**
   * State for one content type: registry, descriptors, mapping resource set and cached base type
   * id, each created lazily.
   */
  protected class ContentTypeEntry {
    private final String contentType;
    /**
     * Null until looked up; a zero-length id then records that there is no base, so the platform
     * is asked only once.
     */
    private String baseContentType;
    private ResourceSet resourceSet;
    private Ecore2XMLRegistry registry;
    private List<MappingDescriptor> descriptors;

    public ContentTypeEntry(String contentType) {
      this.contentType = contentType;
    }

    public ContentTypeEntry(String contentType, Ecore2XMLRegistry registry) {
      this.contentType = contentType;
      this.registry = registry;
    }

    /**
     * Before a registry exists, emptiness is judged by the descriptor list; afterwards by the
     * registry's own entries.
     */
    public boolean isEmpty() {
      return (this.registry == null) ? ((this.descriptors == null) || this.descriptors.isEmpty()) : this.registry.isEmpty();
    }

    public Ecore2XMLRegistry getRegistry(StatusLog log) {
      if (this.registry == null) {
        this.registry = this.createRegistry((log != null) ? log : StatusLog.getInstance());
      }
      return this.registry;
    }

    /**
     * Without a base type, misses go to the global registry; with one, BaseTypeRegistry sends them
     * to the base type's registry.
     */
    private Ecore2XMLRegistry createRegistry(StatusLog log) {
      String baseTypeId = this.getBaseTypeId(log);
      if (baseTypeId == null) {
        return new Ecore2XMLRegistryImpl(Ecore2XMLRegistry.INSTANCE);
      }
      return new BaseTypeRegistry(baseTypeId);
    }

    private String getBaseTypeId(StatusLog log) {
      if (this.baseContentType == null) {
        // An unknown id is logged only once, because baseContentType is set below either way.
        IContentType contentType = Platform.getContentTypeManager().getContentType(this.contentType);
        IContentType base;
        if (contentType == null) {
          log.logMessageArgs(MappingMessage.UNKNOWN_CONTENT_TYPE, this.contentType);
          base = null;
        } else {
          base = contentType.getBaseType();
        }
        this.baseContentType = (base == null) ? "" : base.getId(); //$NON-NLS-1$
      }
      return (this.baseContentType.length() == 0) ? null : this.baseContentType;
    }

    public ResourceSet getMappingResourceSet(StatusLog log) {
      if (this.resourceSet == null) {
        this.resourceSet = this.createMappingResourceSet((log != null) ? log : StatusLog.getInstance());
      }
      return this.resourceSet;
    }

    /**
     * The parent is resolved on first request and kept: the base type's mapping resource set when
     * there is a base, else the registry-wide resource set. For C based on B based on A the chain
     * is C, B, A, then the shared set.
     */
    private ResourceSet createMappingResourceSet(final StatusLog log) {
      return new DelegatingResourceSet(null) {
        @Override
        public ResourceSet getParentResourceSet() {
          if (this.parent == null) {
            this.parent = XmlMappingRegistry.this.getResourceSet();
            String id = ContentTypeEntry.this.getBaseTypeId(log);
            if (id != null) {
              ContentTypeEntry entry = XmlMappingRegistry.this.getOrCreateEntry(id);
              if (entry != null) {
                this.parent = entry.getMappingResourceSet(log);
              }
            }
          }
          return this.parent;
        }
      };
    }

    public EPackage.Registry getMappingPackageRegistry(StatusLog log) {
      return this.getMappingResourceSet(log).getPackageRegistry();
    }

    void addDescriptor(MappingDescriptor descriptor) {
      if (this.descriptors == null) {
        this.descriptors = new ArrayList<MappingDescriptor>(1);
      }
      this.descriptors.add(descriptor);
    }

    /**
     * A package found through a descriptor is registered in the package registry, so the next call
     * finds it directly.
     */
    public EPackage findPackage(String nsURI, StatusLog log) {
      EPackage.Registry packageRegistry = this.getMappingPackageRegistry(log);
      EPackage pkg = packageRegistry.getEPackage(nsURI);
      if (pkg != null) {
        return pkg;
      }

      for (MappingDescriptor descriptor : this.descriptors) {
        pkg = descriptor.findPackageByUri(nsURI, log);
        if (pkg != null) {
          registerPackage(nsURI, pkg, packageRegistry);
          return pkg;
        }
      }
      return null;
    }
  }

  /**
   * Registered for one namespace; keeps the contribution's configuration element and loads the
   * XMLMap only on first getXMLMap.
   */
  protected static class MappingDescriptor implements Ecore2XMLRegistry.Descriptor {
    protected final IConfigurationElement element;
    protected final ContentTypeEntry owner;
    /**
     * Null until loaded; holds emptyXmlMap when the element had no mapping attribute, so that case
     * is not loaded again.
     */
    private XMLResource.XMLMap xmlMap;

    public MappingDescriptor(IConfigurationElement element, ContentTypeEntry owner) {
      super();
      this.element = element;
      this.owner = owner;
      if (owner != null) {
        owner.addDescriptor(this);
      }
    }

    /**
     * When the mapping resource is not yet loaded, packages named by mappedModel children are
     * first registered under their uri in the resource set's package registry, so the mapping file
     * can resolve those namespaces; only then is it demand-loaded. Messages go to a local log
     * reported in finally with namespace and contributor.
     */
    private XMLResource.XMLMap loadXmlMap() {
      StatusLog log = StatusLog.createDefault();
      try {
        String uriS = this.element.getAttribute("mapping"); //$NON-NLS-1$
        if (uriS == null) {
          return emptyXmlMap;
        }
        ResourceSet resourceSet = this.owner.getMappingResourceSet(log);
        URI uri = URI.createURI(uriS);
        Resource resource = resourceSet.getResource(uri, false);
        if ((resource == null) || !resource.isLoaded()) {
          EPackage.Registry packageRegistry = resourceSet.getPackageRegistry();
          IConfigurationElement[] modelElements = this.element.getChildren("mappedModel");
          for (int i = 0; i < modelElements.length; i++) {
            IConfigurationElement modelElement = modelElements[i];
            String uri2 = modelElement.getAttribute("uri");
            if (uri2 != null) {
              EPackage ePackage = findPackage(modelElement, uri2, log);
              if (ePackage != null) {
                XmlMappingRegistry.registerPackage(uri2, ePackage, packageRegistry);
              }
            }
          }
          resource = resourceSet.getResource(uri, true);
        }
        // The first XMLMap among the resource's top-level contents is used.
        return (XMLResource.XMLMap) EcoreUtil.getObjectByType(resource.getContents(), Ecore2XMLPackage.eINSTANCE.getXMLMap());
      } finally {
        reportProblems(log,
            new MessageStatus(MappingMessage.PROBLEMS_PARSING_MAPPING, this.element.getAttribute("namespace"), this.element.getContributor().getName()));
      }
    }

    /**
     * A mappedUri is resolved through the owning entry; a package attribute names a class loaded
     * from the contributing bundle whose public static eINSTANCE field holds the package. When
     * both are given, mappedUri wins and the class only draws a warning. With neither, null is
     * returned without a message.
     */
    private EPackage findPackage(IConfigurationElement modelElement, String uri2, StatusLog log) {
      EPackage ePackage = null;
      String mappedUri = modelElement.getAttribute("mappedUri");
      if (mappedUri != null) {
        ePackage = this.owner.findPackage(mappedUri, log);
        if (ePackage == null) {
          log.logMessageArgs(MappingMessage.MAPPED_URI_NOT_FOUND, mappedUri, uri2);
          return null;
        }
      }
      String className = modelElement.getAttribute("package");
      if (className != null) {
        if (ePackage != null) {
          log.logMessageArgs(MappingMessage.PACKAGE_WITH_URI_AND_CLASS, mappedUri, className, uri2);
        } else {
          Bundle bundle = Platform.getBundle(modelElement.getContributor().getName());
          // Any failure here, including an unresolved bundle, missing class or missing field, is
          // caught, logged and yields null.
          try {
            Class<?> packageClass = bundle.loadClass(className);
            if (!EPackage.class.isAssignableFrom(packageClass)) {
              log.logMessageArgs(MappingMessage.INVALID_PACKAGE_CLASS, className, uri2);
              return null;
            }

            Field instanceField = packageClass.getField("eINSTANCE"); //$NON-NLS-1$
            if (!EPackage.class.isAssignableFrom(instanceField.getType())) {
              log.logMessageArgs(MappingMessage.INVALID_PACKAGE_INSTANCE, className, uri2);
              return null;
            }
            ePackage = (EPackage) instanceField.get(null);
          } catch (Exception ex) {
            log.logMessageWithArgsAndException(MappingMessage.ERROR_GETTING_PACKAGE, ex, className, uri2);
            return null;
          }
          if (ePackage == null) {
            log.logMessageArgs(MappingMessage.NO_INSTANCE_FOR_PACKAGE_CLASS, className, uri2);
            return null;
          }
        }
      }
      return ePackage;
    }

    @Override
    public XMLResource.XMLMap getXMLMap() {
      if (this.xmlMap == null) {
        this.xmlMap = this.loadXmlMap();
      }
      // The sentinel is turned into null, so callers see no mapping for an element without a
      // mapping attribute.
      return (this.xmlMap != emptyXmlMap) ? this.xmlMap : null;
    }

    /**
     * Only the first mappedModel child with an equal uri is considered.
     */
    protected EPackage findPackageByUri(String uri, StatusLog log) {
      IConfigurationElement[] modelElements = this.element.getChildren("mappedModel");
      for (int i = 0; i < modelElements.length; i++) {
        IConfigurationElement modelElement = modelElements[i];
        String uri2 = modelElement.getAttribute("uri");
        if ((uri2 != null) && uri2.equals(uri)) {
          return this.findPackage(modelElement, uri2, log);
        }
      }
      return null;
    }
  }

  /**
   * First registration wins; a different package under the same uri is logged with each one's
   * resource URI, or its nsURI without one. Registering the same package again does nothing.
   */
  protected static void registerPackage(String uri, EPackage ePackage, EPackage.Registry registry) {
    EPackage oldPackage = registry.getEPackage(uri);
    if (oldPackage != null) {
      if (oldPackage != ePackage) {
        // A different package is already registered; the first one is kept
        String oldPackagePath = ((oldPackage.eResource() != null) && (oldPackage.eResource().getURI() != null)) ? oldPackage.eResource().getURI().toString() : oldPackage
            .getNsURI();
        String ePackagePath = ((ePackage.eResource() != null) && (ePackage.eResource().getURI() != null)) ? ePackage.eResource().getURI().toString() : ePackage
            .getNsURI();
        StatusLog.getInstance().logMessageArgs(MappingMessage.MULTIPLE_PACKAGES, uri, oldPackagePath, ePackagePath);
      }
    } else {
      registry.put(uri, ePackage);
    }
  }

  /**
   * Holds a subtype's own mappings; a namespace it lacks is looked up in its base content type's
   * registry, which may itself be a BaseTypeRegistry, so lookups climb the chain. Only when the
   * base has no entry does super fall back to the global registry.
   */
  private class BaseTypeRegistry extends Ecore2XMLRegistryImpl {
    protected final String baseContentType;

    public BaseTypeRegistry(String baseContentType) {
      super(Ecore2XMLRegistry.INSTANCE);
      this.baseContentType = baseContentType;
    }

    @Override
    protected XMLResource.XMLMap delegatedGetXMLMap(String namespace) {
      // Fall back to the base content type even if there was an entry for the subtypes
      if (this.baseContentType != null) {
        // findRegistry adds no entry, so an uncontributed base leads straight to super.
        Ecore2XMLRegistry baseEntry = findRegistry(this.baseContentType);
        if (baseEntry != null) {
          return baseEntry.getXMLMap(namespace);
        }
      }
      return super.delegatedGetXMLMap(namespace);
    }
  }

  /**
   * For a namespace it tries, in order, the registry cached for it, an entry whose content type id
   * equals the namespace string, each non-empty entry in registration order, then the inherited
   * lookup; a registry that yields a map is cached per namespace.
   */
  private class CachingRegistry extends Ecore2XMLRegistryImpl {
    private final Map<String, Ecore2XMLRegistry> registryCache = new LinkedHashMap<String, Ecore2XMLRegistry>();

    @Override
    protected XMLResource.XMLMap delegatedGetXMLMap(String namespace) {
      Ecore2XMLRegistry entry = this.registryCache.get(namespace);
      if (entry != null) {
        XMLResource.XMLMap xmlMap = entry.getXMLMap(namespace);
        if (xmlMap != null) {
          return xmlMap;
        }
        // Cached registry no longer provides a mapping
        this.registryCache.remove(namespace);
      }

      Ecore2XMLRegistry registry = XmlMappingRegistry.this.findRegistry(namespace);
      if (registry != null) {
        XMLResource.XMLMap xmlMap = registry.getXMLMap(namespace);
        if (xmlMap != null) {
          this.registryCache.put(namespace, registry);
          return xmlMap;
        }
      }

      for (ContentTypeEntry t : XmlMappingRegistry.this.getContentTypeEntries()) {
        if (!t.isEmpty()) {
          registry = t.getRegistry(null);
          XMLResource.XMLMap xmlMap = registry.getXMLMap(namespace);
          if (xmlMap != null) {
            this.registryCache.put(namespace, registry);
            return xmlMap;
          }
        }
      }
      return super.delegatedGetXMLMap(namespace);
    }

  }

  /**
   * Distinct empty map used only as an identity marker in MappingDescriptor.xmlMap.
   */
  private static final XMLResource.XMLMap emptyXmlMap = Ecore2XMLPackage.eINSTANCE.getEcore2XMLFactory().createXMLMap();

  /**
   * Messages are format strings whose %s placeholders take the logged arguments in order; %2$s in
   * PACKAGE_WITH_URI_AND_CLASS repeats the second argument.
   */
  private enum MappingMessage implements LogMessage {
    MISSING_MAPPING("XML mapping for namespace %s in content type %s is missing", Severity.ERROR), //$NON-NLS-1$
    MULTIPLE_MAPPINGS("Multiple mappings defined for namespace %s in content type %s", Severity.WARNING), //$NON-NLS-1$
    MISSING_REQUIRED_ATTRIBUTE("Missing required attribute %s in element %s of bundle %s", Severity.WARNING), //$NON-NLS-1$
    MAPPED_URI_NOT_FOUND("No package found at %s for mapping to %s", Severity.ERROR), //$NON-NLS-1$
    PACKAGE_WITH_URI_AND_CLASS("Package mapped with URI %s and package class %s for mapping to %s. Package class %2$s will be ignored.", Severity.WARNING), //$NON-NLS-1$
    INVALID_PACKAGE_CLASS("Invalid package class %s for mapping to %s", Severity.ERROR), //$NON-NLS-1$
    INVALID_PACKAGE_INSTANCE("Invalid instance type found for package class %s mapped to %s", Severity.ERROR), //$NON-NLS-1$
    ERROR_GETTING_PACKAGE("Error getting package from class %s for mapping to %s", Severity.ERROR), //$NON-NLS-1$
    NO_INSTANCE_FOR_PACKAGE_CLASS("No instance value found for package class %s mapped to %s", Severity.ERROR), //$NON-NLS-1$
    MULTIPLE_PACKAGES("Multiple packages are known for namespace %s: found %s while registering %s. Only the first one will be used.", Severity.WARNING), //$NON-NLS-1$
    UNKNOWN_CONTENT_TYPE("Unknown content type %s", Severity.WARNING), //$NON-NLS-1$
    PROBLEMS_PARSING_MAPPING("Problems parsing mapping for namespace %s in extension %s/" + EXTENSION_POINT_ID, Severity.INFO), //$NON-NLS-1$
    PROBLEMS_PARSING_EXTENSION_POINT("Problems parsing extension point " + EXTENSION_POINT_ID, Severity.INFO); //$NON-NLS-1$

    private final String message;
    private final Severity severity;

    private MappingMessage(String message, Severity severity) {
      this.message = message;
      this.severity = severity;
    }

    @Override
    public String getMessage() {
      return this.message;
    }

    @Override
    public Severity getSeverity() {
      return this.severity;
    }

    @Override
    public String getPlugin() {
      return "com.velmetia.umllab";
    }
  }
}
