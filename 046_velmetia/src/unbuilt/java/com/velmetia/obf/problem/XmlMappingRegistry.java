/*
 * Collects XML mapping declarations contributed through an extension point and serves them as
 * Ecore2XML registries, package registries and extended metadata per content type. Extensions are
 * read once, on first need, and each declaration becomes a descriptor held in a bucket for its
 * content type, or in a bucket for declarations naming none. Each bucket builds its registry and
 * resource set on first use and chains both to the bucket of its content type's base type, so
 * lookups fall back up the content-type hierarchy. A descriptor loads its mapping file only when
 * its map is first requested, after registering the packages the mapping refers to. Problems go to
 * a per-operation logger and are then passed on to the global logger.
 */
package com.velmetia.obf.problem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import com.velmetia.obf.logging.DiagnosticStatus;
import com.velmetia.obf.logging.Logger2;

/**
 * Registry for model-to-XML mappings
 */
public class XmlMappingRegistry {


    /**
     * Messages are format strings whose %s arguments are supplied in order at each addProblem
     * call; %2$s in PACKAGE_WITH_URI_AND_CLASS repeats the second argument.
     */
    private enum MappingProblem implements LogMessage {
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
        /**
         * The outer EXTENSION_POINT_ID is a compile-time constant, so it is folded into these
         * message strings.
         */
        PROBLEMS_PARSING_MAPPING("Problems parsing mapping for namespace %s in extension %s/" + XmlMappingRegistry.EXTENSION_POINT_ID, Severity.INFO), //$NON-NLS-1$
        PROBLEMS_PARSING_EXTENSION_POINT("Problems parsing extension point " + XmlMappingRegistry.EXTENSION_POINT_ID, Severity.INFO); //$NON-NLS-1$

        private final String message;
        private final Severity severity;

        private MappingProblem(String message, Severity severity) {
            this.message = message;
            this.severity = severity;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Severity getSeverity() {
            return severity;
        }

        @Override
        public String getPlugin() {
            return "com.velmetia.umllab"; //$NON-NLS-1$
        }

    }

    private static final String EXTENSION_POINT_ID = "com.velmetia.umllab.xml_mapping"; //$NON-NLS-1$

    private static XmlMappingRegistry instance;

    /**
     * Created on the first call and reused afterwards; nothing is loaded until a registry method
     * needs the extensions.
     */
    public static XmlMappingRegistry getInstance() {
        if (instance == null) {
            instance = new XmlMappingRegistry();
        }
        return instance;
    }

    /**
     * Set before any bucket work, so lookups triggered while loading do not start another load.
     */
    private boolean extensionsLoaded;
    /**
     * Keyed by content type id, with a null key for mappings that name no content type; insertion
     * order decides which bucket DelegatingXmlRegistry tries first. The map is created on the
     * first getBucket call.
     */
    private Map<String,ContentTypeBucket> contentTypeBuckets;
    private Ecore2XMLRegistry registry;

    private ResourceSet resourceSet;

    protected XmlMappingRegistry() {
        super();
    }


    public void setResourceSet(ResourceSet resourceSet) {
        this.resourceSet = resourceSet;
    }

    /**
     * Created here unless setResourceSet was called first. Bucket resource sets take this value
     * the first time they resolve and keep it, so a later setResourceSet does not reach them.
     */
    public ResourceSet getResourceSet() {
        if (resourceSet == null) {
            resourceSet = ModelUtils.getResourceSetFactory().createResourceSet();
        }
        return resourceSet;
    }

    /**
     * Loads the extensions before the delegating registry is built; the returned registry searches
     * every bucket per namespace.
     */
    public Ecore2XMLRegistry getRegistry() {
        if (registry == null) {
            if (!extensionsLoaded) {
                loadExtensions();
            }
            registry = new DelegatingXmlRegistry();
        }
        return registry;
    }

    /**
     * Creates the bucket if the content type has none yet; lookupContentTypeRegistry returns null
     * in that case instead.
     */
    public Ecore2XMLRegistry getContentTypeRegistry(String contentType) {
        return getOrCreateBucket(contentType).getRegistry(null);
    }

