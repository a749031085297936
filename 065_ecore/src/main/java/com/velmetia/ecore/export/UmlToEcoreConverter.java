package com.velmetia.ecore.export;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.emf.codegen.util.CodeGenUtil;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.importer.ModelImporter;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Runs the standard UML2 to Ecore conversion, then optionally prunes empty root packages and
 * returns the root containers of the resulting packages, with those of the selected objects first.
 */
public class UmlToEcoreConverter extends UMLUtil.UML2EcoreConverter {
	/**
	 * Option key for the mapping of UML primitive types to Ecore types: a value of
	 * {@link UMLUtil#PROCESS} maps them to the corresponding Ecore data types.
	 */	
	public static final String BASE_TYPES_OPTION = "ECORE_BASE_TYPES";

	/**
	 * Option key for the handling of empty root packages: a value of "DISCARD"
	 * removes packages that only contain subpackages.
	 */	
	public static final String EMPTY_ROOT_PACKAGES_OPTION = "EMPTY_ROOT_PACKAGES";
	
	/**
	 * Option key for the strength with which UML data types and associated classes
	 * are mapped: a value of {@link UMLUtil#PROCESS} indicates that the Ecore representation
	 * should be an EDataType, a value of {@link UMLUtil#IGNORE} should use an EClass,
	 * and a value of {@link UMLUtil#REPORT} should report the choice to a diagnostician.
	 */
	public static final String DATA_TYPES_OPTION = "ECORE_DATA_TYPES"; //$NON-NLS-1$
	
	private static final int BASE_DIAGNOSTIC_CODE = 2100;
	
	/**
	 * Code of the warning issued when a UML data type is exported as an EClass under the REPORT
	 * data type option.
	 */
	private static final int DATA_TYPE_CLASS_DIAGNOSTIC_CODE = 2101;
	
	/**
	 * May be null, in which case the basePackage and prefix tagged values are not passed on.
	 */
	private final UmlGenModelImporter importInfoSource;
	
	/**
	 * Simple extension of the UML2 helper to get at the message substitutions.
	 */
	public static class MessageHelper extends org.eclipse.uml2.common.util.UML2Util {
		public static Object[] getSubstitutions(Map<Object, Object> context, Object object) {
			return org.eclipse.uml2.common.util.UML2Util.getMessageSubstitutions(context, object);
		}
	}
	
	public UmlToEcoreConverter(UmlGenModelImporter importInfoSource) {
		this.importInfoSource = importInfoSource;
	}

	@Override
	public Collection<? extends EObject> convert(
			Collection<? extends EObject> objects, Map<String, String> options,
			DiagnosticChain diagnostics, Map<Object, Object> context) {
		// The superclass fills elementToEModelElementMap, so all post-processing below must run
		// after this call.
		super.convert(objects, options, diagnostics, context);
		
		// post-processing...
		if ("DISCARD".equals(options.get(EMPTY_ROOT_PACKAGES_OPTION))) {
			discardEmptyRootPackages();
		}
		
		// generate result
		List<EModelElement> sortedEModelElements=new ArrayList<EModelElement>();
		List<EModelElement> elements2 = new ArrayList<EModelElement>();
		
		// Takes every mapped element. Those belonging to the selected objects are then moved to
		// the front, keeping the order of the selection.
		sortedEModelElements.addAll(elementToEModelElementMap.values());
		
		// elements of the selected objects come first
		for (EObject object : objects) {
			EModelElement element = elementToEModelElementMap.get(object);
			if(element != null){
				sortedEModelElements.remove(element);
				
				elements2.add(element);
			}
		}
		
		// An object listed twice in the selection adds its element twice here. The unique list
		// below drops the repeated roots.
		sortedEModelElements.addAll(0, elements2);
		
		Collection<EPackage> packages = EcoreUtil.getObjectsByType(sortedEModelElements, EcorePackage.Literals.EPACKAGE);
		// Identity-compared unique list. Packages sharing a root contribute that root once, at the
		// position of the first of them.
		Collection<EObject> selection = new UniqueEList.FastCompare<EObject>();
		
		for (EPackage ePackage : packages) {
			// Nested packages contribute their outermost container, not themselves.
			EObject root = EcoreUtil.getRootContainer(ePackage);
			selection.add(root);
		}
		
		return selection;	
	}
	
