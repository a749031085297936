/*
 * Extends EMF's root-element XML content handler so that, for content the base class has already
 * judged valid, it can also report the root element's name and id. It does this only when the
 * caller asks for those properties, and it does so by loading the stream, locating the root object
 * and reading the two values from it. Each value is stored in the description map under the string
 * form of its qualified name, and a missing value is simply left out. The nested describer adds
 * both options to the list of supported options, so the platform's content-type machinery can
 * request them.
 */
package com.velmetia.umllab.managers.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.impl.ContentHandlerImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.RootXMLContentHandlerImpl;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeDocumentRoot;
import org.eclipse.uml2.uml.NamedElement;

@SuppressWarnings("restriction")
public class ModelNameContentHandler extends RootXMLContentHandlerImpl {

	public ModelNameContentHandler(Map<String, String> validValues) {
		super(validValues);
	}

	/**
	 * Both constructors pass their arguments unchanged to the base class, which uses the content
	 * kind, root element names and namespace patterns when it checks validity.
	 */
	public ModelNameContentHandler(String kind, String[] elements,
			String xmlns, Pattern xmlnsPattern, String[] rootElementsPatterns) {
		super(kind, elements, xmlns, xmlnsPattern, rootElementsPatterns);
	}

	public ModelNameContentHandler(String kind, String[] elements,
			String xmlns, String xmlnsPatternString, String[] rootElementsPatterns) {
		super(kind, elements, xmlns, xmlnsPatternString, rootElementsPatterns);
	}

	/**
	 * Each qualified name is the option a caller requests, and its toString form is the key used
	 * both for the request check and in the returned description map.
	 */
	public static final QualifiedName modelNameOption = new QualifiedName(
			"com.velmetia.umllab", "modelName");
	public static final String modelNameKey = modelNameOption.toString();
	public static final QualifiedName uidOption = new QualifiedName("com.velmetia.umllab",
	"uid");
	public static final String uidKey = uidOption.toString();

	/**
	 * a describer...
	 */
	public static class ModelNameDescriber extends ContentHandlerImpl.Describer {
		/**
		 * Appended after the base describer's options, with uid first and then model name.
		 */
		private static QualifiedName[] extraOptions = { uidOption, modelNameOption};

		/**
		 * Static, so it is built once per class on the first call to getSupportedOptions and
		 * shared by every describer instance after that.
		 */
		private static QualifiedName[] supportedOptionsCache = null;

		public ModelNameDescriber() {
			super();
		}

		/**
		 * @see org.eclipse.emf.ecore.resource.impl.ContentHandlerImpl.Describer#createContentHandler(java.util.Map)
		 */
		protected ContentHandler createContentHandler(
				Map<String, String> validValues) {
			return new ModelNameContentHandler(validValues);
		}

		@Override
		public QualifiedName[] getSupportedOptions() {
			if (supportedOptionsCache == null) {
				initSupportedOptions();
			}
			return supportedOptionsCache;
		}

		private void initSupportedOptions() {
			// If the base class reports two options, the merged array has length 4, holding them
			// at indexes 0 and 1, uid at 2 and modelName at 3.
			QualifiedName[] superOptions = super.getSupportedOptions();
			QualifiedName[] options = new QualifiedName[superOptions.length
					+ extraOptions.length];
			System.arraycopy(superOptions, 0, options, 0, superOptions.length);
			System.arraycopy(extraOptions, 0, options, superOptions.length,
					extraOptions.length);
			supportedOptionsCache = options;
		}
	}

	@Override
	public Map<String, Object> contentDescription(URI uri, InputStream input,
			Map<?, ?> options, Map<Object, Object> context) throws IOException {
		Map<String, Object> description = super.contentDescription(uri, input, options, context);
		// Validity is an enum constant, so comparing by identity is enough; content that is
		// invalid or undetermined is returned exactly as the base class described it.
		if (description.get("org.eclipse.emf.ecore:validity") == ContentHandler.Validity.VALID) {
			boolean uidOpt = isRequestedProperty(uidKey, options);
			boolean modelNameOpt = isRequestedProperty(modelNameKey, options);
			// Loading parses the whole stream, so it happens only when at least one extra property
			// was requested.
			if (uidOpt || modelNameOpt) {
				String modelName = null;
				String uid = null;
				XMLResource resource = load(uri, input, options, context);
				EObject root = findRootObject(resource);
				// With no usable root, the description comes back without either key.
				if (root != null) {
					if (uidOpt) {
						uid = readId(resource, root);
						
						if (uid != null)
							description.put(uidKey, uid);
					}
					if (modelNameOpt) {
						modelName = readName(resource, root);
						
						if (modelName != null)
							description.put(modelNameKey, modelName);
					}
				}
			}
		}
		return description;
	}
	