    protected Ecore2XMLRegistry lookupContentTypeRegistry(String contentType) {
        ContentTypeBucket contentTypeBucket = getBucket(contentType);
        return contentTypeBucket == null ? null : contentTypeBucket.getRegistry(null);
    }

    protected Collection<ContentTypeBucket> getContentTypeBuckets() {
        if (!extensionsLoaded) {
            loadExtensions();
        }
        // The returned collection is the live view of the bucket map's values.
        return contentTypeBuckets != null ? contentTypeBuckets.values() : Collections.<ContentTypeBucket>emptyList();
    }

    /**
     * Creates the bucket when missing, then returns the package registry of its resource set,
     * which resolves through the base content type's bucket when there is one.
     */
    public EPackage.Registry getPackageRegistry2(String contentType) {
        return getOrCreateBucket(contentType).getPackageRegistry3(null);
    }


    /**
     * Returns null when no bucket is found for the content type or any of its base types, or when
     * the found bucket uses the global registry and that is empty. With merge set, the registries
     * of the base content types are flattened into one. With simple cleared, the maps of all
     * mapped namespaces are loaded on the first getInfo call, and each namespace whose map comes
     * back null is logged as missing.
     */
    public ExtendedMetaData createExtendedMetaData(String contentType, boolean simple, boolean merge) {
        if (!extensionsLoaded) {
            loadExtensions();
        }
        ContentTypeBucket bucket = findBucketForContentType(contentType);
        if (bucket == null) {
            return null;
        }
        Ecore2XMLRegistry xmlMappings = bucket.getRegistry(null);
        // The bucket for mappings with no content type is built around the global registry, so
        // this case means nothing was registered there.
        if (xmlMappings == Ecore2XMLRegistry.INSTANCE && xmlMappings.isEmpty()) {
            return null;
        }
        if (merge) {
            xmlMappings = mergeDelegates(xmlMappings);
        }
        EPackage.Registry packageRegistry = bucket.getPackageRegistry3(null);
        ExtendedMetaData emd;
        if (simple) {
            emd = new Ecore2XMLExtendedMetaData(packageRegistry, xmlMappings);
        }
        else {
            final Ecore2XMLRegistry xmlRegistry = xmlMappings;
            emd = new Ecore2XMLExtendedMetaData(packageRegistry, xmlMappings) {
                @Override
                protected XMLResource.XMLInfo getInfo(ENamedElement element) {
                    // fill in all XML maps at once, reporting namespaces without a mapping
                    if (xmlMaps.isEmpty()) {
                        // keySet covers only namespaces registered directly in this registry, not
                        // those reached through its delegate.
                        for (String nsUri : xmlRegistry.keySet()) {
                            XMLResource.XMLMap xmlMap = xmlRegistry.getXMLMap(nsUri);
                            if (xmlMap != null) {
                                xmlMaps.put(nsUri, xmlMap);
                            }
                            else {
                                Logger2.getLogger().addProblem(MappingProblem.MISSING_MAPPING, nsUri, bucket.contentType);
                            }
                        }
                    }
                    return super.getInfo(element);
                }

            };
        }

        return emd;
    }

    /**
     * Flattens a content-type registry chain into one registry in which derived entries replace
     * base entries for the same namespace. Example with C based on B based on A: merging C
     * recurses to B, which recurses to A; A's registry is not a content-type registry and comes
     * back unchanged, so B copies it into a new registry delegating to A and adds its own entries,
     * and C then adds its entries on top of that copy.
     */
    private Ecore2XMLRegistry mergeDelegates(Ecore2XMLRegistry xmlRegistry) {
        if (xmlRegistry == Ecore2XMLRegistry.INSTANCE) {
            return xmlRegistry;
        }

        if (xmlRegistry instanceof ContentTypeXmlRegistry) {
            ContentTypeXmlRegistry contentTypeRegistry = (ContentTypeXmlRegistry)xmlRegistry;
            Ecore2XMLRegistry delegate = lookupContentTypeRegistry(contentTypeRegistry.contentTypeId);
            // The identity test stops recursion when the base lookup returns this same registry.
            if (delegate != null && delegate != contentTypeRegistry) {
                Ecore2XMLRegistry merged = mergeDelegates(delegate);
                if (merged == delegate) {
                    // A copy is made so that the entries added below do not change the base
                    // content type's own registry.
                    merged = new Ecore2XMLRegistryImpl(delegate);
                    merged.putAll(delegate);
                }
                merged.putAll(contentTypeRegistry);
                return merged;
            }
        }

        return xmlRegistry;
    }