	/**
	 * Clears the subpackages of root packages which do not contain any classifier themselves.
	 */
	protected void discardEmptyRootPackages() {
		// Snapshot of the packages taken before any pruning changes containment.
		Collection<EPackage> packages = EcoreUtil.getObjectsByType(elementToEModelElementMap.values(), EcorePackage.Literals.EPACKAGE);
		
		// Inverse lookup from Ecore package back to its UML element. If two elements map to the
		// same value, the last one wins.
		Map<EModelElement, Element> eModelElementToElementMap = new HashMap<EModelElement, Element>();
		for (Map.Entry<Element, EModelElement> entry : elementToEModelElementMap.entrySet())
			eModelElementToElementMap.put(entry.getValue(), entry.getKey());
		
		for (EPackage ePackage : packages) {
			EcoreUtil.getRootContainer(ePackage);
			pruneEmptyPackage(ePackage, eModelElementToElementMap);
		}
		eModelElementToElementMap.clear();
		eModelElementToElementMap = null;
	}
	
	/**
	 * Deletes the specified package if it contains no classifiers but subpackages, unless
	 * the Ecore::EPackage stereotype is applied to it.
	 * @param ePackage
	 * @return <code>true</code> iff the package and all its super packages are empty.
	 */
	private boolean pruneEmptyPackage(EPackage ePackage, Map<EModelElement, Element> eModelElementToElementMap) {
		// A package with classifiers, or without subpackages, is never pruned and stops the upward
		// walk.
		if (!ePackage.getEClassifiers().isEmpty() || ePackage.getESubpackages().isEmpty()) return false;
		EPackage superPackage = ePackage.getESuperPackage();
		boolean canBeDeleted = false;
		if (superPackage == null) {
			canBeDeleted = true;
		}
		else if (pruneEmptyPackage(superPackage, eModelElementToElementMap)) {
			canBeDeleted = true;
		}
		
		if (canBeDeleted) {
			Element element = eModelElementToElementMap.get(ePackage);
			// The Ecore::EPackage stereotype keeps the package, yet true is still returned so its
			// descendants can be pruned.
			if (element.getAppliedStereotype("Ecore::EPackage") == null) {
				elementToEModelElementMap.values().remove(ePackage);
				// Clearing detaches the subpackages, so each becomes its own root container in the
				// result of convert.
				ePackage.getESubpackages().clear();
			}
		}
		return canBeDeleted;
	}

	/**
	 * Additionally passes the basePackage and prefix values of the EPackage stereotype
	 * to the import info of the package.
	 */
	@Override
	protected void processEcoreTaggedValues(EPackage ePackage, Element element, Map<String, String> options, DiagnosticChain diagnostics, Map<Object, Object> context) {
		super.processEcoreTaggedValues(ePackage, element, options, diagnostics, context);
		
		if (importInfoSource == null)
			return;
		
		// Only packages carrying the Ecore EPackage stereotype get import info.
		Stereotype stereotype = getAppliedEcoreStereotype(element, "EPackage");
		if (stereotype == null)
			return;
		
		ModelImporter.EPackageImportInfo epackageImportInfo = importInfoSource.getEPackageImportInfo(ePackage);
		
		String basePackage;
		if (element.hasValue(stereotype, "basePackage")) {
			StringBuffer result = new StringBuffer();
			// Empty segments are dropped, so "a..b" yields "a.b". Each remaining segment passes
			// through CodeGenUtil.safeName, joined with dots and without a trailing dot.
			StringTokenizer stringTokenizer = new StringTokenizer((String)element.getValue(stereotype, "basePackage"), ".");
			while (stringTokenizer.hasMoreTokens()) {
				String nonSafeSegmentName = stringTokenizer.nextToken();
				String safeSegmentName = CodeGenUtil.safeName(nonSafeSegmentName);
				result.append(safeSegmentName);
				if (stringTokenizer.hasMoreTokens()) {
					result.append('.');
				}
			}
			basePackage = result.toString();
			epackageImportInfo.setBasePackage(basePackage);
		}
		
		// The prefix is passed on unchanged.
		if (element.hasValue(stereotype, "prefix"))
			epackageImportInfo.setPrefix((String) element.getValue(stereotype, "prefix"));
	}