    private String readName(XMLResource resource, EObject root) {
        String name = null;
        // Ecore and UML named elements give their name directly; any other object must carry an
        // attribute called name with no namespace.
        if (root instanceof ENamedElement) {
            name = ((ENamedElement)root).getName();
        } else if (root instanceof NamedElement) {
            name = ((NamedElement)root).getName();
        } else {
            EStructuralFeature idFeature = findFeature(root, "name", false);
            if (idFeature == null) {
            	//do nothing
            } else {
                name = (String)getValue(root, idFeature);
            }
        }
        return name;
    }
	
    private String readId(XMLResource resource, EObject root) {
        String id = null;
        // Ids are read only for the xmi kind, so every other kind yields null. A plain attribute
        // called id in the XMI namespace is read first.
        if ("xmi".equals(this.kind)) { 
            EStructuralFeature idFeature = findFeature(root, "id", true);
            if (idFeature == null) {
                if (resource instanceof XMIResource) {
                    // With no such attribute, the resource's own XMI id for the root is used, but
                    // it is dropped when it equals the id that EcoreUtil finds on the object
                    // itself.
                    id = ((XMIResource)resource).getID(root);
                    if (id != null && id.equals(EcoreUtil.getID(root))) {
                        id = null;
                    }
                }
            } else {
                id = (String)getValue(root, idFeature);
            }
        }
        return id;
    }
	
    private Object getValue(EObject eObject, EStructuralFeature feature) {
        EClass eClass = feature.getEContainingClass();
        // A feature defined on the object's class is read normally. Generically loaded AnyType
        // objects keep unknown attributes in their anyAttribute feature map, and any other case
        // yields null.
        if (eClass != null && eClass.isInstance(eObject)) {
            return eObject.eGet(feature);
        } else if (eObject instanceof AnyType) {
            FeatureMap featureMap = ((AnyType)eObject).getAnyAttribute();
            return featureMap.get(feature, true);
        } else {
            return null;
        }
    }
    
    private EStructuralFeature findFeature(EObject eObject, String localName, boolean xmiNS) {
        EStructuralFeature result = eObject.eClass().getEStructuralFeature(localName);
        // When an XMI-namespaced feature is required, a class feature with the right name but a
        // different namespace is rejected.
        if (result != null && xmiNS && !isXMINamespace(ExtendedMetaData.INSTANCE.getNamespace(result))) {
            result = null;
        }
        if (result == null && eObject instanceof AnyType) {
            FeatureMap featureMap = ((AnyType)eObject).getAnyAttribute();
            for (int i = 0, size = featureMap.size(); i < size; ++i) {
                EStructuralFeature feature2 = featureMap.getEStructuralFeature(i);
                if (localName.equals(feature2.getName())) {
                    String featureNS = ExtendedMetaData.INSTANCE.getNamespace(feature2);
                    // Without the XMI requirement, only an attribute with no namespace qualifies;
                    // the first match wins.
                    if (xmiNS && isXMINamespace(featureNS) || !xmiNS && featureNS == null) {
                        result = feature2;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    private EObject findRootObject(XMLResource resource) {
        // An empty resource has no root. A first object that is not an XML document root is
        // returned as it is, without the name check.
        EList<EObject> contents = resource.getContents();
        if (contents.isEmpty()) {
            return null;
        }
        EObject result = contents.get(0);
        if (result instanceof XMLTypeDocumentRoot) {
            XMLTypeDocumentRoot document = (XMLTypeDocumentRoot)result;
            result = null;
            EList<EObject> rootContents = document.eContents();
            String featureName = null;
            String rootNS = null;
            if (!rootContents.isEmpty()) {
                // For a document root, the first contained element is the candidate, and its
                // containment reference supplies the element name and namespace.
                EObject firstChild = rootContents.get(0);
                result = firstChild;
                EReference rootContainment = firstChild.eContainmentFeature();
                featureName = rootContainment.getName();
                rootNS = ExtendedMetaData.INSTANCE.getNamespace(rootContainment);
                if ("xmi".equals(this.kind)) { 
                    if (isXMINameAndNamespace(featureName, rootNS)) {
                        // skip the XMI wrapper element and take its first non-XMI child
                        result = null;
                        // In XMI content, a wrapper element from the XMI namespace is skipped, and
                        // its first child outside that namespace becomes the root instead.
                        for (EObject child : firstChild.eContents()) {
                            EReference containment = child.eContainmentFeature();
                            rootNS = ExtendedMetaData.INSTANCE.getNamespace(containment);
                            if (!isXMINamespace(rootNS)) {
                                result = child;
                                featureName = containment.getName();
                                break;
                            }
                        }
                    }
                }
            }
            if (result != null && featureName != null && isMatchingNamespace(rootNS)) {
                // A null or empty elementNames list accepts any root name; otherwise the root's
                // name must equal one of the entries, or null is returned.
                boolean found = elementNames == null || elementNames.length == 0;
                if (!found) {
                    for (String name : elementNames) {
                        if (featureName.equals(name)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    result = null;
                }
            }
        }
        return result;
    }
}