    /**
     * Falls back along base content types when the type itself has no bucket. The first non-empty
     * ancestor bucket wins; empty ones are remembered, a later one replacing an earlier one. When
     * the walk passes the root type, getBucket(null) is consulted, so the bucket for mappings
     * without a content type is the last candidate. A direct bucket is returned even when empty,
     * and a content type unknown to the manager yields null.
     */
    private ContentTypeBucket findBucketForContentType(String contentType) {
        ContentTypeBucket bucket = getBucket(contentType);
        if (bucket == null) {
            IContentTypeManager manager = Platform.getContentTypeManager();
            if (manager == null) {
                return null;
            }
            IContentType current = manager.getContentType(contentType);
            while (current != null) {
                current = current.getBaseType();
                ContentTypeBucket candidate = getBucket(current == null ? null : current.getId());
                if (candidate != null) {
                    if (!candidate.isEmpty()) {
                        return candidate;
                    }
                    bucket = candidate;
                }
            }
        }
        return bucket;
    }

    /**
     * Each configuration element needs namespace and mapping attributes, otherwise it is logged
     * and skipped; a mappedModel child without uri is logged, but its element is still registered.
     * Problems collected here are reported together when the loop ends, also when it ends by an
     * exception.
     */
    protected void loadExtensions() {
        // Set first because registerMapping reaches getBucket, which would otherwise start this
        // load again.
        extensionsLoaded = true;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry != null) {
            Logger2 logger = Logger2.createLogger();
            try {
                IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENSION_POINT_ID);
                for (IExtension extension : extensionPoint.getExtensions()) {
                    for (IConfigurationElement element : extension.getConfigurationElements()) {
                        String contentType = element.getAttribute("content-type"); //$NON-NLS-1$
                        String namespace = element.getAttribute("namespace"); //$NON-NLS-1$
                        if (namespace == null) {
                            logger.addProblem(MappingProblem.MISSING_REQUIRED_ATTRIBUTE, "namespace", "xml_mapping", element.getContributor().getName()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                            continue;
                        }
                        if (element.getAttribute("mapping") == null) { //$NON-NLS-1$
                            logger.addProblem(MappingProblem.MISSING_REQUIRED_ATTRIBUTE, "mapping", "xml_mapping", element.getContributor().getName()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                            continue;
                        }
                        IConfigurationElement[] mappedModels = element.getChildren("mappedModel"); //$NON-NLS-1$
                        for (int i = 0; i < mappedModels.length; i++) {
                            IConfigurationElement mappedModel = mappedModels[i];
                            if (mappedModel.getAttribute("uri") == null) { //$NON-NLS-1$
                                logger.addProblem(MappingProblem.MISSING_REQUIRED_ATTRIBUTE, "uri", "xml_mapping/mappedModel", mappedModel.getContributor().getName()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                            }
                        }

                        if (contentType == null) {
                            registerMapping(null, namespace, element, logger);
                        }
                        else {
                            // A comma-separated list registers the same element under each listed
                            // content type.
                            String[] contentTypes = contentType.split(","); //$NON-NLS-1$
                            for (String type : contentTypes) {
                                registerMapping(type, namespace, element, logger);
                            }
                        }
                    }
                }
            }
            finally {
                reportProblems(logger, new DiagnosticStatus(MappingProblem.PROBLEMS_PARSING_EXTENSION_POINT));
            }
        }
    }

    /**
     * The first mapping registered for a namespace within a bucket is kept; a different element
     * for the same namespace only produces a warning. The same element arriving again, as when a
     * content type appears twice in its list, is ignored. The new descriptor adds itself to the
     * bucket's descriptor list in its constructor.
     */
    protected void registerMapping(String contentType, String namespace, IConfigurationElement element, Logger2 logger) {
        ContentTypeBucket bucket = getOrCreateBucket(contentType);
        // For the null content type this is the global registry, so mappings without a content
        // type land there.
        Ecore2XMLRegistry xmlRegistry = bucket.getRegistry(logger);
        Object existing = xmlRegistry.get(namespace);
        if (existing != null) {
            if (existing instanceof MappingDescriptor && ((MappingDescriptor)existing).configurationElement == element) {
                // already done, ignore
            }
            else {
                logger.addProblem(MappingProblem.MULTIPLE_MAPPINGS, namespace, contentType);
            }
        }
        else {
            xmlRegistry.put(namespace, new MappingDescriptor(element, bucket));
        }
    }

    protected ContentTypeBucket getOrCreateBucket(String contentType) {
        ContentTypeBucket bucket = getBucket(contentType);
        if (bucket == null) {
            // Only the bucket for a null content type is bound to the global registry at creation;
            // others build their registry on the first getRegistry call.
            bucket = new ContentTypeBucket(contentType, contentType == null ? Ecore2XMLRegistry.INSTANCE : null);
            contentTypeBuckets.put(contentType, bucket);
        }
        return bucket;
    }

    /**
     * Returns null for a content type with no bucket. The first call creates the map and, if
     * needed, loads the extensions, which fill it through getOrCreateBucket.
     */
    protected ContentTypeBucket getBucket(String contentType) {
        if (contentTypeBuckets == null) {
            contentTypeBuckets = new LinkedHashMap<String,ContentTypeBucket>();
            // in case extensions have not been loaded yet
            if (!extensionsLoaded) {
                loadExtensions();
            }
        }
        ContentTypeBucket bucket = contentTypeBuckets.get(contentType);
        return bucket;
    }

    /**
     * Holds the mapping descriptors for one content type together with the registry and resource
     * set built for it. Both are created on first use and linked to the base content type's
     * bucket, whose id is looked up once and cached.
     */
    protected class ContentTypeBucket {

        private final String contentType;
        private String contentTypeId;
        private ResourceSet resourceSet;
        private Ecore2XMLRegistry registry;
        private List<MappingDescriptor> descriptors;

        public ContentTypeBucket(String contentType) {
            super();
            this.contentType = contentType;
        }

        public ContentTypeBucket(String contentType, Ecore2XMLRegistry registry) {
            super();
            this.contentType = contentType;
            this.registry = registry;
        }

        public boolean isEmpty() {
            // Before the registry exists, emptiness is judged by the descriptor list, so this
            // check does not force registry creation.
            return registry == null ? descriptors == null || descriptors.isEmpty() : registry.isEmpty();
        }

        public Ecore2XMLRegistry getRegistry(Logger2 logger) {
            if (registry == null) {
                registry = createRegistry(logger != null ? logger : Logger2.getGlobalLogger());
            }
            return registry;
        }

        /**
         * A content type with a base type gets a registry that defers to the base bucket's
         * registry; one without a base, or unknown to the manager, gets a registry deferring
         * straight to the global one.
         */
        private Ecore2XMLRegistry createRegistry(Logger2 logger) {
            String id = getContentTypeId(logger);

            if (id == null) {
                return new Ecore2XMLRegistryImpl(Ecore2XMLRegistry.INSTANCE);
            }
            else {
                return new ContentTypeXmlRegistry(id);
            }
        }

        private String getContentTypeId(Logger2 logger) {
            if (contentTypeId == null) {
                IContentType type = Platform.getContentTypeManager().getContentType(contentType);
                if (type == null) {
                    logger.addProblem(MappingProblem.UNKNOWN_CONTENT_TYPE, contentType);
                    type = null;
                }
                else {
                    type = type.getBaseType();
                }
                // A zero-length id caches the result that no base type exists, so the content type
                // manager is not asked again; callers receive null for it.
                contentTypeId = type == null ? "" : type.getId(); //$NON-NLS-1$
            }
            return contentTypeId.length() == 0 ? null : contentTypeId;
        }

        public ResourceSet getResourceSet2(Logger2 logger) {
            if (resourceSet == null) {
                resourceSet = createResourceSet2(logger != null ? logger : Logger2.getGlobalLogger());
            }
            return resourceSet;
        }

        /**
         * The returned set resolves its backing resource set on first use: the base bucket's
         * resource set when the content type has a base type, otherwise the registry-wide one from
         * getResourceSet.
         */
        private ResourceSet createResourceSet2(final Logger2 logger) {
            ResourceSet rs = new LazyResourceSet(null) {
                @Override
                public ResourceSet getResourceSet() {
                    if (resourceSet == null) {
                        ResourceSet baseResourceSet = XmlMappingRegistry.this.getResourceSet();
                        String base = getContentTypeId(logger);
                        if (base != null) {
                            // Creates the base bucket when it has none, so the chain exists even
                            // for base types without mappings.
                            ContentTypeBucket baseBucket = getOrCreateBucket(base);
                            if (baseBucket != null) {
                                baseResourceSet = baseBucket.getResourceSet2(logger);
                            }
                        }
                        resourceSet = baseResourceSet;
                    }
                    return resourceSet;
                }
            };
            return rs;
        }

        public EPackage.Registry getPackageRegistry3(Logger2 logger) {
            return getResourceSet2(logger).getPackageRegistry();
        }

        void addDescriptor(MappingDescriptor descriptor) {
            if (descriptors == null) {
                descriptors = new ArrayList<MappingDescriptor>(1);
            }
            descriptors.add(descriptor);
        }

        /**
         * The bucket's package registry is searched first; otherwise each descriptor, in
         * registration order, is asked to resolve a mappedModel whose uri matches, and the first
         * package found is registered under that uri so the next lookup hits the registry.
         */
        public EPackage findPackage(String uri, Logger2 logger) {
            EPackage.Registry packageRegistry = getPackageRegistry3(logger);
            EPackage pkg = packageRegistry.getEPackage(uri);
            if (pkg != null) {
                return pkg;
            }
            for (MappingDescriptor descriptor : descriptors) {
                pkg = descriptor.findPackageForUri(uri, logger);
                if (pkg != null) {
                    registerPackage(uri, pkg, packageRegistry);
                    return pkg;
                }
            }
            return null;
        }

    }

    /**
     * Registry for a content type that has a base type: namespaces not found locally are looked up
     * in the base bucket's registry, which may defer further up, before falling back to the
     * superclass lookup.
     */
    private class ContentTypeXmlRegistry extends Ecore2XMLRegistryImpl {

        protected final String contentTypeId;

        public ContentTypeXmlRegistry(String contentTypeId) {
            super(Ecore2XMLRegistry.INSTANCE);
            this.contentTypeId = contentTypeId;
        }

        @Override
        protected XMLResource.XMLMap delegatedGetXMLMap(String namespace) {
            if (contentTypeId != null) {
                Ecore2XMLRegistry baseRegistry = lookupContentTypeRegistry(contentTypeId);
                if (baseRegistry != null) {
                    return baseRegistry.getXMLMap(namespace);
                }
            }

            return super.delegatedGetXMLMap(namespace);
        }

    }

    /**
     * Registry returned by getRegistry that searches all buckets. The registry that answered a
     * namespace is cached, and that cache entry is dropped once it no longer yields a map.
     */
    private class DelegatingXmlRegistry extends Ecore2XMLRegistryImpl {

        private final Map<String,Ecore2XMLRegistry> registriesByNamespace = new LinkedHashMap<String,Ecore2XMLRegistry>();

        @Override
        protected XMLResource.XMLMap delegatedGetXMLMap(String namespace) {
            Ecore2XMLRegistry delegate = registriesByNamespace.get(namespace);
            if (delegate != null) {
                XMLResource.XMLMap xmlMap = delegate.getXMLMap(namespace);
                if (xmlMap != null) {
                    return xmlMap;
                }
                else {
                    registriesByNamespace.remove(namespace);
                }
            }
            // Next tries a bucket whose content-type key equals the namespace string, then every
            // non-empty bucket in the order the buckets were created.
            Ecore2XMLRegistry candidate = lookupContentTypeRegistry(namespace);
            if (candidate != null) {
                XMLResource.XMLMap xmlMap = candidate.getXMLMap(namespace);
                if (xmlMap != null) {
                    delegate = candidate;
                    registriesByNamespace.put(namespace, delegate);
                    return xmlMap;
                }
            }
            Ecore2XMLRegistry current = null;
            for (ContentTypeBucket bucket : getContentTypeBuckets()) {
                if (bucket.isEmpty()) {
                    continue;
                }
                current = bucket.getRegistry(null);
                XMLResource.XMLMap xmlMap = current.getXMLMap(namespace);
                if (xmlMap != null) {
                    delegate = current;
                    registriesByNamespace.put(namespace, delegate);
                    return xmlMap;
                }
            }
            return super.delegatedGetXMLMap(namespace);
        }

    }

    /**
     * Sentinel cached for a descriptor without a mapping attribute, so the absence is recorded
     * once; getXMLMap turns it back into null.
     */
    private static final XMLResource.XMLMap EMPTY_XML_MAP = Ecore2XMLPackage.eINSTANCE.getEcore2XMLFactory().createXMLMap();

    /**
     * Loads the XML map named by one configuration element and resolves the packages its
     * mappedModel children name, using the resource set of the owning bucket.
     */
    protected static class MappingDescriptor implements Ecore2XMLRegistry.Descriptor {

        protected final IConfigurationElement configurationElement;

        protected final ContentTypeBucket bucket;

        private XMLResource.XMLMap xmlMapCache;

        public MappingDescriptor(IConfigurationElement configurationElement, ContentTypeBucket bucket) {
            super();
            this.configurationElement = configurationElement;
            this.bucket = bucket;
            if (bucket != null) {
                bucket.addDescriptor(this);
            }
        }

        /**
         * When the mapping resource is not already loaded in the bucket's resource set, packages
         * named by mappedModel children are first registered in its package registry, so
         * references inside the mapping file resolve when it is demand-loaded. The first XMLMap
         * among the resource's roots is returned, or null when there is none. Problems are
         * reported under a status naming the namespace and contributor, also when loading throws.
         */
        private XMLResource.XMLMap loadXmlMap() {
            Logger2 logger = Logger2.createLogger();
            try {
                String mapping = configurationElement.getAttribute("mapping"); //$NON-NLS-1$
                if (mapping == null) {
                    return EMPTY_XML_MAP;
                }

                ResourceSet resourceSet = bucket.getResourceSet2(logger);
                URI mappingUri = URI.createURI(mapping);
                Resource resource = resourceSet.getResource(mappingUri, false);
                if (resource == null || !resource.isLoaded()) {
                    EPackage.Registry packageRegistry = resourceSet.getPackageRegistry();
                    IConfigurationElement[] mappedModels = configurationElement.getChildren("mappedModel"); //$NON-NLS-1$
                    for (int i = 0; i < mappedModels.length; i++) {
                        IConfigurationElement mappedModel = mappedModels[i];
                        String uri = mappedModel.getAttribute("uri"); //$NON-NLS-1$
                        if (uri != null) {
                            EPackage pkg = resolvePackage(mappedModel, uri, logger);
                            if (pkg != null) {
                                registerPackage(uri, pkg, packageRegistry);
                            }
                        }
                    }
                    resource = resourceSet.getResource(mappingUri, true);
                }
                XMLResource.XMLMap result = (XMLResource.XMLMap)EcoreUtil.getObjectByType(resource.getContents(), Ecore2XMLPackage.eINSTANCE.getXMLMap());
                return result;
            }
            finally {
                reportProblems(logger, new DiagnosticStatus(MappingProblem.PROBLEMS_PARSING_MAPPING, configurationElement.getAttribute("namespace"), configurationElement.getContributor().getName())); //$NON-NLS-1$
            }
        }

        /**
         * A mappedUri attribute takes precedence: it is resolved through the bucket, possibly by
         * another descriptor, and a failed lookup ends with null. A package class is used only
         * when no mappedUri was given; it is loaded from the contributing bundle and must be an
         * EPackage type whose public static eINSTANCE field has an EPackage type. Each failure is
         * logged and yields null; with neither attribute the result is null with nothing logged.
         */
        private EPackage resolvePackage(IConfigurationElement mappedModel, String uri, Logger2 logger) {
            EPackage pkg = null;
            String mappedUri = mappedModel.getAttribute("mappedUri"); //$NON-NLS-1$
            if (mappedUri != null) {
                pkg = bucket.findPackage(mappedUri, logger);
                if (pkg == null) {
                    logger.addProblem(MappingProblem.MAPPED_URI_NOT_FOUND, mappedUri, uri);
                    return null;
                }
            }

            String packageClass = mappedModel.getAttribute("package"); //$NON-NLS-1$
            if (packageClass != null) {
                if (pkg != null) {
                    logger.addProblem(MappingProblem.PACKAGE_WITH_URI_AND_CLASS, mappedUri, packageClass, uri);
                }
                else {
                    Bundle bundle = Platform.getBundle(configurationElement.getContributor().getName());
                    try {
                        Class<?> clazz = bundle.loadClass(packageClass);
                        if (EPackage.class.isAssignableFrom(clazz)) {
                            Field eINSTANCE = clazz.getField("eINSTANCE"); //$NON-NLS-1$
                            if (EPackage.class.isAssignableFrom(eINSTANCE.getType())) {
                                // The field is static, so no receiver object is passed.
                                pkg = (EPackage)eINSTANCE.get(null);
                            }
                            else {
                                logger.addProblem(MappingProblem.INVALID_PACKAGE_INSTANCE, packageClass, uri);
                                return null;
                            }
                        }
                        else {
                            logger.addProblem(MappingProblem.INVALID_PACKAGE_CLASS, packageClass, uri);
                            return null;
                        }
                    }
                    catch (Exception ex) {
                        logger.addProblem(MappingProblem.ERROR_GETTING_PACKAGE, ex, new Object[] { packageClass, uri });
                        return null;
                    }
                    if (pkg == null) {
                        logger.addProblem(MappingProblem.NO_INSTANCE_FOR_PACKAGE_CLASS, packageClass, uri);
                        return null;
                    }
                }
            }
            return pkg;
        }

        /**
         * A null result from loading leaves the cache unset, so the next call tries to load again.
         */
        public XMLResource.XMLMap getXMLMap() {
            if (xmlMapCache == null) {
                xmlMapCache = loadXmlMap();
            }
            return xmlMapCache == EMPTY_XML_MAP ? null : xmlMapCache;
        }

        /**
         * Only the first mappedModel whose uri equals the requested uri is resolved.
         */
        protected EPackage findPackageForUri(String uri, Logger2 logger) {
            IConfigurationElement[] mappedModels = configurationElement.getChildren("mappedModel"); //$NON-NLS-1$
            for (int i = 0; i < mappedModels.length; i++) {
                IConfigurationElement mappedModel = mappedModels[i];
                String mappedUri = mappedModel.getAttribute("uri"); //$NON-NLS-1$
                if (mappedUri != null && mappedUri.equals(uri)) {
                    return resolvePackage(mappedModel, mappedUri, logger);
                }
            }

            return null;
        }

    }

    /**
     * The first package registered under a uri stays. A different package for the same uri is
     * logged, naming each by its resource URI or, when that is missing, its nsURI; registering the
     * same instance again does nothing.
     */
    protected static void registerPackage(String uri, EPackage pkg, EPackage.Registry registry) {
        EPackage existing = registry.getEPackage(uri);
        if (existing != null) {
            if (existing != pkg) {
                String existingUri = existing.eResource() != null && existing.eResource().getURI() != null ? existing.eResource().getURI().toString() : existing.getNsURI();
                String pkgUri = pkg.eResource() != null && pkg.eResource().getURI() != null ? pkg.eResource().getURI().toString() : pkg.getNsURI();
                Logger2.getGlobalLogger().addProblem(MappingProblem.MULTIPLE_PACKAGES, uri, existingUri, pkgUri);
            }
        }
        else {
            registry.put(uri, pkg);
        }
    }


    /**
     * The state of the per-operation logger decides how its problems reach the global logger; any
     * state other than the two handled cases wraps them into one diagnostic under contextStatus,
     * grouping them beneath the extension-point or mapping message.
     */
    private static void reportProblems(Logger2 bucketLogger, IStatus contextStatus) {
        switch (bucketLogger.getState()) {
            case 0:
                // nothing to report
                break;
            case 1:
                // flush the problems to the global logger
                Logger2.getGlobalLogger().flush(bucketLogger);
                break;
            default:
                Logger2.getGlobalLogger().log(bucketLogger.toDiagnosticStatus(contextStatus));
        }
    }

}
