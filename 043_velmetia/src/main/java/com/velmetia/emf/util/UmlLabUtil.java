package com.velmetia.emf.util;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.util.DiagramsResource2;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.diagrams.xmi.ModelEvolutionStep;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.StatusMessage;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.profile.ProfileRegistry;
import com.velmetia.umllab.provider.ManagersItemProviderAdapterFactory;
import com.velmetia.obf.uml.ElementUtil;
import com.velmetia.obf.ecore.PackageRegistryResolver;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.umllab.managers.impl.PlatformUriHandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.RootXMLContentHandlerImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLContentHandlerImpl;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLPackage;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLResource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.internal.operations.ElementOperations;
import org.eclipse.uml2.uml.resource.CMOF2UMLExtendedMetaData;
import org.eclipse.uml2.uml.resource.CMOF2UMLResource;
import org.eclipse.uml2.uml.resource.UML212UMLResource;
import org.eclipse.uml2.uml.resource.UML22UMLExtendedMetaData;
import org.eclipse.uml2.uml.resource.UML22UMLResource;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resource.XMI212UMLResource;
import org.eclipse.uml2.uml.resource.XMI2UMLExtendedMetaData;
import org.eclipse.uml2.uml.resource.XMI2UMLResource;
import org.eclipse.uml2.uml.util.UMLSwitch;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UmlLabUtil {

  private static UmlLabUtil instance;

  static {
    if (Platform.isRunning()) {
      ResourceSetSetup.initRunning(null);
    } else {
      ResourceSetSetup.initStandalone(null);
    }
  }

  /**
   * Uses UMLResourcesUtil.init or UMLUtil.init when they exist at runtime, found by reflection,
   * and falls back to UmlRegistrations otherwise. A null resource set means the global registries
   * are written.
   */
  static final class ResourceSetSetup {
    private static final Method resourcesUtilInit;

    private static final Method umlUtilInit;

    static {
      // Any failure in the lookup leaves the handles not yet found null, and callers then take the
      // fallback. Locals are needed because the fields are final.
      Method resourcesUtilMethod = null;
      Method umlUtilMethod = null;

      try {
        Class<?> resourcesUtilClass =
            UmlLabPlugin.class.getClassLoader().loadClass(
                "org.eclipse.uml2.uml.resources.util.UMLResourcesUtil");
        resourcesUtilMethod = resourcesUtilClass.getMethod("init", ResourceSet.class);
        umlUtilMethod = UMLUtil.class.getMethod("init", ResourceSet.class);
      } catch (ClassNotFoundException | SecurityException | NoSuchMethodException e) {
        // not on the classpath
      }

      resourcesUtilInit = resourcesUtilMethod;
      umlUtilInit = umlUtilMethod;
    }

    /**
     * Standalone mode also registers the Ecore2XML package, which initRunning does not.
     */
    public static ResourceSet initStandalone(ResourceSet resourceSet) {
      return registerEcore2Xml(resourcesUtilInit != null ? invokeInit(resourcesUtilInit,
              resourceSet) : UmlRegistrations.initLegacy(resourceSet));
    }

    public static ResourceSet initRunning(ResourceSet resourceSet) {
      return registerResourceFactories(umlUtilInit != null ? invokeInit(umlUtilInit, resourceSet)
          : UmlRegistrations.init(resourceSet));
    }

    private static ResourceSet registerEcore2Xml(ResourceSet resourceSet) {
      (resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry()).put(
          "http://www.eclipse.org/emf/2005/Ecore2XML", Ecore2XMLPackage.eINSTANCE);

      return registerResourceFactories(resourceSet);
    }

    /**
     * These entries are written after init, so they override what init mapped to the "ecore2xml",
     * "uml2" and "xmi" extensions.
     */
    private static ResourceSet registerResourceFactories(ResourceSet resourceSet) {
      Map<String, Object> extensionToFactoryMap =
          (resourceSet == null ? Resource.Factory.Registry.INSTANCE : resourceSet
              .getResourceFactoryRegistry()).getExtensionToFactoryMap();

      extensionToFactoryMap.put("ecore2xml", Ecore2XMLResource.Factory.INSTANCE);
      extensionToFactoryMap.put("uml2", UML22UMLResource.Factory.INSTANCE);
      extensionToFactoryMap.put("xmi", XMI2UMLResource.Factory.INSTANCE);

      return resourceSet;
    }

    /**
     * The init methods are static, hence the null receiver. The exception thrown by init is kept
     * as the cause.
     */
    private static ResourceSet invokeInit(Method init, ResourceSet resourceSet) {
      try {
        return (ResourceSet) init.invoke(null, resourceSet);
      } catch (IllegalAccessException e) {
        // unexpected
        throw new UnsupportedOperationException(e);
      } catch (InvocationTargetException e) {
        // preserve the cause
        throw new RuntimeException(e);
      }
    }

  }

  // registers the UML packages, content handlers and resource factories without the
  // UML resources utility
  static final class UmlRegistrations {
    private static final String UML_2_0_0_NS_URI = "http://www.eclipse.org/uml2/2.0.0/UML";

    private static final String UML_3_0_0_NS_URI = "http://www.eclipse.org/uml2/3.0.0/UML";

    private static final String UML_4_0_0_NS_URI = "http://www.eclipse.org/uml2/4.0.0/UML";

    private static final String UML_5_0_0_NS_URI = "http://www.eclipse.org/uml2/5.0.0/UML";

    private static final String TYPES_4_0_0_NS_URI = "http://www.eclipse.org/uml2/4.0.0/Types";

    private static final String UML_3_0_0_CONTENT_TYPE_IDENTIFIER = "org.eclipse.uml2.uml_3_0_0";

    private static final String UML_4_0_0_CONTENT_TYPE_IDENTIFIER = "org.eclipse.uml2.uml_4_0_0";

    private static final String UML_5_0_0_CONTENT_TYPE_IDENTIFIER = "org.eclipse.uml2.uml_5_0_0";

    private static final String OMG_UML_2_4_CONTENT_TYPE_IDENTIFIER = "org.omg.uml_2_4";

    private static final String OMG_UML_2_4_1_CONTENT_TYPE_IDENTIFIER = "org.omg.uml_2_4_1";

    private static final String OMG_UML_2_4_NS_URI = "http://www.omg.org/spec/UML/20100901";

    private static final String OMG_UML_2_4_1_NS_URI = "http://www.omg.org/spec/UML/20110701";

    private static final String CMOF_2_0_CONTENT_TYPE_IDENTIFIER = "org.omg.mof.cmof_2_0";

    private static final String CMOF_2_0_METAMODEL_NS_URI = "http://schema.omg.org/spec/MOF/2.0/cmof.xml";

    private static final String CMOF_2_4_CONTENT_TYPE_IDENTIFIER = "org.omg.mof.cmof_2_4";

    private static final String CMOF_2_4_METAMODEL_NS_URI = "http://www.omg.org/spec/MOF/20100901/cmof.xmi";

    private static final String CMOF_2_4_1_CONTENT_TYPE_IDENTIFIER = "org.omg.mof.cmof_2_4_1";

    private static final String CMOF_2_4_1_METAMODEL_NS_URI = "http://www.omg.org/spec/MOF/20110701/cmof.xmi";

    private static final String STANDARD_PROFILE_NS_URI = "http://www.eclipse.org/uml2/schemas/Standard/1";

    private static final ContentHandler XMI_CONTENT_HANDLER = new XMLContentHandlerImpl.XMI();

    private static final ContentHandler UML_1_0_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.eclipse.uml2", new String[]{"uml2"}, "xmi", "http://www.eclipse.org/uml2/1.0.0/UML", null);

    private static final ContentHandler UML_2_0_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.eclipse.uml2.uml_2_0_0", new String[]{"uml"}, "xmi", "http://www.eclipse.org/uml2/2.0.0/UML",
        null);

    private static final ContentHandler UML_2_1_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.eclipse.uml2.uml_2_1_0", new String[]{"uml"}, "xmi", "http://www.eclipse.org/uml2/2.1.0/UML",
        null);

    private static final ContentHandler UML_3_0_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.eclipse.uml2.uml_3_0_0", new String[]{"uml"}, "xmi", "http://www.eclipse.org/uml2/3.0.0/UML",
        null);

    private static final ContentHandler UML_4_0_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.eclipse.uml2.uml_4_0_0", new String[]{"uml"}, "xmi", "http://www.eclipse.org/uml2/4.0.0/UML",
        null);

    private static final ContentHandler OMG_UML_2_1_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.uml_2_1", new String[]{"xmi"}, "xmi", "http://schema.omg.org/spec/UML/2.1", null);

    private static final ContentHandler OMG_UML_2_1_1_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.uml_2_1_1", new String[]{"xmi"}, "xmi", "http://schema.omg.org/spec/UML/2.1.1", null);

    private static final ContentHandler OMG_UML_2_2_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.uml_2_2", new String[]{"xmi"}, "xmi", "http://schema.omg.org/spec/UML/2.2", null);

    private static final ContentHandler OMG_UML_2_4_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.uml_2_4", new String[]{"xmi"}, "xmi", "http://www.omg.org/spec/UML/20100901", null);

    private static final ContentHandler OMG_UML_2_4_1_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.uml_2_4_1", new String[]{"xmi"}, "xmi", "http://www.omg.org/spec/UML/20110701", null);

    private static final ContentHandler CMOF_2_5_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.mof.cmof_2_5", new String[]{"cmof", "xmi"}, "xmi",
        "http://www.omg.org/spec/MOF/20131001/cmof.xmi", null);

    private static final ContentHandler CMOF_2_0_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.mof.cmof_2_0", new String[]{"cmof", "xmi"}, "xmi",
        "http://schema.omg.org/spec/MOF/2.0/cmof.xml", null);

    private static final ContentHandler CMOF_2_4_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.mof.cmof_2_4", new String[]{"cmof", "xmi"}, "xmi",
        "http://www.omg.org/spec/MOF/20100901/cmof.xmi", null);

    private static final ContentHandler CMOF_2_4_1_CONTENT_HANDLER = new RootXMLContentHandlerImpl(
        "org.omg.mof.cmof_2_4_1", new String[]{"cmof", "xmi"}, "xmi",
        "http://www.omg.org/spec/MOF/20110701/cmof.xmi", null);

    /**
     * Registers namespace URIs, profile locations, pathmaps and content handlers. The contains
     * checks keep repeated calls from adding duplicates, since the handlers are shared static
     * instances. It finishes with init, so the 4.0.0 registrations are always included.
     */
    private static ResourceSet initLegacy(ResourceSet resourceSet) {
      EPackage.Registry packageRegistry =
          resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry();
      packageRegistry.put("http://www.eclipse.org/emf/2002/Ecore", EcorePackage.eINSTANCE);
      packageRegistry.put("http://www.eclipse.org/uml2/2.0.0/UML", UMLPackage.eINSTANCE);
      packageRegistry.put("http://www.eclipse.org/uml2/2.1.0/UML", UMLPackage.eINSTANCE);
      packageRegistry.put("http://www.eclipse.org/uml2/1.0.0/UML", UMLPackage.eINSTANCE);
      packageRegistry.put("http://www.eclipse.org/uml2/3.0.0/UML", UMLPackage.eINSTANCE);

      Map<String, URI> profileLocations = UMLPlugin.getEPackageNsURIToProfileLocationMap();
      profileLocations.put("http://www.eclipse.org/uml2/schemas/Standard/1",
          URI.createURI("pathmap://UML_PROFILES/Standard.profile.uml#_0"));
      profileLocations.put("http://www.eclipse.org/uml2/schemas/Ecore/5",
          URI.createURI("pathmap://UML_PROFILES/Ecore.profile.uml#_0"));

      Map<URI, URI> uriMap =
          resourceSet == null ? URIConverter.URI_MAP : resourceSet.getURIConverter().getURIMap();
      uriMap.put(URI.createURI("pathmap://UML_LIBRARIES/"),
          URI.createPlatformPluginURI("/org.eclipse.uml2.uml.resources/libraries/", true));
      uriMap.put(URI.createURI("pathmap://UML_METAMODELS/"),
          URI.createPlatformPluginURI("/org.eclipse.uml2.uml.resources/metamodels/", true));
      uriMap.put(URI.createURI("pathmap://UML_PROFILES/"),
          URI.createPlatformPluginURI("/org.eclipse.uml2.uml.resources/profiles/", true));

      List<ContentHandler> contentHandlers;
      if (resourceSet == null) {
        // In the global registry the generic XMI handler sits at priority 1000, after the
        // version-specific handlers at 0. In a resource set it is appended after them instead.
        List<ContentHandler> lowPriorityHandlers = ContentHandler.Registry.INSTANCE.get(1000);
        if (lowPriorityHandlers == null || !lowPriorityHandlers.contains(XMI_CONTENT_HANDLER)) {
          ContentHandler.Registry.INSTANCE.put(1000, XMI_CONTENT_HANDLER);
        }
        contentHandlers = ContentHandler.Registry.INSTANCE.get(0);
        if (contentHandlers == null) {
          ContentHandler.Registry.INSTANCE.put(Integer.valueOf(0), contentHandlers = new ArrayList<>());
        }
      } else {
        contentHandlers = resourceSet.getURIConverter().getContentHandlers();
      }

      if (!contentHandlers.contains(UML_1_0_0_CONTENT_HANDLER)) {
        contentHandlers.add(UML_1_0_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(UML_2_0_0_CONTENT_HANDLER)) {
        contentHandlers.add(UML_2_0_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(UML_2_1_0_CONTENT_HANDLER)) {
        contentHandlers.add(UML_2_1_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(UML_3_0_0_CONTENT_HANDLER)) {
        contentHandlers.add(UML_3_0_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(UML_4_0_0_CONTENT_HANDLER)) {
        contentHandlers.add(UML_4_0_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(OMG_UML_2_1_CONTENT_HANDLER)) {
        contentHandlers.add(OMG_UML_2_1_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(OMG_UML_2_1_1_CONTENT_HANDLER)) {
        contentHandlers.add(OMG_UML_2_1_1_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(OMG_UML_2_2_CONTENT_HANDLER)) {
        contentHandlers.add(OMG_UML_2_2_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(OMG_UML_2_4_CONTENT_HANDLER)) {
        contentHandlers.add(OMG_UML_2_4_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(OMG_UML_2_4_1_CONTENT_HANDLER)) {
        contentHandlers.add(OMG_UML_2_4_1_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(CMOF_2_5_CONTENT_HANDLER)) {
        contentHandlers.add(CMOF_2_5_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(CMOF_2_0_CONTENT_HANDLER)) {
        contentHandlers.add(CMOF_2_0_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(CMOF_2_4_CONTENT_HANDLER)) {
        contentHandlers.add(CMOF_2_4_CONTENT_HANDLER);
      }
      if (!contentHandlers.contains(CMOF_2_4_1_CONTENT_HANDLER)) {
        contentHandlers.add(CMOF_2_4_1_CONTENT_HANDLER);
      }
      if (resourceSet != null && !contentHandlers.contains(XMI_CONTENT_HANDLER)) {
        contentHandlers.add(XMI_CONTENT_HANDLER);
      }

      (resourceSet == null ? Resource.Factory.Registry.INSTANCE : resourceSet.getResourceFactoryRegistry())
          .getContentTypeToFactoryMap().put("org.eclipse.uml2.uml_3_0_0", UMLResource.Factory.INSTANCE);

      init(resourceSet);
      return resourceSet;
    }

    public static ResourceSet init(ResourceSet resourceSet) {
      EPackage.Registry packageRegistry =
          resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry();
      packageRegistry.put("http://www.eclipse.org/uml2/4.0.0/UML", UMLPackage.eINSTANCE);
      packageRegistry.put("http://www.eclipse.org/uml2/4.0.0/Types", UMLPackage.eINSTANCE);

      (resourceSet == null ? Resource.Factory.Registry.INSTANCE : resourceSet.getResourceFactoryRegistry())
          .getExtensionToFactoryMap().put("uml", UMLResource.Factory.INSTANCE);

      Map<String, Object> contentTypeToFactoryMap =
          (resourceSet == null ? Resource.Factory.Registry.INSTANCE : resourceSet
              .getResourceFactoryRegistry()).getContentTypeToFactoryMap();
      contentTypeToFactoryMap.put("org.eclipse.uml2.uml_4_0_0", UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.eclipse.uml2.uml_2_1_0", UML212UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.eclipse.uml2", UML22UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.uml_2_5", XMI2UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.uml_2_4", XMI2UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.uml_2_2", XMI2UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.uml_2_1_1", XMI212UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.uml_2_1", XMI212UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.mof.cmof_2_5", CMOF2UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.mof.cmof_2_4", CMOF2UMLResource.Factory.INSTANCE);
      contentTypeToFactoryMap.put("org.omg.mof.cmof_2_0", CMOF2UMLResource.Factory.INSTANCE);

      Map<URI, URI> uriMap =
          resourceSet == null ? URIConverter.URI_MAP : resourceSet.getURIConverter().getURIMap();
      // Adds the mappings these extended metadata classes provide for older metamodel and profile
      // URIs.
      uriMap.putAll(UML22UMLExtendedMetaData.getURIMap());
      uriMap.putAll(XMI2UMLExtendedMetaData.getURIMap());
      uriMap.putAll(CMOF2UMLExtendedMetaData.getURIMap());

      return resourceSet;
    }
  }

  public enum Direction {
    /** no direction, both elements are in the same package. */
    NONE,
    /** must decide by element types. */
    UNKNOWN,
    /** circular relationship. */
    CIRCULAR,
    /** left to right. */
    LEFT_TO_RIGHT,
    /** right to left. */
    RIGHT_TO_LEFT
  }

  public interface ResourceSetConfigurer {
    void initialize(ResourceSet resourceSet);
  }

  public interface TypeReplacementListener {
    void onTypeReplaced(Type oldType, Type newType);
  }

  public static final String UML_2_0_0_NS_URI = "http://www.eclipse.org/uml2/2.0.0/UML";

  public static final String PROFILE_NAME = "UMLLabProfile";

  public static final String PROFILE_FILE_NAME = "UMLLab.profile.uml";

  public static final String PROFILES_PATHMAP = "pathmap://UMLLAB_PROFILES/";

  public static final String STYLED_ELEMENT_NAME = "StyledElement";

  public static final String STYLED_ELEMENT = PROFILE_NAME + "::" + STYLED_ELEMENT_NAME;

  public static final String LEGACY_STYLED_ELEMENT = PROFILE_NAME + "::LegacyStyledElement";

  public static final String FUJABA = PROFILE_NAME + "::Fujaba";

  public static final String REFERENCE = PROFILE_NAME + "::Reference";

  public static final String UNRESOLVED_ELEMENT = PROFILE_NAME + "::UnresolvedElement";

  public static final String TARGET_LANGUAGE = PROFILE_NAME + "::TargetLanguage";

  private static final String LANGUAGE_NAME = "languageName";

  public static final String UML_METAMODEL_URI = "pathmap://UML_METAMODELS/UML.metamodel.uml#_0";

  public static final String NAMESPACE_BASE_URI = "http://ns.vendor.example";

  private AdapterFactory adapterFactory;

  private Stereotype styledElementStereotype;

  private EObject styledElementInstance;

  private transient Model umlMetamodel;

  private List<TypeReplacementListener> listeners;

  private CollectionFieldHandler languageNameHandler;

  /**
   * Returns default instance of {@link UmlLabUtil}.
   *
   * @return the default instance
   */
  public static UmlLabUtil getInstance() {
    if (instance == null) {
      instance = new UmlLabUtil();
    }
    return instance;
  }

  private UmlLabUtil() {
  }

  /**
   * Adds a listener that is notified whenever a type has been replaced by a type of another kind.
   *
   * @param listener the listener to listen for type changes
   */
  public void addListener(TypeReplacementListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }
    listeners.add(listener);
  }

  public static String getNamespaceURI(String projectMetamodelID) {
    StringBuilder uriBuf = new StringBuilder();
    uriBuf.append(NAMESPACE_BASE_URI);
    if (projectMetamodelID != null) {
      if (!projectMetamodelID.startsWith("/") && uriBuf.charAt(uriBuf.length() - 1) != '/') {
        uriBuf.append("/");
      }
      uriBuf.append(projectMetamodelID);
    }
    return uriBuf.toString();
  }

  public static Resource findResource(IResource resource) {
    if (resource instanceof IFile) {
      final IFile file = (IFile) resource;
      return getResource(file);
    }

    return null;
  }

  public static Resource getResource(final IFile file) {
    URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
    return TransactionUtils.getEditingDomain().getResourceSet().getResource(uri, false);
  }

  /**
   * Resolves and returns the model of the UML-Metamodell.
   *
   * @return the UML-Metamodell
   */
  public Model getUmlMetamodel() {
    // Cached after the first load, and resolved again when it has turned into a proxy, for example
    // after unloading.
    Model umlMetamodel = this.umlMetamodel;
    if (umlMetamodel == null) {
      umlMetamodel =
          (Model)
              TransactionUtils.getEditingDomain()
                  .getResourceSet()
                  .getEObject(URI.createURI(UML_METAMODEL_URI), true);
      this.umlMetamodel = umlMetamodel;
    }
    if (umlMetamodel.eIsProxy()) {
      // If proxy not resolved - try resolving it
      this.umlMetamodel = UmlLabPlugin.resolve(this.umlMetamodel);
    }

    return this.umlMetamodel;
  }

  /**
   * Standalone only. The pathmaps point at the classpath folders holding the bundled libraries,
   * metamodel and profiles. A missing resource throws RuntimeException.
   */
  private void registerPathmaps(ResourceSet resourceSet) {
    if (Platform.isRunning()) {
      return;
    }
    Map<URI, URI> uriMap =
        resourceSet == null
            ? URIConverter.URI_MAP
            : resourceSet.getURIConverter().getURIMap();

    // UML.library
    URL url =
        UmlLabUtil.class.getClassLoader().getResource("libraries/UMLPrimitiveTypes.library.uml");
    if (url == null) {
      throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_0);
    }
    uriMap.put(URI.createURI("pathmap://UML_LIBRARIES/"), URI.createURI(toDirectoryUri(url)));

    // UML Metamodell
    url = UmlLabUtil.class.getClassLoader().getResource("metamodels/UML.metamodel.uml");
    if (url == null) {
      throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_1);
    }
    uriMap.put(URI.createURI("pathmap://UML_METAMODELS/"), URI.createURI(toDirectoryUri(url)));

    // UML2 Profile
    url = UmlLabUtil.class.getClassLoader().getResource("profiles/UML2.profile.uml");
    if (url == null) {
      throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_2);
    }
    uriMap.put(URI.createURI("pathmap://UML_PROFILES/"), URI.createURI(toDirectoryUri(url)));

    url = UmlLabUtil.class.getClassLoader().getResource(PROFILE_FILE_NAME);
    if (url == null) {
      throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_3);
    }
    uriMap.put(URI.createURI(PROFILES_PATHMAP), URI.createURI(toDirectoryUri(url)));
  }

  /**
   * Keeps everything up to and including the last slash. For example,
   * "jar:file:/x.jar!/libraries/A.library.uml" gives "jar:file:/x.jar!/libraries/". With no slash
   * past position 0 the string is unchanged.
   */
  private String toDirectoryUri(URL url) {
    String result = url.toString();
    int slash = result.lastIndexOf("/");
    if (slash > 0) {
      result = result.substring(0, slash + 1);
    }
    return result;
  }

  /**
   * Returns the given qualified package name.
   *
   * @param pk the package
   * @return the qualified name
   */
  public String getQualifiedPackageName(org.eclipse.uml2.uml.Package pk) {
    // If no package, return empty string
    if (pk == null) {
      return "";
    }

    // The enclosing Model's name is left out. For example, Model m > a > b gives "a::b". A Model
    // passed in gives its own name. A nesting cycle throws RuntimeException.
    org.eclipse.uml2.uml.Package root = pk;
    String pkgName = root.getName();

    List<org.eclipse.uml2.uml.Package> visited = new ArrayList<>();
    while (root.getNestingPackage() != null) {
      // Move to the nesting package
      root = root.getNestingPackage();

      // Model is recursive - should not be
      if (visited.contains(root)) {
        throw new RuntimeException("Package recursion");
      }
      if (root instanceof Model) {
        break;
      }

      // Apply package name and save in visited list in case of recursion
      pkgName = root.getName() + "::" + pkgName;
      visited.add(root);
    }
    visited.clear();

    return pkgName;
  }

  /**
   * Gets the innermost package that owns {@code element}, the namespace whose members, imports
   * and profiles a typed name is looked up in, or null for an element that no package owns.
   */
  public static Namespace getNamespace(Element element) {
    for (Element owner = element.getOwner(); owner != null; owner = owner.getOwner()) {
      if (owner instanceof org.eclipse.uml2.uml.Package) {
        return (Namespace) owner;
      }
    }
    return null;
  }

  /**
   * Gets the qualified name of {@code namedElement} relative to a specific {@code namespace}.
   *
   * @param namespace the {@link Namespace} parent
   * @param namedElement the {@link NamedElement} to get qualified name of
   * @return the qualified name relative to the {@link Namespace} parent
   */
  public String getQualifiedNameRelativeTo(Namespace namespace, NamedElement namedElement) {
    // allNamespaces runs from the innermost namespace outward. For example, relative to P, the
    // element P::Q::C gives "Q::C". If namespace is not an ancestor the full path is built. Any
    // empty name on the way yields null.
    String name = namedElement.getName();

    if (name == null || name.length() == 0) {
      return null;
    }

    StringBuffer qualifiedName = new StringBuffer(name);

    for (Namespace ns : namedElement.allNamespaces()) {
      if (ns == namespace) {
        break;
      }
      name = ns.getName();

      if (name == null || name.length() == 0) {
        return null;
      }

      qualifiedName.insert(0, "::");
      qualifiedName.insert(0, name);
    }
    return (qualifiedName.length() == 0) ? null : qualifiedName.toString();
  }

  /**
   * Returns a direction for a relation to be edited in the UML editor based on {@code source},
   * {@code dest} and {@code element}.
   *
   * @param element the relationship to be edited
   * @param source the source element of the relation
   * @param dest the target element of the relation
   * @return a direction for the relation to be editor
   */
  public Direction getDirection(Element element, Classifier source, Classifier dest) {
    Direction result = getClassifierDirection(source, dest);
    if ((result == Direction.UNKNOWN) || (result == Direction.CIRCULAR)) {
      result = getEditingDirectionOf(element, source, dest);
    }
    return result;
  }

  /**
   * Returns an editing direction for the specified {@code source} and {@code dest} elements.
   *
   * @param element an optional element to edit
   * @param source the source element
   * @param dest the destination element
   * @return a direction for editing the {@link Element}s
   */
  public Direction getEditingDirection(Element element, Classifier source, Classifier dest) {
    Direction result = getElementDirection(source, dest);
    if ((result == Direction.UNKNOWN) || (result == Direction.CIRCULAR)) {
      result = getEditingDirectionOf(element, source, dest);
    }
    return result;
  }

  // try to find an editing direction of the specified {@link Element}s and the current {@code
  // element} to edit
  private Direction getEditingDirectionOf(Element element, Classifier source, Classifier target) {
    // Writable wins: when exactly one side is read-only, or has no editing domain, the
    // relationship goes to the other side. Otherwise it goes left to right, unless the edited
    // element shares the target's package.
    Direction result = null;
    TransactionalEditingDomain sourceDomain = TransactionUtil.getEditingDomain(source);
    TransactionalEditingDomain targetDomain = TransactionUtil.getEditingDomain(target);
    boolean sourceReadOnly =
        sourceDomain == null || sourceDomain.isReadOnly(source.eResource());
    boolean targetReadOnly =
        targetDomain == null || targetDomain.isReadOnly(target.eResource());

    if (sourceReadOnly != targetReadOnly) {
      result = sourceReadOnly ? Direction.RIGHT_TO_LEFT : Direction.LEFT_TO_RIGHT;
    } else {
      result = Direction.LEFT_TO_RIGHT;
      if (element != null) {
        org.eclipse.uml2.uml.Package nestingPackage = ElementUtil.getPackage(element);
        org.eclipse.uml2.uml.Package targetPackage = ElementUtil.getPackage(target);
        if (nestingPackage == targetPackage) {
          // tend to put the relationship into the target element
          result = Direction.RIGHT_TO_LEFT;
        }
      }
    }
    return result;
  }

  /**
   * When packages give no answer, a stereotype is never the owning side if the other end is not a
   * stereotype.
   */
  public Direction getClassifierDirection(Classifier source, Classifier dest) {
    Direction result = getElementDirection(source, dest);
    if ((result == Direction.UNKNOWN) || (result == Direction.CIRCULAR)) {
      if (source instanceof Stereotype) {
        if (!(dest instanceof Stereotype)) {
          result = Direction.RIGHT_TO_LEFT;
        }
      } else if (dest instanceof Stereotype) {
        result = Direction.LEFT_TO_RIGHT;
      }
    }
    return result;
  }

  /**
   * In one package, the end stored in a resource other than the package's decides. Otherwise the
   * direction follows which package refers to the other; references both ways give CIRCULAR.
   */
  public Direction getElementDirection(final Element source, final Element target) {
    if (source == target) {
      return Direction.NONE;
    }

    Direction result = Direction.UNKNOWN;

    org.eclipse.uml2.uml.Package sourcePkg = ElementUtil.getPackage(source);
    org.eclipse.uml2.uml.Package targetPkg = ElementUtil.getPackage(target);
    if (sourcePkg == targetPkg) {
      // Same resource packages
      Resource ownerResource = targetPkg.eResource();
      if (source.eResource() != ownerResource) {
        result = Direction.LEFT_TO_RIGHT;
      } else if (target.eResource() != ownerResource) {
        result = Direction.RIGHT_TO_LEFT;
      } else {
        result = Direction.NONE;
      }
    } else if (isRelatedTo(sourcePkg, targetPkg)) {
      if (isRelatedTo(targetPkg, sourcePkg)) {
        result = Direction.CIRCULAR;
      } else {
        result = Direction.LEFT_TO_RIGHT;
      }
    } else if (isRelatedTo(targetPkg, sourcePkg)) {
      result = Direction.RIGHT_TO_LEFT;
    }

    return result;
  }

  /**
   * True when start, or anything contained in it (proxies resolved), is a relationship touching
   * goal's package or a typed element typed from it. A null case result means no match and the
   * search goes on.
   */
  private boolean isRelatedTo(Element start, final Element goal) {
    UMLSwitch<Boolean> sw =
        new UMLSwitch<Boolean>() {
          public Boolean matchRelationship(Relationship relationship) {
            for (Element related : relationship.getRelatedElements()) {
              if (ElementUtil.getPackage(related) == goal) {
                return Boolean.TRUE;
              }
            }
            return null;
          }

          public Boolean matchTypedElement(TypedElement typedElement) {
            Type type = typedElement.getType();

            return (type != null) && (ElementUtil.getPackage(type) == goal) ? Boolean.TRUE : null;
          }

          @Override
          public Boolean caseTypedElement(TypedElement object) {
            return matchTypedElement(object);
          }

          @Override
          public Boolean caseRelationship(Relationship object) {
            return matchRelationship(object);
          }
        };

    Boolean result = sw.doSwitch(start);

    for (TreeIterator<EObject> iter = EcoreUtil.getAllContents(start, true); (result == null)
        && iter.hasNext(); ) {
      EObject next = iter.next();

      result = sw.doSwitch(next);
    }

    return (result == null) ? false : result.booleanValue();
  }

  /**
   * Gets the other packages to which elements in the {@code rootPackage} refer.
   *
   * @param rootPackage the packages to examine
   * @param recursive whether to collect indirect references transitively up to limit depth
   * @return the packages that are referenced by contents of the {@code rootPackage}
   */
  public Set<org.eclipse.uml2.uml.Package> getReferencedPackages(
      final org.eclipse.uml2.uml.Package rootPackage, final boolean recursive) {
    // Runs as a transactional calculation. Each level examines newly found packages. result.add
    // returning false stops known packages from being queued again, which ends the loop on cycles;
    // 10000 levels throw. Without recursive, only rootPackage is examined.
    return TransactionUtils.executeResult(
            new SafeRunnable.ResultRunnable<Set<org.eclipse.uml2.uml.Package>>() {
              @Override
              public Set<org.eclipse.uml2.uml.Package> calculate() {
                Set<Object> examined = new LinkedHashSet<Object>();
                Set<org.eclipse.uml2.uml.Package> result =
                    new LinkedHashSet<org.eclipse.uml2.uml.Package>();

                List<org.eclipse.uml2.uml.Package> examine =
                    Collections.singletonList(rootPackage);

                int depth = 0;
                do {
                  if (depth++ > 10000) {
                    throw new IllegalArgumentException("Cyclic model dependencies");
                  }

                  List<org.eclipse.uml2.uml.Package> currentLevel = examine;

                  if (recursive) {
                    examine = new ArrayList<org.eclipse.uml2.uml.Package>();
                  }

                  // examine the current level
                  for (org.eclipse.uml2.uml.Package toExamine : currentLevel) {
                    // find referenced packages in this package
                    for (Object next :
                        collectReferencedObjects(toExamine, examined)) {
                      if (next instanceof Element) {
                        org.eclipse.uml2.uml.Package pkg =
                            ElementUtil.getPackage((Element) next);
                        if ((pkg != null) && (pkg != toExamine) && result.add(pkg)) {
                          if (recursive) {
                            examine.add(pkg);
                          }
                        }
                      }
                    }
                  }
                } while (recursive && !examine.isEmpty());

                return result;
              }
            })
        .getResult();
  }

  /**
   * Collects contents, containers and non-derived cross-references of the package and of all its
   * proper contents, without resolving proxies. The package and its contents are recorded in
   * examined.
   */
  static Set<Object> collectReferencedObjects(
      org.eclipse.uml2.uml.Package toExamine, Set<Object> examined) {
    Set<Object> result = new LinkedHashSet<Object>();

    // these are already examined
    examined.add(toExamine);

    // first, collect the references from the package
    collectReferences(toExamine, result);

    // second, from contained element and their attributes
    for (TreeIterator<EObject> iter = EcoreUtil.getAllProperContents(toExamine, false);
        iter.hasNext(); ) {
      EObject next = iter.next();

      collectReferences(next, result);

      examined.add(next);
    }
    result.removeAll(examined);

    return result;
  }

  /**
   * Containment and container are added directly, so those references are skipped in the feature
   * loop.
   */
  static void collectReferences(EObject eObject, Set<Object> result) {
    // containment is easy
    result.addAll(eObject.eContents());

    EObject container = eObject.eContainer();
    if (container != null) {
      result.add(container);
    }

    FeatureSupport support = FeatureSupport.forObject(eObject);

    for (EStructuralFeature feat : support.getFeatures()) {
      if (feat.isDerived()) {
        continue;
      }

      if (feat instanceof EReference) {
        EReference ref = (EReference) feat;

        if (!ref.isContainer() && !ref.isContainment()) {
          result.addAll(support.getReferencedObjects(feat));
        }
      }
    }
  }

  /**
   * Checks for referenced diagrams an returns these.
   *
   * @param rootPackage the packages to examine
   * @return the diagrams referenced
   */
  public Set<DiagramGraph> getDiagrams(final org.eclipse.uml2.uml.Package rootPackage) {
    // Each referenced diagram object is mapped to its enclosing DiagramGraph; the set keeps each
    // diagram once.
    return TransactionUtils.executeResult(
            new SafeRunnable.ResultRunnable<Set<DiagramGraph>>() {
              @Override
              public Set<DiagramGraph> calculate() {
                // get all referenced elements
                Set<Object> references = collectReferencedObjects(rootPackage, new LinkedHashSet<Object>());

                Set<DiagramGraph> result = new LinkedHashSet<DiagramGraph>();

                for (Object next : references) {
                  if (next instanceof DiagramObject) {
                    DiagramGraph diagram = getDiagramOf((DiagramObject) next);
                    if (diagram != null) {
                      result.add(diagram);
                    }
                  }
                }

                return result;
              }
            })
        .getResult();
  }

  /**
   * Built on first use. The plugin can add factories after the two defaults.
   */
  public AdapterFactory getAdapterFactory() {
    AdapterFactory adapterFactory = this.adapterFactory;
    if (adapterFactory == null) {
      List<AdapterFactory> adapterFactories = new ArrayList<>();

      adapterFactories.add(new ManagersItemProviderAdapterFactory());
      adapterFactories.add(new EcoreItemProviderAdapterFactory());

      UmlLabPlugin.getInstance().collectAdapterFactories(adapterFactories);

      adapterFactory = new ComposedAdapterFactory(adapterFactories);
      this.adapterFactory = adapterFactory;
    }
    return adapterFactory;
  }

  public ResourceSet createResourceSet() {
    return configureResourceSet(new ResourceSetImpl());
  }

  /**
   * Order matters. The URI converter and the factory registry wrapper are installed before
   * registration, so the entries below go into the new converter. The wrapper passes its maps
   * through to the delegate. When the set has no registry the global one is the delegate, so
   * registrations then change global state.
   */
  public ResourceSet configureResourceSet(ResourceSet resourceSet) {
    // use a URI converter normalizing the URIs
    resourceSet.setURIConverter(new NormalizingURIConverter());

    // wrap the resource factory registry to apply UML-specific content-type mappings
    Resource.Factory.Registry factoryRegistry = resourceSet.getResourceFactoryRegistry();

    if (factoryRegistry == null) {
      factoryRegistry = Resource.Factory.Registry.INSTANCE;
    }

    resourceSet.setResourceFactoryRegistry(new FactoryRegistryWrapper(resourceSet, factoryRegistry));

    // Register the packages, extensions, URIs
    if (Platform.isRunning()) {
      ResourceSetSetup.initRunning(resourceSet);
    } else {
      ResourceSetSetup.initStandalone(resourceSet);
      registerPathmaps(resourceSet);
    }

    initializeResourceSet(resourceSet);

    return resourceSet;
  }

  public void initializeResourceSet(ResourceSet resourceSet) {
    initializeResourceSet(resourceSet, (FeatureSupport.ReferenceCallback) null);
  }

  public void initializeResourceSet(ResourceSet resourceSet, FeatureSupport.ReferenceCallback callback) {
    URIConverter uriConverter = resourceSet.getURIConverter();
    if (uriConverter instanceof ExtensibleURIConverterImpl) {
      ExtensibleURIConverterImpl extensible = (ExtensibleURIConverterImpl) uriConverter;

      // The exact-class test excludes subclasses, including the NormalizingURIConverter installed
      // by configureResourceSet.
      if (uriConverter.getClass() == ExtensibleURIConverterImpl.class) {
        extensible = (ExtensibleURIConverterImpl) copyUriConverter(extensible);
        resourceSet.setURIConverter(extensible);
      }

      // register the platform URI handler
      PlatformUriHandler.registerHandler(extensible);
    }

    // if possible, use a concurrent resource map
    if (resourceSet instanceof ResourceSetImpl) {
      ResourceSetImpl impl = (ResourceSetImpl) resourceSet;

      // An existing URI resource map is kept. A ConcurrentHashMap rejects null keys and values.
      if (impl.getURIResourceMap() == null) {
        impl.setURIResourceMap(new ConcurrentHashMap<URI, Resource>());
      }
    }

    // Register the feature support in the resource set
    FeatureSupport.register(resourceSet,
        (callback == null) ? FeatureSupport.FeatureSupportOptions.DEFAULT : callback);

    // Allow other plugins to do the same way
    UmlLabPlugin.getInstance().initializeResourceSets(resourceSet);
  }

  /**
   * The defaults of the new converter are cleared first, so it ends up with exactly the source's
   * handlers and mappings, in the source's order.
   */
  private static URIConverter copyUriConverter(ExtensibleURIConverterImpl extensible) {
    ExtensibleURIConverterImpl uriConverter;
    uriConverter = new NormalizingURIConverter();
    EList<ContentHandler> contentHandlers = uriConverter.getContentHandlers();
    contentHandlers.clear();
    contentHandlers.addAll(extensible.getContentHandlers());

    EList<URIHandler> uriHandlers = uriConverter.getURIHandlers();
    uriHandlers.clear();
    uriHandlers.addAll(extensible.getURIHandlers());

    Map<URI, URI> uriMap = uriConverter.getURIMap();
    uriMap.clear();
    uriMap.putAll(extensible.getURIMap());

    return uriConverter;
  }

  /**
   * Gets a a Stereotype from the owners the element.
   *
   * @param element the element to return the stereotype
   * @return the stereotype assigned to the owner
   */
  public Stereotype findOwnerStereotype(Element element) {
    // The element's own stereotypes are not consulted; the nearest owner with a styled stereotype
    // wins.
    Stereotype result = null;

    for (Element owner = element.getOwner(); (result == null) && (owner != null);
         owner = owner.getOwner()) {
      result = findStereotype(owner);
    }

    return result;
  }

  /**
   * Gets the applied styled stereotype of a given {@link Element} if available.
   *
   * @param element the element to return the stereotype
   * @return the styled stereotype applied to the element or {@code null} if no styled stereotype is
   *         applied
   */
  public Stereotype findStereotype(Element element) {
    Stereotype result = null;

    for (Stereotype next : element.getAppliedStereotypes()) {
      if (UmlLabUtil.getInstance().isStyledStereotype(next)) {
        result = next;
        break;
      }
    }

    return result;
  }

  /**
   * Lookup order: the element's own styled application, then an inherited one, then the nearest
   * package's. For an instance specification that is its classifiers; if they disagree, the
   * package value is used. For a slot it is the defining feature. Otherwise it is the owner, or
   * for an element inside a stereotype application, that application's base element. With no
   * application anywhere, the shared default instance is returned.
   */
  public EObject getStyledElement(Element element, String language) {
    if (element == null) {
      return null;
    }

    EObject result = findStyledElementApplication(element, language);
    if (result == null) {
      if (element instanceof InstanceSpecification) {
        InstanceSpecification instance = (InstanceSpecification) element;

        for (Iterator<Classifier> iter = instance.getClassifiers().iterator(); iter.hasNext(); ) {
          Classifier classifier = iter.next();

          EObject next = getStyledElement(classifier, language);
          if ((result != null) && (result != next)) {
            new IllegalStateException(UmlLabMessages.EclipseUMLUtil_4 + element).printStackTrace();
            // use the one from the package
            result =
                findPackageStyledElement(ElementUtil.getPackage(element), language);
            break;
          }

          result = next;
        }
      } else if (element instanceof Slot) {
        StructuralFeature feature = ((Slot) element).getDefiningFeature();

        if (feature != null) {
          return getStyledElement(feature, language);
        }
      } else {
        Element owner = element.getOwner();

        if ((owner == null) && (element.eContainer() instanceof DynamicEObjectImpl)) {
          owner = UMLUtil.getBaseElement(element.eContainer());
        }

        if (owner != null) {
          return getStyledElement(owner, language);
        }
      }

      if (result == null) {
        result =
            findPackageStyledElement(ElementUtil.getPackage(element), language);
      }
    }

    return result;
  }

  /**
   * Matches the styled-element stereotype and any stereotype specializing it.
   */
  private EObject findStyledElementApplication(Element element, String language) {
    Stereotype parent = getStyledElementStereotype();
    for (EObject application : element.getStereotypeApplications()) {
      Stereotype stereotype = UMLUtil.getStereotype(application);

      if ((stereotype == parent) || stereotype.allParents().contains(parent)) {
        return application;
      }
    }

    return null;
  }

  private Stereotype getStyledElementStereotype() {
    if (styledElementStereotype == null) {
      // get the feature access module
      ClassHandler classHandler;
      try {
        classHandler = UmlLabPlugin.getInstance()
            .getFeatureAccessModule().getClassHandler(STYLED_ELEMENT);

        if (!(classHandler instanceof StereotypeClassHandler)) {
          String msg = String.format(UmlLabMessages.EclipseUMLUtil_5, STYLED_ELEMENT);
          throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_6 + msg);
        }

        styledElementStereotype =
            ((StereotypeClassHandler) classHandler).getStereotype();
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(UmlLabMessages.EclipseUMLUtil_7, e);
      }
    }

    return styledElementStereotype;
  }

  /**
   * A single instance not applied to any element, returned for every element without a styled
   * application. Changes to it are seen by all of them.
   */
  private EObject createStyledElementInstance() {
    if (styledElementInstance == null) {
      EClass eclass = getStyledElementStereotype().getDefinition();
      styledElementInstance = eclass.getEPackage().getEFactoryInstance().create(eclass);

      // don't dispose this because we plan to reuse it
    }

    return styledElementInstance;
  }

  private EObject findPackageStyledElement(org.eclipse.uml2.uml.Package pkg, String language) {
    if (pkg == null) {
      return null;
    }

    EObject result = findStyledElementApplication((Element) pkg, language);

    return (result != null) ? result : createStyledElementInstance();
  }

  /**
   * An existing styled stereotype is unapplied before the new one is applied. The new one is not
   * applied when the value resolved from owners or the package already equals newValue.
   */
  public void setStyledElementStereotype(Element element, Stereotype newValue) {
    ElementUtil.ensureStereotype(newValue, element);

    // unapply if necessary
    EObject existingApplication = findStyledElementApplication(element, "java");

    if (existingApplication == newValue) {
      // no change
      return;
    }

    if (existingApplication != null) {
      Stereotype oldValue = UMLUtil.getStereotype(existingApplication);
      if (oldValue == newValue) {
        return;
      }
      element.unapplyStereotype(oldValue);
    }

    // if the element inherits the new value from the package, don't apply it
    Stereotype inherited = UMLUtil.getStereotype(getStyledElement(element, "java"));
    Stereotype defaultValue = getStyledElementStereotype();
    if ((inherited != newValue)
        || ((inherited == null) && (defaultValue != newValue))) {
      // not inherited
      element.applyStereotype(newValue);
    }
  }

  /**
   * Nothing happens when a profile with that name is already applied; otherwise it is loaded
   * through the manager service and applied.
   */
  public static void applyLibraryProfile(org.eclipse.uml2.uml.Package pkg, IProgressMonitor monitor) {
    Profile profile = pkg.getAppliedProfile(PROFILE_NAME);

    if (profile == null) {
      // Load profile first
      profile =
          
              UmlLabPlugin.getInstance()
                  .loadProfile(
                      PROFILES_PATHMAP + PROFILE_FILE_NAME,
                      monitor);

      if (!pkg.getAppliedProfiles().contains(profile)) {
        pkg.applyProfile(profile);
      }
    }
  }

  private ResourceSet getResourceSetOf(org.eclipse.uml2.uml.Package pkg) {
    ResourceSet result = null;

    Resource resource = pkg.eResource();
    if (resource != null) {
      result = resource.getResourceSet();
    }

    return result;
  }

  /**
   * The package is changed only through an undoable edit operation, and not at all when String is
   * already imported. Operation failures are rethrown unchecked. The library model is returned in
   * either case.
   */
  public Model importStringType(final org.eclipse.uml2.uml.Package pkg) {
    final ResourceSet resourceSet = getResourceSetOf(pkg);

    // Load UML primitive values
    URI uri =
        URI.createURI("pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml");

    Model model = loadModel(resourceSet, uri);
    final Type stringType = model.getOwnedType("String");

    // don't bother if it's already there
    if (pkg.getElementImport(stringType) == null) {
      // need to modify the package, so do it in a command
      try {
        OperationExecutor.getInstance().runOperation(
            new UmlCommand<UmlCommand.UmlCommandArguments>(UmlLabMessages.EclipseUMLUtil_8, null) {
          @Override
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable context)
                  throws CoreException {
            // Import primitive string type which will be found in the primitive values model
            pkg.createElementImport(stringType);

            return Status.OK_STATUS;
          }
        }, null, StatusLog.getCurrent());
      } catch (OperationExecutor.OperationException e) {
        throw new RuntimeException(e);
      }
    }

    return model;
  }

  /**
   * An existing import of "boolean" counts as all Java primitives imported; otherwise every
   * PrimitiveType of the library is imported.
   */
  public Model importJavaPrimitiveTypes(final org.eclipse.uml2.uml.Package pkg) {
    final ResourceSet resourceSet = getResourceSetOf(pkg);

    // Load Java primitive types
    URI uri =
        URI.createURI("pathmap://UML_LIBRARIES/JavaPrimitiveTypes.library.uml");

    final Model javaModel = loadModel(resourceSet, uri);
    final Type booleanType = javaModel.getOwnedType("boolean");

    // don't bother if it's already there
    if (pkg.getElementImport(booleanType) == null) {
      // need to modify the package, so do it in a command
      try {
        OperationExecutor.getInstance().runOperation(
            new UmlCommand<UmlCommand.UmlCommandArguments>(UmlLabMessages.EclipseUMLUtil_9, null) {
          @Override
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable context)
                  throws CoreException {
            for (Element next : javaModel.getOwnedElements()) {
              if (next instanceof PrimitiveType) {
                final PrimitiveType type = (PrimitiveType) next;

                // Import the primitive type found in the Java primitive types model
                pkg.createElementImport(type);
              }
            }
            return Status.OK_STATUS;
          }
        }, null, StatusLog.getCurrent());
      } catch (OperationExecutor.OperationException e) {
        throw new RuntimeException(e);
      }
    }

    return javaModel;
  }

  /**
   * Loading changes the resource set, so under an editing domain it runs inside a transaction.
   * Returns the first Model in the resource, or null.
   */
  private Model loadModel(final ResourceSet resourceSet, final URI modelURI) {
    if (TransactionUtil.getEditingDomain(resourceSet) != null) {
      return TransactionUtils.executeResult(new SafeRunnable.ResultRunnable<Model>() {
        @Override
        public Model calculate() {
          return loadRootModel();
        }

        public Model loadRootModel() {
          Resource resource = resourceSet.getResource(modelURI, true);
          return (Model)
              EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.MODEL);
        }
      }).getResult();
    } else {
      Resource resource = resourceSet.getResource(modelURI, true);
      return (Model)
          EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.MODEL);
    }
  }

  /**
   * Facade to add top level access to {@link ElementOperations}.
   *
   */
  public static class ElementOperationsFacade extends ElementOperations {

    /**
     * Retrieves the {@link EClass} definition of a {@link Stereotype} applied to the given
     * specific element.
     *
     * @param baseElement
     *            a specific element to which the stereotype is applied
     * @param stereotype
     *            a stereotype for which to retrieve the eClass
     * @return the {@link EClass} definition
     */
    public static EClass getDefinition(Element baseElement, Stereotype stereotype) {
      return ElementOperations.getDefinition(baseElement, stereotype);
    }

    /**
     * Destroys the specified {@link EObject} and detaches the object.
     *
     * @param elem
     *            the {@code EObject} to destroy
     */
    protected static void destroy(EObject elem) {
      ElementOperations.destroy(elem);
    }

  }

  /**
   * Subclassing exposes UMLUtil's protected static helpers.
   */
  public static class UmlUtilFacade extends UMLUtil {

    public static final String ANNOTATION__SUBSETS = "subsets";

    public static final String ANNOTATION__DUPLICATES = "duplicates";

    public static final String ANNOTATION__UNION = "union";

    public static final String ANNOTATION__REDEFINES = "redefines";

    /**
     * Facades {@link UMLUtil#getNearestBaseElement(org.eclipse.emf.ecore.EObject, boolean)}.
     *
     * @param eObject the {@link EObject} to get base element of
     * @param resolve whether to resolve {@link EObject} to base element
     * @return a base element
     * @see UMLUtil#getNearestBaseElement(org.eclipse.emf.ecore.EObject, boolean)
     */
    public static Element getNearestBaseElement(EObject eObject, boolean resolve) {
      return UMLUtil.getNearestBaseElement(eObject, resolve);
    }

    /**
     * Facades {@link UMLUtil#getOwningElement(Element, EClass, boolean)}.
     *
     * @param baseElement an {@link Element}
     * @param umlType the EClass of the requested owning element
     * @param resolve whether to resolve {@code baseElement}
     * @return the owning element of the given type
     * @see UMLUtil#getOwningElement(Element, EClass, boolean)
     */
    public static Element getOwningElement(Element baseElement, EClass umlType, boolean resolve) {
      return UMLUtil.getOwningElement(baseElement, umlType, resolve);
    }

    /**
     * Gets the model element corresponding to a meta-model element.
     *
     * @param metaElement
     *            the {@link ENamedElement} meta-element whose model element is desired.
     * @param context
     *            an object whose {@link EObject#eResource eResource} is a UML 2 model resource from which the model elements are
     *            resolved
     * @return the model element corresponding to {@code metaElement}, or {@code null} if not found
     */
    public static NamedElement getNamedElement(ENamedElement metaElement, EObject context) {
      return UMLUtil.getNamedElement(metaElement, context);
    }

    /**
     * Finds named elements having the specified {@code name}, optionally restricted to some {@code umlType}, the name matching
     * optionally {@code ignoreCase}, within a collection of {@code namedElements}.
     *
     * @param <NE>
     *            the generic named element type
     * @param namedElements
     *            the collection of named elements to search
     * @param name
     *            the name that the resulting named elements shall have
     * @param ignoreCase
     *            <code>true</code> for searching case insensitive; <code>false</code> for searching case sensitive
     * @param umlType
     *            the optional {@link EClass} of which the found elements each shall be an instance of (may include subsets)
     * @param result
     *            a list, preferably a set, of matching elements to which the search results are appended
     * @return the list of all matching named elements
     */
    public static <NE extends NamedElement> Collection<NE> findNamedElements(
            Collection<? extends EObject> namedElements, String name, boolean ignoreCase, EClass umlType,
            Collection<NE> result) {
      return UMLUtil.findNamedElements(namedElements, name, ignoreCase, umlType, result);
    }

  }

  /**
   * Finds the members of {@code collectionType} having the specified {@code name}, optionally
   * restricted to some {@code umlType}, the name matching optionally {@code ignoreCase}.
   *
   * @param <NE> the generic named element type
   * @param collectionType the namespace whose members are searched
   * @param name the name that the resulting named elements shall have
   * @param ignoreCase <code>true</code> for searching case insensitive; <code>false</code> for
   *        searching case sensitive
   * @param umlType the {@link EClass} of which the found elements each shall be an instance
   * @return an unmodifiable list of all matching named elements
   */
  public static <NE extends NamedElement> Collection<NE> findMembers(Namespace collectionType,
      String name, boolean ignoreCase, EClass umlType) {
    // An empty name, or a metaclass that is not a NamedElement, gives an empty list. Matches are
    // kept once each by identity.
    if ((name == null) || (name.length() == 0)
        || !UMLPackage.Literals.NAMED_ELEMENT.isSuperTypeOf(umlType)) {
      // this method only searches named elements. The meta-class shall be
      // a super-type of named element
      return ECollections.emptyEList();
    }

    EList<NamedElement> members = collectionType.getMembers();

    if (members.isEmpty()) {
      return ECollections.emptyEList();
    }

    EList<NE> matches = new UniqueEList.FastCompare<>();

    UmlUtilFacade.findNamedElements(members, name, ignoreCase, umlType, matches);

    return ECollections.unmodifiableEList(matches);
  }

  /**
   * Finds elements having the specified {@code id}, within a {@code resourceSet}. It cannot be
   * assumed that any particular element id is unique and so the search may return multiple elements.
   * Therefore, the result is a <em>collection</em> to contain all matches.
   * 
   * @param resourceSet the resource set in which to search
   * @param id the element ID to search
   * @return the collection of found elements
   */
  public static Collection<Element> findElements(ResourceSet resourceSet, String id) {
    // Each resource resolves id as a fragment, so each resource contributes at most one element.
    Collection<Element> result = new ArrayList<Element>();

    for (Iterator<Resource> it = resourceSet.getResources().iterator(); it.hasNext();) {
      Resource resource = it.next();

      EObject obj = resource.getEObject(id);
      if (obj instanceof Element) {
        result.add((Element) obj);
      }
    }

    return result;
  }

  /**
   * Queries the {@link Profile} in which the specified {@link Element} is defined.
   *
   * @param element
   *            the element that may be defined in a profile
   * @return the element's defining profile, or <code>null</code> if the element is not defined in a
   *         profile
   */
  public static Profile getOwningProfile(Element element) {
    if (element instanceof Profile) {
      return (Profile) element;
    }

    return (Profile) UmlUtilFacade.getOwningElement(element,
        UMLPackage.Literals.PROFILE, true);
  }

  /**
   * Gets the outermost package of the model that an adaptable, such as an editor, shows.
   *
   * @param adaptable The adaptable, adapted to a package.
   * @return The root package or <code>null</code> if it adapts to no package.
   */
  public static org.eclipse.uml2.uml.Package getModelRoot(IAdaptable adaptable) {
    org.eclipse.uml2.uml.Package result = (adaptable == null) ? null
        : adaptable.getAdapter(org.eclipse.uml2.uml.Package.class);
    while ((result != null) && (result.getNestingPackage() != null)) {
      result = result.getNestingPackage();
    }
    return result;
  }

  public static org.eclipse.uml2.uml.Package getPackageOf(Element object) {
    return ElementUtil.getPackage(object);
  }

  public static DiagramGraph getDiagramOf(DiagramObject object) {
    DiagramGraph result = null;

    for (EObject next = object; next != null; next = next.eContainer()) {
      if (next instanceof DiagramGraph) {
        result = (DiagramGraph) next;
        break;
      }
    }

    return result;
  }

  /**
   * The extension becomes a root of the base's resource, so it is saved with it. A base with no
   * resource leaves the extension where it is.
   */
  public void setBaseElement(EObject ext, Element base) {
    Resource ownerResource = base.eResource();

    // ensure the extension element is in the resource of the base element
    if (ownerResource != null) {
      ownerResource.getContents().add(ext);
    }
    UMLUtil.setBaseElement(ext, base);
  }

  /**
   * Package names are prepended outward. For example, EClass "Class" in package "uml" gives
   * "uml::Class".
   */
  public String getQualifiedTypeName(EObject object) {
    EClass eClass = object.eClass();

    String result = eClass.getName();

    for (EPackage ePackage = eClass.getEPackage(); ePackage != null; ePackage =
        ePackage.getESuperPackage()) {
      result = ePackage.getName() + "::" + result;
    }

    return result;
  }

  /**
   * Replaces a class by an interface, moving its features and relationships to the interface.
   *
   * @param superType the class to replace
   * @return the new interface
   */
  public static Interface getInterfaceOf(org.eclipse.uml2.uml.Class superType) {
    return (Interface) replaceType(superType, UMLPackage.Literals.INTERFACE);
  }

  /**
   * Replaces an interface by a class, moving its features and relationships to the class.
   *
   * @param interf the interface to replace
   * @return the new class
   */
  public static org.eclipse.uml2.uml.Class getClassOf(Interface interf) {
    return (org.eclipse.uml2.uml.Class) replaceType(interf, UMLPackage.Literals.CLASS);
  }

  /**
   * Replaces a type with one of another metaclass, in this order. First a same-named type is
   * created in the same package, so two types share the name until the old one is destroyed. Next
   * the Class/Interface relationships are collected; this must happen before copyFeatures, because
   * copyFeatures redirects every usage of the old element to the new one. Then features and usages
   * are copied, the relationships are converted, the old element is destroyed, and only then are
   * listeners told. Relationships are collected only for Class-to-Interface and
   * Interface-to-Class; any other pair only gets its features copied.
   */
  @SuppressWarnings("deprecation")
  public static Type replaceType(Type element, EClass toType) {
    Type replaced;

    org.eclipse.uml2.uml.Package container = element.getPackage();
    replaced =
        container.createOwnedType(
            element.getName(), toType);

    Map<InterfaceRealization, Boolean> toRemoveInterfaceRealizations =
        new LinkedHashMap<InterfaceRealization, Boolean>();
    Map<Generalization, Boolean> toRemoveGeneralizations =
        new LinkedHashMap<Generalization, Boolean>();

    if ((element instanceof org.eclipse.uml2.uml.Class) && (replaced instanceof Interface)) {
      for (Iterator<InterfaceRealization> it =
                   ((org.eclipse.uml2.uml.Class) element).getInterfaceRealizations().iterator(); it
                   .hasNext(); ) {
        InterfaceRealization interfaceRealization = it.next();
        // true marks a relationship owned by the replaced class itself. The new interface will
        // generalize the former contract instead.
        toRemoveInterfaceRealizations.put(interfaceRealization, true);
      }

      EList<DirectedRelationship> generalizations =
          ((org.eclipse.uml2.uml.Class) element).getTargetDirectedRelationships(UMLPackage.Literals.GENERALIZATION);

      if (!generalizations.isEmpty()) {
        for (Iterator<DirectedRelationship> it = generalizations.iterator(); it.hasNext(); ) {
          DirectedRelationship directedRelationship = it.next();
          // false marks a class that specialized the replaced class. That class becomes the client
          // of an interface realization of the new interface.
          toRemoveGeneralizations.put((Generalization) directedRelationship, false);
        }
      }

    } else if ((replaced instanceof org.eclipse.uml2.uml.Class) && (element instanceof Interface)) {

      for (Iterator<Generalization> iterator2 =
                   ((Interface) element).getGeneralizations().iterator(); iterator2
                   .hasNext(); ) {
        Generalization generalization = iterator2.next();
        // true: the interface's own generalizations turn into realizations by the new class of the
        // former general, provided it is an Interface.
        toRemoveGeneralizations.put(generalization, true);
      }

      EList<DirectedRelationship> interfaceRealizations =
          ((Interface) element)
              .getTargetDirectedRelationships(UMLPackage.Literals.INTERFACE_REALIZATION);

      if (!interfaceRealizations.isEmpty()) {
        for (Iterator<DirectedRelationship> it = interfaceRealizations.iterator(); it.hasNext(); ) {
          DirectedRelationship directedRelationship = it.next();
          // false: classifiers that realized the interface are turned into specializations of the
          // new class.
          toRemoveInterfaceRealizations.put(
              (InterfaceRealization) directedRelationship, false);
        }
      }
    }

    // XXX - Needs more general implementation for now only handle with all required data for our
    // tool copy all general features
    copyFeatures(element, replaced);

    // Convert interface realizations to generalizations
    for (InterfaceRealization interfaceRealization : toRemoveInterfaceRealizations.keySet()) {
      Boolean isFirstClient = toRemoveInterfaceRealizations.get(interfaceRealization);
      toGeneralization(interfaceRealization, (Classifier) replaced, isFirstClient);
    }

    // Convert generalizations to interface realizations
    for (Generalization generalization : toRemoveGeneralizations.keySet()) {
      Boolean isFirstClient = toRemoveGeneralizations.get(generalization);
      toInterfaceRealization(generalization, (Classifier) replaced, isFirstClient);
    }

    element.destroy();

    List<TypeReplacementListener> list = getInstance().listeners;
    if (list != null) {
      for (TypeReplacementListener typeReplacementListener : list) {
        typeReplacementListener.onTypeReplaced(element, replaced);
      }
    }

    // Return new element
    return replaced;
  }

  /**
   * isFirstClient true: the new classifier generalizes the realization's contract. false: the
   * implementing classifier generalizes the new classifier. It returns null and leaves the
   * realization in place when it has no implementing classifier.
   */
  private static Generalization toGeneralization(
      InterfaceRealization interfaceRealization, Classifier element, boolean isFirstClient) {
    Generalization ret = null;
    BehavioredClassifier client = interfaceRealization.getImplementingClassifier();

    if (isFirstClient) {
      ret = element.createGeneralization(interfaceRealization.getContract());
    } else {
      if (client == null) {
        return null;
      }

      ret = client.createGeneralization(element);
    }

    // XXX - Needs more general implementation for now only handle with all required data for our
    // tool copy all general features
    copyFeatures(interfaceRealization, ret);

    // Destroy the old interface realization
    interfaceRealization.destroy();

    return ret;
  }

  /**
   * isFirstClient true: the new classifier realizes the former general. false: the former specific
   * realizes the new classifier. It only acts when the client is a BehavioredClassifier and the
   * contract an Interface. Otherwise it returns null and leaves the generalization untouched.
   */
  private static InterfaceRealization toInterfaceRealization(
      Generalization generalization, Classifier classifier, boolean isFirstClient) {
    Classifier client = isFirstClient ? classifier : generalization.getSpecific();

    Classifier contract = isFirstClient ? generalization.getGeneral() : classifier;

    InterfaceRealization ret = null;

    if ((client instanceof BehavioredClassifier) && (contract instanceof Interface)) {
      ret = ((BehavioredClassifier) client).createInterfaceRealization(null, (Interface) contract);

      // Copy features from generalization to InterfaceRealization, needs more general
      // implementation for now only handle with all required data for our tool
      copyFeatures(generalization, ret);

      // Destroy the old generalization
      generalization.destroy();
    }

    return ret;
  }

  /**
   * Copies the source's changeable features onto the target, then points every usage of the source
   * at the target. Usages are collected first, and only within the source's resource, so
   * references from other resources keep pointing at the source.
   */
  private static void copyFeatures(EObject sourceElement, EObject targetElement) {
    EClass targetEClass = targetElement.eClass();

    // Save usages of original element, needs to re apply values
    Collection<EStructuralFeature.Setting> usages =
        EcoreUtil.UsageCrossReferencer.find(sourceElement, sourceElement.eResource());

    // Copy all changeable features
    for (Iterator<EStructuralFeature> iterator =
                 sourceElement.eClass().getEAllStructuralFeatures().iterator(); iterator.hasNext(); ) {
      EStructuralFeature sourceFeature = iterator.next();
      EStructuralFeature targetFeature = null;

      // The same feature object is reused when the target class has it. Otherwise a feature with
      // the same name is looked up, and the value is skipped if none exists.
      if (sourceFeature.getContainerClass().isAssignableFrom(targetEClass.getInstanceClass())) {
        targetFeature = sourceFeature;
      } else {
        targetFeature = targetEClass.getEStructuralFeature(sourceFeature.getName());
      }

      if (sourceFeature.isChangeable() && (targetFeature != null)) {
        Object value = sourceElement.eGet(sourceFeature, false);

        Object defaultValue = targetFeature.getDefaultValue();
        // Ensure only copies not default values
        if (!(((value instanceof Collection) && ((Collection<?>) value).isEmpty())
            && (defaultValue == null))
            && ((value == null) ? (defaultValue != null) : !value.equals(defaultValue))) {
          targetElement.eSet(targetFeature, value);
        }
      }
    }

    // Set new value in all usages
    for (Iterator<EStructuralFeature.Setting> iterator2 = usages.iterator(); iterator2.hasNext(); ) {
      EStructuralFeature.Setting setting = iterator2.next();
      EStructuralFeature feature = setting.getEStructuralFeature();

      // Only settings whose feature type accepts the target's class are rewritten. Other usages
      // keep referring to the source.
      if (feature.isChangeable()
          && feature.getEType().getInstanceClass().isAssignableFrom(targetEClass.getInstanceClass())) {

        if (FeatureMapUtil.isMany(setting.getEObject(), feature)) {

          @SuppressWarnings("unchecked")
          List<Object> feats = (List<Object>) setting.get(false);
          // The target takes the source's position in the list. It is not inserted when it is
          // already present, which keeps unique lists valid.
          int index = feats.indexOf(sourceElement);
          feats.remove(index);

          if (!feats.contains(targetElement)) {
            feats.add(index, targetElement);
          }
        } else {
          setting.set(targetElement);
        }
      }
    }
  }

  /**
   * Creates an unnamed association whose extra end is typed by the property's owning classifier.
   * It is placed in the property's package, or else the classifier's. «Reference» is applied only
   * where it is applicable. Returns null when no association is needed or the owner is not a
   * Classifier.
   */
  public static Association createAssociationFor(Property outgoing) {
    Association association = null;
    if (needsAssociation(outgoing)) {
      final EObject eContainer = outgoing.eContainer();
      if (eContainer instanceof Classifier) {
        final Classifier clas = (Classifier) eContainer;
        association = UMLFactory.eINSTANCE.createAssociation();
        association.setName("");

        // Opposite end typed by the owning classifier
        association.createOwnedEnd("", clas);

        outgoing.setAssociation(association);
        final org.eclipse.uml2.uml.Package nearestPackage =
            outgoing.getNearestPackage();
        association.setPackage(nearestPackage != null ? nearestPackage : ElementUtil
            .getPackage(clas));

        final Stereotype reference = association.getApplicableStereotype(REFERENCE);
        if (reference != null) {
          association.applyStereotype(reference);
        }
      }
    }
    return association;
  }

  public static boolean needsAssociation(Property outgoing) {
    final Type type = outgoing.getType();
    return (outgoing.getAssociation() == null) && (type != null)
        && !(type instanceof PrimitiveType) && !(type instanceof DataType);
  }

  /**
   * The UML annotation is removed only once it has no contents, references or details left.
   */
  public void removeKeywordAndAnnotation(Element element, String keyword) {
    element.removeKeyword(keyword);
    EAnnotation annotation = element.getEAnnotation(UML_2_0_0_NS_URI);
    if ((annotation != null) && annotation.getContents().isEmpty()
        && annotation.getReferences().isEmpty() && annotation.getDetails().isEmpty()) {
      element.getEAnnotations().remove(annotation);
    }
  }

  /**
   * Get root package of given resource.
   *
   * @param resource The resource of the package.
   * @return The root package or <code>null</code> if no package found.
   */
  public static org.eclipse.uml2.uml.Package getRootPackage(Resource resource) {
    EList<EObject> contents = resource.getContents();
    for (EObject eObject : contents) {
      if (eObject instanceof org.eclipse.uml2.uml.Package) {
        return (org.eclipse.uml2.uml.Package) eObject;
      }
    }

    return null;
  }

  /**
   * Reload the specified resources.
   *
   * @param resources The resources to reload.
   */
  public void reloadResources(List<Resource> resources) {
    // Reload order matters. Profile applications are stashed and their profile definitions
    // unregistered before anything is unloaded. Profile resources are then loaded before all
    // others, so that stereotype applications in ordinary models resolve against the new
    // definitions. Finally the definitions are registered again and the stashed applications are
    // re-applied.
    List<Profile> profiles = new ArrayList<Profile>();
    List<Resource> profileResources = new ArrayList<Resource>();
    List<Resource> otherResources = new ArrayList<Resource>();
    for (Resource resource : resources) {
      org.eclipse.uml2.uml.Package root = getRootPackage(resource);
      if (root instanceof Profile) {
        Profile profile = (Profile) root;
        profiles.add(profile);
        profileResources.add(resource);
      } else {
        otherResources.add(resource);
      }
    }

    ProfileResolver profileStash = null;
    if (!profiles.isEmpty()) {
      Profile example = profiles.get(0);
      // All profiles are assumed to share the first profile's resource set. The reloaded resources
      // are passed as excluded: applications inside them are reloaded from file, not stashed.
      profileStash = new ProfileResolver(example.eResource().getResourceSet(), resources);
      for (Profile profile : profiles) {
        profileStash.collectProfile(profile);
      }

      // Prepare applications
      profileStash.prepareApplications();

      // Unregister the profile definitions
      profileStash.unregisterAll();
    }

    // Unload all resources
    for (Resource resource : resources) {
      resource.unload();
    }

    for (Resource resource : profileResources) {
      try {
        // A failed load is logged and the remaining resources are still reloaded.
        resource.load(resource.getResourceSet().getLoadOptions());
      } catch (IOException e) {
        StatusLog.getCurrent().log(
            new Status(IStatus.ERROR, "com.velmetia.umllab", "Error reloading "
                + resource.getURI(), e));
      }
    }

    for (Resource resource : otherResources) {
      try {
        resource.load(resource.getResourceSet().getLoadOptions());
      } catch (IOException e) {
        StatusLog.getCurrent().log(
            new Status(IStatus.ERROR, "com.velmetia.umllab", "Error reloading "
                + resource.getURI(), e));
      }
    }

    if (profileStash != null) {
      // Re-register the profile definitions
      profileStash.reregisterProfiles();

      // Finish applications
      profileStash.finishApplications();
    }
  }

  /**
   * Defines the given profile and replaces the proxies referencing it with its Ecore definition.
   *
   * @param referencedProfile the profile to define
   */
  public void defineProfile(Profile referencedProfile) {
    // The profile must have a non-empty qualified name, otherwise IllegalStateException. The old
    // definition is proxified and its XML IDs and NS URI are saved by qualified key. The profile
    // is then defined anew and those IDs and the NS URI are put back on the new definition.
    if (!UML2Util.isEmpty(referencedProfile.getQualifiedName())) {

      // Undefine the profile and replace proxies referencing it with its Ecore definition
      ProfileResolver profileStash =
          new ProfileResolver(referencedProfile.eResource().getResourceSet());
      profileStash.collectProfile(referencedProfile);
      profileStash.applyDefinitions();

    } else {
      throw new IllegalStateException(UmlLabMessages.EclipseUMLUtil_10);
    }
  }

  /**
   * Collects profiles, including the profiles their definitions reference, and maps Ecore
   * definition elements to their UML elements. It also snapshots the stereotype applications of
   * those definitions, so they can be detached before redefinition and re-created afterwards.
   */
  private class ProfileResolver {

    final class SavedProfile {

      String nsUri;

      Map<String, String> idsByQualifiedName = new LinkedHashMap<String, String>();

    }

    final ResourceSet resourceSet;

    final Map<EObject, NamedElement> namedElements = new LinkedHashMap<EObject, NamedElement>();

    final Map<EObject, StereotypeApplication> stereotypeApplications =
        new LinkedHashMap<EObject, StereotypeApplication>();

    final List<Profile> profiles = new ArrayList<Profile>();

    final Collection<Resource> excludedResources;

    ProfileResolver(ResourceSet resourceSet, Collection<Resource> excluded) {
      this.resourceSet = resourceSet;
      this.excludedResources = excluded;
    }

    ProfileResolver(ResourceSet resourceSet) {
      this(resourceSet, null);
    }

    /**
     * IDs must be saved, and applications detached, before the old definitions are proxified and
     * replaced. restoreProfiles depends on that state.
     */
    public void applyDefinitions() {
      Map<Profile, SavedProfile> saved = new LinkedHashMap<Profile, SavedProfile>();
      saveProfileIds(saved);
      restoreProfiles(saved);
    }

    public StereotypeApplication getOrCreateApplication(EObject element) {
      StereotypeApplication result = stereotypeApplications.get(element);

      if (result == null) {
        result = new StereotypeApplication(this, element);

        stereotypeApplications.put(element, result);
      }

      return result;
    }

    public void restoreProfiles(Map<Profile, SavedProfile> saved) {
      for (Profile next : profiles) {
        // restoreProfile accepts a null saved entry; it then assigns a fresh NS URI.
        restoreProfile(next, saved.get(next));
      }

      // Finish applying all applications
      finishApplications();
    }

    protected void prepareApplications() {
      for (StereotypeApplication next : stereotypeApplications.values()) {
        next.detach();
      }
    }

    /**
     * The copies of all applications are created and attached in the first pass. IDs follow in a
     * second pass, because restoreCopyId skips copies that are not yet contained in a resource.
     */
    protected void finishApplications() {
      for (StereotypeApplication next : stereotypeApplications.values()) {
        next.copyValues();

        next.attachCopy();
      }

      for (StereotypeApplication next : stereotypeApplications.values()) {
        next.restoreCopyId();
      }
    }

    public void unregisterAll() {
      for (Profile next : profiles) {
        unregisterPackage(next);
      }
    }

    /**
     * Removes the definition by NS URI from the registry of its own resource set. A definition
     * outside any resource set is removed from the global registry.
     */
    protected void unregisterPackage(Profile next) {
      EPackage definition = next.getDefinition();

      if (definition != null) {
        Resource resource = definition.eResource();
        ResourceSet resourceSet = (resource == null) ? null : resource.getResourceSet();
        (resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry())
            .remove(definition.getNsURI());
      }
    }

    public void reregisterProfiles() {
      for (Profile next : profiles) {
        reregisterProfile(next);
      }
    }

    /**
     * A profile that is not defined after reloading is defined again with a generated NS URI.
     * Otherwise its loaded definition is registered.
     */
    protected void reregisterProfile(Profile profile) {
      if (profile.eIsProxy()) {
        profile = (Profile) EcoreUtil.resolve(profile, resourceSet);
      }

      EPackage definition = profile.getDefinition();

      if (definition == null) {
        // Profile not defined properly
        restoreProfile(profile, null);
      } else {
        registerPackage(definition);
      }
    }

    protected void registerPackage(EPackage definition) {
      if (definition != null) {
        Resource resource = definition.eResource();
        ResourceSet resourceSet = (resource == null) ? null : resource.getResourceSet();
        (resourceSet == null ? EPackage.Registry.INSTANCE : resourceSet.getPackageRegistry())
            .put(definition.getNsURI(), definition);

        // Notify factory modules
        notifyFactoryModules(definition);
      }
    }

    public void saveProfileIds(Map<Profile, SavedProfile> saved) {
      // Applications are detached and proxified before the definitions they are instances of are
      // proxified below.
      prepareApplications();

      for (Profile next : profiles) {
        SavedProfile savedProfile = new SavedProfile();

        saved.put(next, savedProfile);

        saveProfile(next, savedProfile);
      }
    }

    /**
     * IDs are keyed by qualified text rather than by object, because the objects are replaced by
     * define() and only their qualified names match afterwards.
     */
    protected void saveProfile(Profile profile, SavedProfile saved) {
      // Definition exists
      if (profile.isDefined()) {
        // Unregister the definition
        unregisterPackage(profile);

        EPackage definition = profile.getDefinition();

        // Save NsURI, if any
        saved.nsUri = definition.getNsURI();

        // Save ids of package
        Resource resource = definition.eResource();
        if (resource instanceof XMLResource) {
          XMLResource xmlRes = (XMLResource) resource;

          saveId(saved.idsByQualifiedName, xmlRes, definition);

          for (Iterator<EObject> it = definition.eAllContents(); it.hasNext(); ) {
            EObject next = it.next();

            saveId(saved.idsByQualifiedName, xmlRes, next);
          }
        }

        // Proxify package as it will be released
        // In case of legacy ecore definition, the package is inside the annotation details
        if ((definition.eContainer() != null)
            && EcorePackage.Literals.EANNOTATION.isInstance(definition.eContainer())) {
          EAnnotation eAnnotation = (EAnnotation) definition.eContainer();

          if (resource instanceof XMLResource) {
            XMLResource xmlRes = (XMLResource) resource;
            saveId(saved.idsByQualifiedName, xmlRes, eAnnotation);
          }

          // Proxify package inside annotation
          UmlLabUtil.this.proxify(eAnnotation);

          profile.getEAnnotations().remove(eAnnotation);
        } else {
          // Proxify plain package entry
          UmlLabUtil.this.proxify(definition);
        }
      }
    }

    private void saveId(Map<String, String> saved, XMLResource resource, EObject forElement) {
      String id = resource.getID(forElement);
      if (id != null) {
        saved.put(getQualifiedKey(forElement), id);
      }
    }

    /**
     * Annotations have no name; their source stands in as the path segment, so each keeps a
     * distinct key.
     */
    private String getQualifiedKey(EObject eObject) {
      return UMLUtil.getQualifiedText(eObject, new UMLUtil.QualifiedTextProvider() {
        @Override
        public String getText(EObject eObject) {
          if (eObject instanceof EAnnotation) {
            return ((EAnnotation) eObject).getSource();
          }

          return super.getText(eObject);
        }
      });
    }

    /**
     * Each profile is collected once, even if it is reached again through references. Proxies and
     * undefined profiles are recorded but not scanned, since there is no definition to scan.
     */
    public void collectProfile(Profile profile) {
      // Is this one already collected?
      if (profiles.contains(profile)) {
        return;
      }

      profiles.add(profile);

      // Profile proxy or not initialized
      if (profile.eIsProxy() || !profile.isDefined()) {
        return;
      }

      List<StereotypeApplication> pending = new ArrayList<StereotypeApplication>();

      // Profile available
      EPackage definition = profile.getDefinition();

      // Go through all package content
      // First check if EAnnotation details
      Iterator<EObject> annotationIt = null;
      if ((definition.eContainer() != null)
          && EcorePackage.Literals.EANNOTATION.isInstance(definition.eContainer())) {
        annotationIt =
            EcoreUtil.getAllContents((EAnnotation) definition.eContainer(), true);
      } else {
        annotationIt = EcoreUtil.getAllContents(definition, true);
      }

      for (Iterator<EObject> it = annotationIt; it.hasNext(); ) {
        EObject nextEObject = it.next();

        if (EcorePackage.Literals.ENAMED_ELEMENT.isInstance(nextEObject)) {
          // Named element
          ENamedElement namedElement = (ENamedElement) nextEObject;

          NamedElement umlElement = UmlUtilFacade.getNamedElement(namedElement, nextEObject);
          if (umlElement != null) {
            namedElements.put(namedElement, umlElement);
          }

          // Collect stereotype application and contained objects
          if (EcorePackage.Literals.ECLASSIFIER.isInstance(nextEObject)) {
            if (EcorePackage.Literals.ECLASS.isInstance(nextEObject)) {
              // Collect the stereotype applications that are instances of this class
              FeatureSupport.ContainedObjects containedObjects =
                  FeatureSupport.findSupport((EClass) nextEObject, FeatureSupport.ContainedObjects.class);

              if (containedObjects != null) {
                for (EObject nextApplication : containedObjects.getObjects()) {
                  // Proxied applications and applications in excluded resources are not stashed.
                  if (!nextApplication.eIsProxy()
                      && ((excludedResources == null) || !excludedResources
                      .contains(nextApplication.eResource()))) {
                    // Collect application
                    pending.add(getOrCreateApplication(nextApplication));
                  }
                }
              }
            }

            // Get all referenced profiles in order to collect them e.g. when classes from remote
            // profiles are referenced
            FeatureSupport.ContainedTypedObjects containedTypedObjects =
                FeatureSupport.findSupport(nextEObject, FeatureSupport.ContainedTypedObjects.class);

            if (containedTypedObjects != null) {
              for (Object next2 : containedTypedObjects.getTypedObjects()) {
                if ((next2 instanceof ENamedElement) || (next2 instanceof EGenericType)) {
                  EObject referenced = (EObject) next2;

                  // Walks up the containers of a referenced type to the first EPackage that is a
                  // profile definition. That profile is collected too, recursively.
                  while (true) {
                    // check for package
                    if (referenced instanceof EPackage) {
                      Profile referencedProfile = UMLUtil.getProfile((EPackage) referenced);
                      if (referencedProfile != null) {
                        collectProfile(referencedProfile);
                        break;
                      }
                    }

                    referenced = referenced.eContainer();

                    if (referenced == null) {
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // The definition maps to the profile itself, so proxies to the old package are redirected as
      // well.
      namedElements.put(definition, profile);
    }

    protected void restoreProfile(Profile profile, SavedProfile saved) {
      XMLResource resource = (XMLResource) profile.eResource();

      // Define the profile
      EPackage definition = profile.define();

      // Annotate the named elements
      annotateNamedElements(profile);

      if (saved != null) {
        restoreId(saved.idsByQualifiedName, resource, definition);

        for (Iterator<EObject> it = definition.eAllContents(); it.hasNext(); ) {
          EObject nextEObject = it.next();

          restoreId(saved.idsByQualifiedName, resource, nextEObject);
        }

        if ((definition.eContainer() != null)
            && EcorePackage.Literals.EANNOTATION.isInstance(definition.eContainer())) {
          EAnnotation eAnnotation = (EAnnotation) definition.eContainer();

          restoreId(saved.idsByQualifiedName, resource, eAnnotation);
        }
      }

      // Create a new NS URI if not available
      String nsUri = (saved != null) ? saved.nsUri : null;

      if (nsUri != null) {
        definition.setNsURI(nsUri);
      } else {
        definition
            .setNsURI("http:///schemas/" + definition.getName() + "/NS/" + Integer.toString(0));

      }

      // Replace references to unresolvable proxies with access to the simple names
      replaceWithDefinitions(profile, definition);

      // Update all named element proxies.
      for (Map.Entry<EObject, NamedElement> next : namedElements.entrySet()) {
        // The key is an old Ecore element. Its proxy URI is set to the new definition element of
        // the same UML element.
        ENamedElement proxyURIinternalEObject = profile.getDefinition(next.getValue());

        if (proxyURIinternalEObject != null) {
          URI proxy = getProxyUri((InternalEObject) proxyURIinternalEObject, resource, null);
          ((InternalEObject) next.getKey()).eSetProxyURI(proxy);
        }
      }

      // Register the package for its references to be properly resolved
      registerPackage(definition);

      // Mark unsettable where default value exists
      markUnsettableAttributes(profile);
    }

    /**
     * Attributes with a default value become unsettable, so an explicitly set value can be told
     * apart from the default. This is not done when the "Ecore" profile is applied.
     */
    private void markUnsettableAttributes(Profile profile) {
      // Only if the Ecore profile is not applied
      if (profile.getAppliedProfile("Ecore") == null) {
        TreeIterator<EObject> allContents = profile.getDefinition().eAllContents();

        while (allContents.hasNext()) {
          EObject next = allContents.next();

          if (next instanceof EClass) {
            EClass eClass = (EClass) next;

            for (Iterator<EAttribute> it = eClass.getEAllAttributes().iterator(); it.hasNext(); ) {
              EAttribute attribute = it.next();

              if (attribute.getDefaultValue() != null) {
                attribute.setUnsettable(true);
              }
            }
          }
        }
      }
    }

    private void restoreId(Map<String, String> saved, XMLResource resource, EObject forElement) {
      String id = saved.get(getQualifiedKey(forElement));
      if (id != null) {
        resource.setID(forElement, id);
      }
    }

    private void notifyFactoryModules(EPackage ePackage) {
      FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
      for (FactoryModule factoryModule : fam.getFactoryModules()) {
        // Notify factory module
        if (factoryModule instanceof PackageRegistryResolver) {
          ((ProfileRegistry) factoryModule).clearCachedPackage(ePackage.getNsURI());
        }
      }
    }

    /**
     * Adds a UML annotation referencing its UML element to every definition element that lacks
     * one. Contents of annotations are pruned and never visited.
     */
    private void annotateNamedElements(Profile profile) {
      // Register UML elements inside definition
      TreeIterator<EObject> allElements = EcoreUtil.getAllProperContents(profile, true);
      while (allElements.hasNext()) {
        EObject next = allElements.next();

        if (UMLPackage.Literals.NAMED_ELEMENT.isInstance(next)) {
          NamedElement namedElement = (NamedElement) next;

          ENamedElement definition = profile.getDefinition(namedElement);
          if (definition != null) {
            // Get single UML annotation
            if (definition.getEAnnotation(UML_2_0_0_NS_URI) == null) {

              // Add annotation to image of the UML element
              EAnnotation uml2EAnnotation = ElementOperations.getEAnnotation(
                  definition, UML_2_0_0_NS_URI, true);
              uml2EAnnotation.getReferences().add(namedElement);
            }
          }
        } else if (EcorePackage.Literals.EANNOTATION.isInstance(next)) {
          // No need to browse inside UML2 definition annotation
          allElements.prune();
        }
      }
    }

  }

  /**
   * Snapshot of one stereotype application. It holds its stereotype, base element, XML ID and
   * feature values keyed by the UML feature. Taken at construction, before the application is
   * detached, so the values outlive the old definition.
   */
  private static class StereotypeApplication {

    private final ProfileResolver resolver;

    private final Classifier stereotype;

    private final EObject application;

    private final Element baseElement;

    private Map<NamedElement, Object> values;

    private EObject copy;

    private final String id;

    StereotypeApplication(ProfileResolver resolver, EObject application) {
      // Application, resolver and a resolvable stereotype are required; a missing one throws
      // NullPointerException.
      if ((application == null) || (resolver == null)) {
        throw new NullPointerException();
      }

      this.resolver = resolver;

      this.application = application;
      this.stereotype =
          (Classifier) UmlUtilFacade
              .getNamedElement(application.eClass(), application);

      if (this.stereotype == null) {
        throw new NullPointerException();
      }

      this.baseElement = UMLUtil.getBaseElement(application);

      values = new LinkedHashMap<NamedElement, Object>();

      XMLResource resource = (XMLResource) application.eResource();
      if (resource == null) {
        this.id = null;
      } else {
        this.id = resource.getID(application);
      }

      // Values are read now because detach() later strips the application from its base.
      read();
    }

    /**
     * A copy made by applyStereotype is already linked to the base. An orphan copy is added to the
     * base's resource and linked there. A copy linked to a different base throws
     * IllegalStateException.
     */
    public void attachCopy() {
      // Re-attach to image (for old UML profiles where applications are not part of base elements)
      if (baseElement != null) {

        EObject copy = getCopy();

        if (copy == null) {
          return;
        }

        Element copyBaseElement = UMLUtil.getBaseElement(copy);

        if (copyBaseElement == null) {

          // If no copy
          // Add to cache
          CacheAdapter.getInstance().adapt(copy);

          // The base should be in a resource
          if (copy != null && baseElement.eResource() != null) {
            baseElement.eResource().getContents().add(copy);
          }

          UMLUtil.setBaseElement(copy, baseElement);
        } else {
          if (copyBaseElement != baseElement) {
            throw new IllegalStateException();
          }
        }
      }
    }

    public void restoreCopyId() {
      if ((id == null) || (copy == null)) {
        return;
      }

      XMLResource xmlRes = (XMLResource) copy.eResource();
      if (xmlRes == null) {
        // the copy is not contained in a resource
        return;
      }

      xmlRes.setID(copy, id);
    }

    /**
     * When the stereotype cannot be unapplied, the application is destroyed directly. An
     * application still in a resource becomes a proxy of its former resource URI plus fragment.
     */
    public void detach() {
      // Detach from its base element
      Element oldBase = UMLUtil.getBaseElement(application);
      if (oldBase != null) {
        try {
          oldBase.unapplyStereotype((Stereotype) stereotype);
        } catch (IllegalArgumentException e) {
          ElementOperationsFacade.destroy(application);
        }
      }

      // Proxify the application
      Resource res = application.eResource();
      if (res != null) {
        URI pathMapUri = res.getURI();
        String uriFragment = res.getURIFragment(application);

        URI proxyURI =
            (pathMapUri != null) ? pathMapUri.appendFragment(uriFragment) : URI.createGenericURI(
                null, null, uriFragment);

        ((InternalEObject) application).eSetProxyURI(proxyURI);
      }
    }

    public EObject getCopy() {
      if (copy == null) {
        copy = createCopy();
      }

      return copy;
    }

    /**
     * Runs at most once: values is set to null first, so a second call does nothing. No copy is
     * made when the stereotype's profile is gone. Each value is re-typed against the definition in
     * the profile that owns that feature, and values of the wrong type are dropped.
     */
    protected void copyValues() {
      // Now apply copy the values back
      Map<NamedElement, Object> saved = values;
      if (saved != null) {
        values = null;

        if (getProfileOf(stereotype) == null) {
          // No application because there is no Stereotype Definition
          return;
        }

        EObject appCopy = getCopy();

        for (Map.Entry<NamedElement, Object> next : saved.entrySet()) {
          NamedElement eAttribute = next.getKey();

          Profile defProfile = getProfileOf(eAttribute);

          ENamedElement definition = null;
          if (defProfile != null) {
            definition = defProfile.getDefinition(eAttribute);
          }

          if (definition != null) {
            // may be null if no one is found
            if (EcorePackage.Literals.ESTRUCTURAL_FEATURE.isInstance(definition)) {
              EStructuralFeature feature = (EStructuralFeature) definition;

              if (feature.getEContainingClass().isInstance(appCopy)) {
                // see if the value is still legit
                EClassifier type = feature.getEType();
                Object value = next.getValue();

                if (feature.isMany()) {
                  @SuppressWarnings("unchecked")
                  EList<Object> list = (EList<Object>) appCopy.eGet(feature);

                  if (value instanceof Collection<?>) {
                    Boolean nullSupported = null;
                    for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext(); ) {
                      Object value1 = getValue(it.next());

                      if (value1 == null) {
                        // The first null value doubles as the probe. If adding it succeeds it
                        // stays in the list and later nulls are added too; if it throws, every
                        // later null is skipped.
                        if (nullSupported == null) {
                          // Initially check whether the list supports null values
                          // Some single lists do not support null values (e.g. list of properties
                          // or ports)
                          try {
                            list.add(null);
                            nullSupported = true;
                          } catch (IllegalArgumentException e) {
                            nullSupported = false;
                          }
                        } else if (nullSupported) {
                          // Only add null values if the list supports them
                          list.add(null);
                        }
                      } else {
                        if (type.isInstance(value1)) {
                          list.add(value1);
                        }
                      }
                    }
                  } else {
                    Object value1 = getValue(value);

                    if (value1 == null) {
                      try {
                        list.add(null);
                      } catch (IllegalArgumentException e) {
                        // the list does not support null values
                      }
                    } else {
                      if (type.isInstance(value1)) {
                        list.add(value1);
                      }
                    }
                  }
                } else {
                  Object value1 = getValue(value);

                  if ((value1 == null) || type.isInstance(value1)) {
                    appCopy.eSet(feature, value1);
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * References to other stashed applications are replaced by their copies, which are created on
     * demand, so values never point at detached applications.
     */
    private Object getValue(Object object) {
      if (object != null) {
        if (EcorePackage.Literals.EOBJECT.isInstance(object)) {
          StereotypeApplication stereotypeApplication =
              resolver.stereotypeApplications.get(object);

          if (stereotypeApplication != null) {
            // Get stereotype application instead of the stereotype itself.
            // As it will be replaced
            object = stereotypeApplication.getCopy();
          }
        }

        return object;
      }
      return null;
    }

    /**
     * Applying the stereotype to the base element is preferred. It fails with
     * IllegalArgumentException when the profile is not applied there, and a bare instance of the
     * definition EClass is created instead. null when the profile or the definition EClass is
     * missing.
     */
    protected EObject createCopy() {
      Profile definitionOfProfile = getProfileOf(stereotype);

      if (definitionOfProfile == null) {
        // Stereotype definition could not be found - could not apply
        return null;
      }

      // Try to apply on the base element if available
      if (baseElement != null) {
        try {
          return baseElement.applyStereotype((Stereotype) stereotype);
        } catch (IllegalArgumentException e) {
          // Profile not applied on image of base element
        }
      }

      // Create an orphan copy
      EClass definition = (EClass) definitionOfProfile.getDefinition(stereotype);

      if (definition == null) {
        // The definition is not available as EClass - return empty
        return null;
      }

      return EcoreUtil.create(definition);
    }

    private Profile getProfileOf(Element attr) {
      // First check for containing profile
      if (attr.eIsProxy()) {
        attr = (Element) EcoreUtil.resolve(attr, resolver.resourceSet);
      }

      Namespace namespace = attr.getNearestPackage();

      while (namespace != null) {
        if (UMLPackage.Literals.PROFILE.isInstance(namespace)) {
          return (Profile) namespace;
        }

        namespace = namespace.getNamespace();
      }

      // No such attribute found - stereotype definition not available
      return null;
    }

    /**
     * Only non-derived features that are set are recorded. The key is a structural feature
     * referenced by the feature's UML annotation; the last one wins. Otherwise the key is looked
     * up by name. Features with no UML counterpart are skipped.
     */
    private void read() {
      // Populate the data
      for (Iterator<EStructuralFeature> it =
                   application.eClass().getEAllStructuralFeatures().iterator(); it.hasNext(); ) {
        EStructuralFeature next = it.next();

        // Check whether some value is set to this feature
        // derived features are excluded
        if (!next.isDerived() && application.eIsSet(next)) {
          // Resolve UML element correspondent
          NamedElement key = null;

          // Check for UML image
          EAnnotation annotation = next.getEAnnotation(UML_2_0_0_NS_URI);
          if (annotation != null) {
            for (Iterator<EObject> it2 = annotation.getReferences().iterator(); it2.hasNext(); ) {
              EObject eObject = it2.next();

              if (UMLPackage.Literals.STRUCTURAL_FEATURE.isInstance(eObject)) {
                key = (StructuralFeature) eObject;
              }
            }
          }

          if (key == null) {
            // Look up the corresponding UML element
            key = UmlUtilFacade.getNamedElement(next, application);

            if (key == null) {
              // No Association available
              // E.g. value belongs to profile definition which is not loaded anymore
              continue;
            }
          }

          // Save value
          Object value = application.eGet(next);

          if (value instanceof Collection) {
            // Create a new list, as it will be changed
            Collection<?> oldValues = (Collection<?>) value;
            // A copy is stored because the live list changes when the application is detached.
            Collection<Object> newValues = new ArrayList<Object>(oldValues);

            value = newValues;
          }

          values.put(key, value);
        }
      }
    }

  }

  /**
   * Stereotype definitions link to their base through references named "base_<Metaclass>"; the
   * first set one holding an Element wins.
   */
  public static Element getBaseElement(EObject eObject) {
    // Find a set reference to the base element
    for (EReference ref : eObject.eClass().getEAllReferences()) {
      if (ref.getName().startsWith("base_") && eObject.eIsSet(ref)) {

        Object base = eObject.eGet(ref);
        if (base instanceof Element) {
          return (Element) base;
        }
      }
    }
    return null;
  }

  /**
   * Convert the everything under the element to a proxy.
   *
   * @param eObject the element to proxify
   */
  public void proxify(EObject eObject) {
    proxifyContents(eObject, (Map<EObject, URI>) null);
  }

  /**
   * Contents are proxified before the object itself. A URI found in proxies overrides the computed
   * one.
   */
  protected void proxifyContents(EObject eObject, Map<EObject, URI> proxies) {
    Iterator<EObject> allContents = EcoreUtil.getAllProperContents(eObject, false);
    Resource oldResource = eObject.eResource();

    while (allContents.hasNext()) {
      EObject next = allContents.next();

      proxifyObject((InternalEObject) next, oldResource, proxies);
    }

    // Proxify the old package itself
    proxifyObject((InternalEObject) eObject, oldResource, proxies);
  }

  private void proxifyObject(InternalEObject next, Resource oldResource, Map<EObject, URI> proxies) {
    URI definitionProxy = getProxyUri(next, oldResource, proxies);

    // Set proxy
    next.eSetProxyURI(definitionProxy);

    // Remove all adapter
    next.eAdapters().clear();
  }

  /**
   * For example, resource "platform:/resource/p/a.uml" with fragment "_x" gives
   * "platform:/resource/p/a.uml#_x". A resource without a URI gives a fragment-only URI.
   */
  protected URI getProxyUri(InternalEObject next, Resource oldResource, Map<EObject, URI> proxies) {
    URI result = (proxies == null) ? null : proxies.get(next);

    if (result == null) {
      // Set new uri
      URI pathMapUri = oldResource.getURI();
      String uriFragment = oldResource.getURIFragment(next);

      result = (pathMapUri != null) ? pathMapUri.appendFragment(uriFragment) : URI
          .createGenericURI(null, null, uriFragment);
    }

    return result;
  }

  // Replace proxies referencing unresolvable proxies
  private void replaceWithDefinitions(Profile old, EPackage newPackage) {
    Map<EClassifier, EClassifier> replacements = new LinkedHashMap<EClassifier, EClassifier>();

    for (Iterator<EObject> it = newPackage.eAllContents(); it.hasNext(); ) {
      EObject nextEObject = it.next();

      if (nextEObject instanceof EClassifier) {
        EClassifier eClassifier = (EClassifier) nextEObject;

        EAnnotation eAnnotation = eClassifier.getEAnnotation(UML_2_0_0_NS_URI);

        EObject referenced = eAnnotation.getReferences().get(0);

        if (referenced.eResource() == old.eResource()) {
          // Reference to the inside of the old package
          continue;
        }

        Element toUnprofile = (Element) referenced;

        // Go up and find the package which has the UML annotation
        org.eclipse.uml2.uml.Package definingPkg = ((toUnprofile).getNearestPackage());

        // Climbs to the outermost package, which is the one carrying the definition annotation.
        while (definingPkg.getOwner() instanceof org.eclipse.uml2.uml.Package) {
          definingPkg =
              (org.eclipse.uml2.uml.Package) definingPkg.getOwner();
        }

        EAnnotation profileAnnotation = definingPkg.getEAnnotation(UML_2_0_0_NS_URI);
        if ((profileAnnotation == null) && (definingPkg instanceof Profile)) {
          Profile dependantProfile = (Profile) definingPkg;

          // Check if dependant profile is not defined, yet
          if (!dependantProfile.isDefined()) {
            // Try to create a definition for this profile
            StatusLog
                .getCurrent()
                .logMessageArgs(StatusMessage.INFO_REFERENCING_UNDEFINED_PROFILE, old.getName(),
                    dependantProfile.getName());

            // Resolve this profile definition
            defineProfile(dependantProfile);

            // Check again
            profileAnnotation = dependantProfile.getEAnnotation(UML_2_0_0_NS_URI);
          }
        }

        // Without Profile no EPackage, without package no EClass
        if (profileAnnotation == null) {
          StatusLog.getCurrent().logMessageArgs(StatusMessage.ERROR_REFERENCING_UNDEFINED_ELEMENT,
              old.getName(),
              (toUnprofile instanceof NamedElement) ? ((NamedElement) toUnprofile)
                  .getQualifiedName() : toUnprofile + " in " + toUnprofile.getNearestPackage());
          // Ignore it
          continue;
        }

        EPackage definingUmlTypePkg = (EPackage) profileAnnotation.getContents().get(0);

        for (Iterator<EObject> it2 = definingUmlTypePkg.eAllContents(); it2.hasNext(); ) {
          EObject umlTypeObj = it2.next();

          if (umlTypeObj instanceof EClass) {
            EClass eClass = (EClass) umlTypeObj;

            EAnnotation eClassAnnotation = eClass.getEAnnotation(UML_2_0_0_NS_URI);
            if (referenced.equals(eClassAnnotation.getReferences().get(0))) {
              replacements.put(eClassifier, eClass);
              break;
            }
          }
        }
      }
    }

    // Replace all references
    if (!replacements.isEmpty()) {
      for (Iterator<EObject> it = newPackage.eAllContents(); it.hasNext(); ) {
        EObject nextEObject = it.next();

        if (nextEObject instanceof ETypedElement) {
          ETypedElement typedElement = (ETypedElement) nextEObject;

          // Replace type if proxy
          EClassifier replacedType = replacements.get(typedElement.getEType());
          if (replacedType != null) {
            // Set already resolved type
            typedElement.setEType(replacedType);
          }

          // Replace generic type if proxy
          EClassifier replacedGenericType = replacements.get(typedElement.getEGenericType());
          if (replacedGenericType != null) {
            // Set already resolved type
            typedElement.setEGenericType((EGenericType) replacedGenericType);
          }
        }

        if (nextEObject instanceof EClass) {
          // Replace Supertypes
          EClass eClass = (EClass) nextEObject;

          // Supertypes are collected first, because the list cannot be changed while it is being
          // iterated.
          List<EClass> replacedSupertypes =
              new ArrayList<EClass>(eClass.getESuperTypes().size());

          for (Iterator<EClass> iterator3 = eClass.getESuperTypes().iterator(); iterator3.hasNext(); ) {
            EClass superType = iterator3.next();

            if (replacements.containsKey(superType)) {
              replacedSupertypes.add(superType);
            }
          }

          for (EClass replacedSuperType : replacedSupertypes) {
            eClass.getESuperTypes().remove(replacedSuperType);
            eClass.getESuperTypes().add((EClass) replacements.get(replacedSuperType));
          }
        }
      }

      // Remove replaced elements
      for (Iterator<EClassifier> it = replacements.keySet().iterator(); it.hasNext(); ) {
        EClassifier toRemove = it.next();

        // Remove from its container
        toRemove.getEPackage().getEClassifiers().remove(toRemove);
      }
    }
  }

  private void assignIds(Element toExpose, XMLResource xmlRes, Set<EObject> visitedElements) {
    if (toExpose == null) {
      // No possibility to compose the ids
      return;
    }

    if (toExpose instanceof NamedElement) {
      // Compute id based on the qualified name
      String qualified = ((NamedElement) toExpose).getQualifiedName();

      if (qualified == null) {
        if (toExpose instanceof ValueSpecification) {
          // Owner values have assigned ids - assign own id
          assignUniqueId(toExpose, xmlRes.getID(toExpose.getOwner()) + "::Value", xmlRes,
              visitedElements);
        }
      } else {
        if (xmlRes.getID(toExpose).startsWith("_")) {
          assignUniqueId(toExpose, qualified.replaceAll(" |\"", "_").replaceAll(
              "::", "-"), xmlRes, visitedElements);
        }
      }
    } else if (toExpose instanceof Slot) {
      // Owner values have assigned ids - assign own id
      assignUniqueId(toExpose, xmlRes.getID(toExpose.getOwner()) + "::Slot", xmlRes,
          visitedElements);
    }

    for (Iterator<Element> it = toExpose.getOwnedElements().iterator(); it.hasNext(); ) {
      Element next = it.next();

      assignIds(next, xmlRes, visitedElements);
    }
  }

  private void assignIds(
          EList<EObject> list, XMLResource xmlRes, Set<EObject> exposedElements) {
    for (Iterator<EObject> it = list.iterator(); it.hasNext(); ) {
      EObject next = it.next();

      if (!exposedElements.contains(next)) {
        if (next instanceof EModelElement) {
          EAnnotation eAnnotation =
              ((EModelElement) next).getEAnnotation(UML_2_0_0_NS_URI);

          if ((eAnnotation != null) && (eAnnotation.getReferences().size() == 1)) {
            // Generate the id for the element after the UML element
            EObject umlElement = eAnnotation.getReferences().get(0);
            String baseId = xmlRes.getID(umlElement);

            assignUniqueId(next, "EMF-" + baseId, xmlRes, exposedElements);
            assignUniqueId(eAnnotation, "EMFAnnotation-" + baseId, xmlRes,
                exposedElements);
          } else {
            // Generate based on Name
            if (next instanceof ENamedElement) {
              ENamedElement namedElement = (ENamedElement) next;

              assignUniqueId(
                  next,
                  xmlRes.getID(namedElement.eContainer()) + "-" + namedElement.getName(),
                  xmlRes, exposedElements);
            } else if (next instanceof EAnnotation) {
              assignUniqueId(next, xmlRes.getID(next.eContainer()) + "-Annotation",
                  xmlRes, exposedElements);
            }
          }
        }
      }

      assignIds(next.eContents(), xmlRes, exposedElements);
    }
  }

  private void assignUniqueId(EObject toExpose, String baseId, XMLResource xmlRes,
                              Set<EObject> exposedElements) {
    String idToExpose = baseId;
    for (int i = 2; xmlRes.getEObject(idToExpose) != null; i++) {
      // Choose another id
      idToExpose = baseId + "_" + i;
    }

    // Now we got it a unique ID
    xmlRes.setID(toExpose, idToExpose);

    // Do not overwrite explicitly assigned values
    exposedElements.add(toExpose);
  }

  /**
   * Gets all general classifiers of this classifier, including the ones inherited transitively.
   * Classifiers from repeated inheritance appear once.
   *
   * @param classifier the classifier whose generals are collected
   * @return unmodifiable collection of the general classifiers
   */
  public static Collection<Classifier> getAllSuperTypes(Classifier classifier) {
    // Breadth-first, and each classifier is added once, which also ends cycles. For example, C→B→A
    // plus C→A gives B, A.
    Set<Classifier> result = new LinkedHashSet<Classifier>();

    List<Classifier> toProcess = new LinkedList<Classifier>();
    toProcess.addAll(classifier.getGenerals());

    while (!toProcess.isEmpty()) {
      Classifier cls = toProcess.remove(0);

      if (!result.contains(cls)) {
        result.add(cls);

        toProcess.addAll(cls.getGenerals());
      }
    }

    return Collections.unmodifiableSet(result);
  }

  public Namespace getOrCreateNamespace(
          Namespace namespace, String qualifiedName, boolean create) {
    return findOrCreateNamespace(namespace, qualifiedName, create, false);
  }

  /**
   * Finds or optionally creates the namespace identified by a {@code qualifiedName} relative to a
   * specific {@code namespace}, optionally {@code definingPackage} requires the qualified name to
   * start with the name of the given namespace.
   *
   * @param namespace    the parent where nameSpace is defined
   * @param qualifiedName the qualified name of the requested namespace
   * @param create        {@code true} for creating the namespace if not found
   * @param definingPackage {@code true} if the first segment of the qualified name is the name of
   *                      {@code namespace}
   * @return the namespace that has been found or created
   */
  public Namespace findOrCreateNamespace(
          Namespace namespace, String qualifiedName, boolean create, boolean definingPackage) {
    // StringTokenizer treats each ':' as a delimiter and drops empty tokens. So "a::b" gives a, b,
    // and "a:b" would too. With definingPackage at least one segment is required. The first
    // segment must match namespace's name; when create is true a mismatch renames namespace.
    StringTokenizer tokenizer = new StringTokenizer(qualifiedName, "::");
    Namespace curParent = namespace;

    // Resolve namespace if resolution enabled
    if (definingPackage) {
      String namespaceName = tokenizer.nextToken();

      if (!namespaceName.equals(curParent.getName())) {
        if (!create) {
          return null;
        }

        curParent.setName(namespaceName);
      }
    }

    // Search packages without reaching the nameSpace element
    while (tokenizer.hasMoreTokens()) {
      String subNamespaceName = tokenizer.nextToken();

      NamedElement ownedMember = curParent.getOwnedMember(subNamespaceName);

      if (ownedMember != null) {
        if (!(ownedMember instanceof Namespace)) {
          String errorMessage =
                  "Found '"
                          + ownedMember.getQualifiedName()
                          + "' though searching for namespace '"
                          + subNamespaceName
                          + "'"
                          + " in namespace '"
                          + curParent.getQualifiedName()
                          + "'";
          // A member with the segment's name that is not a namespace stops the walk with
          // ClassCastException.
          throw new ClassCastException(errorMessage);
        }

        curParent = (Namespace) ownedMember;
      } else {
        // If not existing, create the package
        if (!create) {
          // Resource not found
          return null;
        }

        if (curParent instanceof org.eclipse.uml2.uml.Package) {
          curParent =
              ((org.eclipse.uml2.uml.Package) curParent).createNestedPackage(subNamespaceName);
        } else if (curParent instanceof org.eclipse.uml2.uml.Class) {
          org.eclipse.uml2.uml.Class cls = (org.eclipse.uml2.uml.Class) curParent;

          // A nested classifier gets the parent's own metaclass, so a Class nests a Class and an
          // Interface an Interface.
          curParent = (Namespace) cls.createNestedClassifier(subNamespaceName, cls
                  .eClass());
        } else if (curParent instanceof Interface) {
          Interface intf = (Interface) curParent;

          curParent = (Namespace) intf.createNestedClassifier(subNamespaceName, intf.eClass());
        } else {
          String errorMessage =
                  "Cannot create nested namespace '"
                          + subNamespaceName
                          + "' in namespace '"
                          + curParent.getQualifiedName()
                          + "'";
          throw new UnsupportedOperationException(errorMessage);
        }
      }
    }

    return curParent;
  }

  public boolean isStyledStereotype(Stereotype applicableStereotype) {
    // check if the stereotype inherits from the styled element stereotype
    return inheritsStyledElement(applicableStereotype);
  }

  public static boolean isTargetLanguageOrStyled(final Stereotype applicableStereotype) {
    if (applicableStereotype.getQualifiedName().equals(TARGET_LANGUAGE)
        || getInstance().isStyledStereotype(applicableStereotype)) {
      return true;
    }

    return false;
  }

  /**
   * Depth-first through stereotype generals; generals that are not stereotypes are ignored.
   */
  private boolean inheritsStyledElement(Stereotype stereotype) {
    if (STYLED_ELEMENT.equals(stereotype.getQualifiedName())) {
      return true;
    }

    boolean result = false;
    for (Iterator<?> it = stereotype.getGenerals().iterator(); it.hasNext(); ) {
      Classifier parent = (Classifier) it.next();

      if (!(parent instanceof Stereotype)) {
        continue;
      }

      result = inheritsStyledElement((Stereotype) parent);

      if (result) {
        break;
      }
    }

    return result;
  }

  /**
   * The registry maps come straight from the delegate, so registrations made through this wrapper
   * land in the delegate. Each delegate factory is wrapped once and then reused.
   */
  static final class FactoryRegistryWrapper implements Resource.Factory.Registry {
    private final ResourceSet resourceSet;

    private final Resource.Factory.Registry delegate;

    private final Map<Resource.Factory, Resource.Factory> wrappers = new LinkedHashMap<Resource.Factory, Resource.Factory>();

    public FactoryRegistryWrapper(ResourceSet resourceSet, Resource.Factory.Registry delegate) {
      this.resourceSet = resourceSet;
      this.delegate = delegate;
    }

    @Override
    public Map<String, Object> getContentTypeToFactoryMap() {
      return delegate.getContentTypeToFactoryMap();
    }

    @Override
    public Map<String, Object> getExtensionToFactoryMap() {
      return delegate.getExtensionToFactoryMap();
    }

    @Override
    public Resource.Factory getFactory(URI uri, String contentTypeIdentifier) {
      return wrap(delegate.getFactory(uri, contentTypeIdentifier));
    }

    private Resource.Factory wrap(Resource.Factory factory) {
      if (factory == null) {
        return null;
      }
      Resource.Factory result = wrappers.get(factory);
      if (result == null) {
        result = new ContentTypeAwareFactory(resourceSet, factory);
        wrappers.put(factory, result);
      }
      return result;
    }

    @Override
    public Resource.Factory getFactory(URI uri) {
      return wrap(delegate.getFactory(uri));
    }

    @Override
    public Map<String, Object> getProtocolToFactoryMap() {
      return delegate.getProtocolToFactoryMap();
    }

  }

  /**
   * For diagram resources, the file's content type selects the model evolution step to attach. An
   * empty content type counts as none. When describing the content fails, the resource is returned
   * without it.
   */
  static final class ContentTypeAwareFactory implements Resource.Factory {
    private final ResourceSet resourceSet;

    private final Map<String, ExtendedMetaData> extendedMetaData =
        new LinkedHashMap<String, ExtendedMetaData>();

    private final Resource.Factory delegate;

    public ContentTypeAwareFactory(ResourceSet resourceSet, Resource.Factory delegate) {
      this.resourceSet = resourceSet;
      this.delegate = delegate;
    }

    @Override
    public Resource createResource(URI uri) {
      final Resource result = delegate.createResource(uri);

      if (!(result instanceof XMLResource)) {
        return result;
      }

      try {
        Map<?, ?> contentDescription =
                resourceSet.getURIConverter().contentDescription(uri, null);
        String contentTypeIdentifier =
                (String) contentDescription.get("org.eclipse.emf.ecore:contentType");
        if ("".equals(contentTypeIdentifier)) {
          contentTypeIdentifier = null;
        }

        if ((contentTypeIdentifier != null) && (result instanceof DiagramsResource2)) {
          final DiagramsResource2 res2 = (DiagramsResource2) result;
          final ModelEvolutionStep step =
                  ModelEvolutionStep.findStepForContentType(contentTypeIdentifier);

          res2.addHandlerChain(step);
        }
      } catch (IOException e) {
      }

      return result;
    }

  }

  public Set<String> getTargetLanguages(org.eclipse.uml2.uml.Package nameSpace) {
    final FieldHandler field = getLanguageNameHandler();

    final Set<String> result = new LinkedHashSet<String>();
    final Object o = field.read(nameSpace);
    // Only an Iterator from the handler is read; any other value gives an empty set.
    if (o instanceof Iterator<?>) {
      for (Iterator<?> it = (Iterator<?>) o; it.hasNext(); ) {
        result.add((String) it.next());
      }
    }

    return result;
  }

  /**
   * Applies only the difference. For example, present {java, cpp} and requested {java, python}
   * removes cpp and adds python, leaving java untouched.
   */
  public void setTargetLanguages(org.eclipse.uml2.uml.Package model, Collection<String> languages) {
    // languages to add and languages to remove
    final Set<String> toAdd = new LinkedHashSet<String>();
    final Set<String> toRemove = new LinkedHashSet<String>();

    toAdd.addAll(languages);

    final CollectionFieldHandler present = getLanguageNameHandler();

    for (Iterator<?> it = present.iterator(model); it.hasNext(); ) {
      String o = (String) it.next();

      if (!toAdd.remove(o)) {
        toRemove.add(o);
      }
    }

    // remove old languages
    for (Iterator<String> it = toRemove.iterator(); it.hasNext(); ) {
      present.remove(model, it.next());
    }

    // add new languages
    for (Iterator<String> it = toAdd.iterator(); it.hasNext(); ) {
      String nextLanguage = it.next();

      present.add(model, nextLanguage);

    }
  }

  /**
   * Cached after the first lookup. A missing stereotype or field, or one that is not a collection
   * field, throws RuntimeException.
   */
  private CollectionFieldHandler getLanguageNameHandler() {
    if (languageNameHandler == null) {
      FeatureAccessModule module = UmlLabPlugin.getInstance().getFeatureAccessModule();

      try {
        ClassHandler targetLanguage = module.getClassHandler(TARGET_LANGUAGE);
        FieldHandler field = targetLanguage.getDeclaredField(LANGUAGE_NAME);

        if (!(field instanceof CollectionFieldHandler)) {
          throw new RuntimeException("Unexpected handler type");
        }
        languageNameHandler = (CollectionFieldHandler) field;
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchFieldException e) {
        throw new RuntimeException(e);
      }

    }
    return languageNameHandler;
  }

  /**
   * Retrieves the UUID of a given {@link org.eclipse.uml2.uml.Package} and what will be used as a
   * unique identifier for a {@link Resource}.
   *
   * @param model the {@code Package}
   * @return the UUID, or {@code null} if the package is a proxy
   * @throws IllegalStateException if no UUID is available
   */
  public static String getUuid(org.eclipse.uml2.uml.Package model) {
    // A proxy gives null. A package with no XML ID throws IllegalStateException.
    if (model.eIsProxy()) {
      return null;
    }

    Resource resource = model.eResource();
    if (resource instanceof XMLResource) {
      String id = ((XMLResource) resource).getID(model);

      if (id != null) {
        return id;
      }
    }

    throw new IllegalStateException(
            "There is no UUID available for given model '" + model + "'");
  }

  /**
   * Returns whether the specified {@code element} is part of some {@link Profile}.
   *
   * @param element an element, for example a {@link Stereotype}
   * @return <code>true</code> if it is defined within a {@link Profile}; <code>false</code>
   *     otherwise
   */
  public static boolean isInProfile(Element element) {
    // The element itself counts when it is a Profile.
    if (element == null) {
      return false;
    }

    do {
      if (element instanceof Profile) {
        return true;
      }

      element = element.getOwner();
    } while (element != null);

    return false;
  }

  public static String findAnnotation(EModelElement element, boolean up, String annotationSource, final String key, final String oldKey) {
    String result = UmlLabAnnotations.getDetailMigrating(element, annotationSource, oldKey, key, oldKey);

    // With up set, containers are searched outward until a value is found.
    if ((result == null) && up && (element.eContainer() instanceof EModelElement)) {
      result = findAnnotation((EModelElement) element.eContainer(), up, annotationSource, key, oldKey);
    }

    return result;
  }

  public static void setAnnotation(EModelElement element, String source, String key, String value) {
    UmlLabAnnotations.setDetail(element, key, value, source);
  }

  public static <T> EList<T> asEList(T... values) {
    BasicEList<T> result = new BasicEList<T>();
    if (values != null) {
      // The varargs array becomes the list's storage, not a copy of it.
      result.setData(values.length, values);
    }

    return result;
  }

  public static String getUmlNsUri() {
    return UMLPackage.eINSTANCE.getNsURI();
  }

  public static boolean isSimpleGeneralization(Generalization generalization) {
    if (generalization == null) {
      return false;
    }
    Classifier general = generalization.getGeneral();
    return isSingleTemplateGeneralization(general);
  }

  /**
   * True only for a Class with exactly one template binding that is the general of exactly one
   * generalization.
   */
  public static boolean isSingleTemplateGeneralization(Classifier general) {
    if (general == null) {
      return false;
    }
    if (!(general instanceof org.eclipse.uml2.uml.Class)) {
      return false;
    }
    EList<TemplateBinding> templateBindings = general.getTemplateBindings();
    if (templateBindings.size() != 1) {
      return false;
    }

    // count the generalizations, there may be only one
    int generalizations = 0;
    for (DirectedRelationship rel : general.getTargetDirectedRelationships()) {
      if (rel instanceof Generalization) {
        generalizations++;
      }
    }
    if (generalizations != 1) {
      return false;
    }
    return true;
  }

  public static Classifier getTemplateClassifier(Generalization genRelation) {
    return getBoundTemplate((org.eclipse.uml2.uml.Class) genRelation.getGeneral());
  }

  public static Classifier getBoundTemplate(org.eclipse.uml2.uml.Class cls) {
    // The class must have at least one template binding; only the first is used.
    TemplateBinding tb = cls.getTemplateBindings().get(0);
    return (Classifier) tb.getSignature().getTemplate();
  }

}