	/**
	* Returns the {@link EClassifier Ecore base type} for the given UML type.  Specifically, if the
	* {@link #BASE_TYPES_OPTION} is {@link UMLUtil#PROCESS} then the following primitive
	* type mappings are used for the primitive types.
	* 
	* <ul>
	* <li>PrimitiveTypes::Boolean -> Ecore::EBoolean</li>
	* <li>PrimitiveTypes::Integer -> Ecore::EInt</li>
	* <li>PrimitiveTypes::Real -> Ecore::EDouble</li>
	* <li>PrimitiveTypes::String -> Ecore::EString</li>
	* <li>PrimitiveTypes::UnlimitedNatural -> Ecore::EInt</li>
	* </ul>
	*/
	@Override
	protected EClassifier getEType(Type type) {
		if (type == null) return super.getEType(type);
		
		String qualifiedName = type.getQualifiedName();
		// Types without a qualified name fall back to the superclass mapping.
		if (qualifiedName != null && qualifiedName.length() > 0) {
			if (type instanceof PrimitiveType) {
				// Compared against the literal "PROCESS". Primitive types not listed fall through
				// to the Ecore check below.
				if ("PROCESS".equals(options.get(BASE_TYPES_OPTION))) {
					if ("PrimitiveTypes::String".equals(qualifiedName))
						return EcorePackage.Literals.ESTRING;
					else if ("PrimitiveTypes::Boolean".equals(qualifiedName))
						return EcorePackage.Literals.EBOOLEAN;
					else if ("PrimitiveTypes::Integer".equals(qualifiedName))
						return EcorePackage.Literals.EINT;
					else if ("PrimitiveTypes::Real".equals(qualifiedName))
						return EcorePackage.Literals.EDOUBLE;
					else if ("PrimitiveTypes::UnlimitedNatural".equals(qualifiedName))
						return EcorePackage.Literals.EINT;
				}
				// Ecore types map to the Ecore classifier of the same name.
				//
				if (qualifiedName.startsWith("Ecore::")) {
					// Looked up by simple name. If Ecore has no classifier of that name, null is
					// returned instead of the superclass mapping.
					return EcorePackage.eINSTANCE.getEClassifier(type.getName());
				}
			}
		}
		return super.getEType(type);
	}

	/**
	 * Returns true if the namespace is an Ecore data type or a UML data type
	 * with the stereotype Ecore::EDataType applied.
	 */
	public static boolean isDataTypeNamespace(Namespace namespace) {
		// data type derived from EModelElement
		if (UMLUtil.UML2EcoreConverter.isEDataType(namespace)) {
			return true;
		}
		
		// Classifier with stereotype EDataType applied
		if (UMLPackage.Literals.DATA_TYPE.isInstance(namespace)) {
			if (namespace.getAppliedStereotype("Ecore::EDataType") != null) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Similar to {@link UMLUtil.UML2EcoreConverter#isEDataType(Namespace)}
	 * Redefined, so that not only real Ecore data types will be converted to
	 * Ecore types but also the ones with the stereotype EDataType.
	 * 
	 * @param namespace
	 * @return
	 */
	protected boolean isEClass(Namespace namespace) {
		// Under PROCESS every UML DataType becomes an EDataType, stereotyped or not.
		if ("PROCESS".equals(options.get(DATA_TYPES_OPTION))) {
			if (UMLPackage.Literals.DATA_TYPE.isInstance(namespace))
				return false;
		}
		return !isDataTypeNamespace(namespace);
	}
	
	/**
	 * Generates EDataType only for DataType elements, it doesn't treat data
	 * types with stereotype Ecore::EDataType. Redefinition needed to treat also
	 * the ones with EDataType stereotype as EDataTypes.
	 */
	@Override
	public Object caseDataType(DataType object) {
		boolean isEClass = isEClass(object);
		// Generic types and template parameters are left to the superclass.
		if (!isEClass && !isEGenericType(object) && !object.isTemplateParameter()) {
			org.eclipse.uml2.uml.Package nearestPackage = object.getNearestPackage();
			if (nearestPackage != null) {
				EDataType eDataType = EcoreFactory.eINSTANCE.createEDataType();
				// Registered before the nearest package is converted, so the mapping already
				// exists while that package is processed.
				elementToEModelElementMap.put(object, eDataType);
				// Assumes the nearest package converts to an EPackage.
				EPackage ePackage = (EPackage) doSwitch(nearestPackage);
				ePackage.getEClassifiers().add(eDataType);
				setName(eDataType, object);
				// The instance class name is the data type's own Ecore name, e.g. "Date" for a
				// type named Date.
				eDataType.setInstanceClassName(eDataType.getName());
				defaultCase(object);

				return eDataType;
			}
		}

		// Only reported when the data type becomes a class and a diagnostic chain is given. The
		// doubled quotes make MessageFormat print literal quotes around the name.
		if (isEClass && "REPORT".equals(options.get(DATA_TYPES_OPTION))) {
			if (diagnostics != null) {
				diagnostics.add(new BasicDiagnostic(
								Diagnostic.WARNING,
								"org.eclipse.uml2.uml", DATA_TYPE_CLASS_DIAGNOSTIC_CODE,
								MessageFormat.format("Data type ''{0}'' will be exported as an Ecore class instead of an EDataType", UmlToEcoreConverter.MessageHelper.getSubstitutions(context, object)),
								new Object[] { object }));
			}
		}
		// Everything not turned into an EDataType above goes through the superclass.
		return super.caseDataType(object);
	}
	
	/**
	 * Read-only live view, so later changes to the map show through it.
	 */
	public Map<Element, EModelElement> getElementMapView() {
		return Collections.unmodifiableMap(elementToEModelElementMap);
	}
}
