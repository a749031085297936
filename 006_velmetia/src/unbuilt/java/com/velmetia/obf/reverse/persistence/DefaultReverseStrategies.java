/*
 * Supplies the default setup that a reverse-engineering convention source works from: the ordered
 * convention steps, the default value-mapping rules, the mapping file name, and two lookup-driven
 * tables. createFeatureStrategies resolves reflective handles for helper methods and fields
 * through the feature access module. It then binds each handle to a UML update operation.
 * createStrategies builds value conventions for two string helpers, booleans, integers and longs,
 * and ends with a default. The two builders treat lookup failures differently: the first logs them
 * and returns the partly filled map, while the second wraps them in a RuntimeException.
 */
package com.velmetia.obf.reverse.persistence;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.NoOpConvention;
import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.obf.convention.Convention;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.featuremapping.DefaultFeature;
import com.velmetia.obf.featuremapping.FeatureConvention;
import com.velmetia.obf.featuremapping.MethodFeature;
import com.velmetia.obf.featuremapping.PrimitiveFeature;
import com.velmetia.obf.naming.NameConvention;
import com.velmetia.obf.naming.TypeConvention;
import com.velmetia.obf.naming.ValueConvention;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.umlelements.AssociationFeature;
import com.velmetia.obf.umlelements.ClassFeature;
import com.velmetia.obf.umlelements.EnumLiteralMapper;
import com.velmetia.obf.umlelements.ImportFeature;
import com.velmetia.obf.umlelements.InstanceFeature;
import com.velmetia.obf.umlelements.OperationFeature;
import com.velmetia.obf.umlelements.PackageFeature;
import com.velmetia.obf.umlelements.ParameterFeature;
import com.velmetia.obf.umlelements.PropertyFeature;
import com.velmetia.obf.umlelements.RelationMapper;
import com.velmetia.obf.umlelements.StereotypeFeature;
import com.velmetia.obf.umlelements.TypeMapper;
import com.velmetia.obf.umlelements.ValueKind;
import com.velmetia.obf.umlelements.ValueMapping;
import com.velmetia.uml.handlers.AbstractUmlOperation;
import com.velmetia.obf.umlhandlers.AssociationHandler;
import com.velmetia.uml.handlers.CamelCaseConverter;
import com.velmetia.uml.handlers.ClassifierContainerLinker;
import com.velmetia.uml.handlers.ClassifierGeneralizations;
import com.velmetia.uml.handlers.CollectionHandler;
import com.velmetia.uml.handlers.ContainerClassifierLinker;
import com.velmetia.uml.handlers.ElementDeleter;
import com.velmetia.uml.handlers.EmptyMarkerSetter;
import com.velmetia.uml.handlers.GeneralizationHandler;
import com.velmetia.uml.handlers.InterfaceRealizationHandler;
import com.velmetia.uml.handlers.KeywordAdder;
import com.velmetia.uml.handlers.LiteralStringHandler;
import com.velmetia.uml.handlers.LiteralStringSetter;
import com.velmetia.uml.handlers.MultiplicityToggle;
import com.velmetia.uml.handlers.NameSyncHandler;
import com.velmetia.uml.handlers.NamespaceResolver;
import com.velmetia.uml.handlers.NavigabilityToggle;
import com.velmetia.uml.handlers.NoOpHandler;
import com.velmetia.uml.handlers.OpaqueBodyHandler;
import com.velmetia.uml.handlers.OperationMethodHandler;
import com.velmetia.uml.handlers.PathPrefixSetter;
import com.velmetia.uml.handlers.PluralizeName;
import com.velmetia.obf.umlhandlers.QualifiedNameHandler;
import com.velmetia.uml.handlers.ReapplyStereotype;
import com.velmetia.uml.handlers.RelationshipHandler;
import com.velmetia.uml.handlers.RenameElement;
import com.velmetia.uml.handlers.StereotypeApplier;
import com.velmetia.uml.handlers.StereotypeHandler;
import com.velmetia.uml.handlers.UniqueInitializerNamer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

public class DefaultReverseStrategies extends ConventionSource {
	
	private static final String MAPPING_FILE_NAME = "defaultFeatureToStrategyMapping.txt";//$NON-NLS-1$


	@Override
	public List<Convention> getStepList() {
		// The steps run in this fixed order: names, then types, then values. Arrays.asList returns
		// a fixed-size list, so a caller that tries to add or remove steps gets an
		// UnsupportedOperationException.
		return Arrays.asList(new Convention[] {
				new NameConvention(),
				new TypeConvention(),
				new ValueConvention()
		});
	}


	@Override
	public void addDefaultRules(List<ValueMapping> ruleSet) {
		// Each add(0, ...) inserts at the head, so later inserts land in front of earlier ones.
		// After the next four calls the list starts with MemberFragmentTuple, EmptyStatement,
		// ClassFeature and StereotypeFeature, followed by the entries ruleSet already held.
		ruleSet.add(0, new StereotypeFeature());
		ruleSet.add(0, new ClassFeature());
		
		// These InstanceFeature rules are keyed by a qualified stereotype name string, while the
		// Comment rule further down uses a metaclass literal.
		ruleSet.add(0, new InstanceFeature("UMLLabProfile::EmptyStatement"));//$NON-NLS-1$
		ruleSet.add(0, new InstanceFeature("UMLLabProfile::MemberFragmentTuple"));//$NON-NLS-1$

		// From here on the rules are appended after every existing entry, in the order written.
		ruleSet.add(new TypeMapper());
		ruleSet.add(new PropertyFeature());
		ruleSet.add(new PackageFeature());
		ruleSet.add(new InstanceFeature(UMLPackage.Literals.COMMENT));
		ruleSet.add(new AssociationFeature());
		ruleSet.add(new OperationFeature());
		ruleSet.add(new ParameterFeature());
		ruleSet.add(new ValueKind());
		ruleSet.add(new RelationMapper());
		ruleSet.add(new EnumLiteralMapper());
		ruleSet.add(new ImportFeature());
	}


	@Override
	protected String getMappingFileName() {
		return MAPPING_FILE_NAME;
	}


	@Override
	public Map<FeatureHandler, AbstractUmlOperation> createFeatureStrategies() {
		// A LinkedHashMap keeps the put order, so iteration follows the sequence of the calls
		// below. The keys are method or field handles, and the values are the operation objects
		// bound to them.
		Map<FeatureHandler, AbstractUmlOperation> featureStrategies = new LinkedHashMap<FeatureHandler, AbstractUmlOperation>();
		// Handlers are looked up by fully qualified class name strings, so the parameter
		// signatures are spelled out as type names.
		String clsClassifier = Classifier.class.getName();
		String clsElement = Element.class.getName();
		String clsString = String.class.getName();
		String clsInteger = Integer.class.getName();
		
		try {
			String clsUtility = Utility.class.getName();
			
			// Every Utility lookup below goes through this handler. The first lookup that fails
			// throws one of the caught exceptions and skips every put after it.
			ClassHandler umlUtil = getFeatureAccessModule().getClassHandler(clsUtility);
			
			String clsNamedElement = NamedElement.class.getName();
			// These are four overloads of getQualifiedName that differ only in their parameter
			// lists: (NamedElement, NamedElement, String), the same with an extra Integer,
			// (NamedElement, String), and that with an extra Integer. Each one gets its own
			// QualifiedNameHandler instance further down.
			MethodHandler getQualifiedNameAsPath = umlUtil.getMethod("getQualifiedName", new String[]{clsNamedElement, clsNamedElement, clsString});//$NON-NLS-1$
			MethodHandler getQualifiedNameAsPathStringWildcard = umlUtil.getMethod("getQualifiedName", new String[]{clsNamedElement, clsNamedElement, clsString, clsInteger});//$NON-NLS-1$
			MethodHandler getQualifiedName = umlUtil.getMethod("getQualifiedName", new String[]{clsNamedElement, clsString});//$NON-NLS-1$
			MethodHandler getQualifiedNameWildcard = umlUtil.getMethod("getQualifiedName", new String[]{clsNamedElement, clsString, clsInteger});//$NON-NLS-1$
			
			MethodHandler getGeneralization = umlUtil.getMethod("getGeneralization", new String[]{clsClassifier});//$NON-NLS-1$
			MethodHandler getTypeAsString = umlUtil.getMethod("getTypeAsString", new String[]{Type.class.getName()});//$NON-NLS-1$
			MethodHandler camelToUpperCase = umlUtil.getMethod("camelToUpperCase", new String[]{clsString});//$NON-NLS-1$
			MethodHandler pluralize = umlUtil.getMethod("pluralize", new String[]{clsString});//$NON-NLS-1$
			MethodHandler getStyledElement = umlUtil.getMethod("getStyledElement", new String[]{clsElement, clsString});//$NON-NLS-1$
			MethodHandler getInterfaces = umlUtil.getMethod("getInterfaces", new String[]{clsClassifier});//$NON-NLS-1$
			// The delete handle comes from the model registry's feature methods rather than from
			// Utility.
			MethodHandler deleteElement = ModelRegistry.getInstance().getFeatureMethods().getDeleteElementMethod();
			MethodHandler getMembers = umlUtil.getMethod("getMembers", new String[]{clsClassifier});//$NON-NLS-1$
			MethodHandler getAllOwnedTypes = umlUtil.getMethod("getAllOwnedTypes", new String[]{org.eclipse.uml2.uml.Package.class.getName()});//$NON-NLS-1$
			MethodHandler isPrimitive = umlUtil.getMethod("isPrimitive", new String[]{Type.class.getName()});//$NON-NLS-1$
			// The handle named addIfSingleton resolves Utility.getFromSingleton(Collection).
			MethodHandler addIfSingleton = umlUtil.getMethod("getFromSingleton", new String[]{Collection.class.getName()});//$NON-NLS-1$
			MethodHandler getSuperClassifiers = umlUtil.getMethod("getSuperClassifiers", new String[]{clsClassifier});//$NON-NLS-1$
			// An empty parameter array selects the no-argument form of these two $-wrapped
			// helpers.
			MethodHandler getFileName = umlUtil.getMethod("$internalGetFileName$", new String[0]);//$NON-NLS-1$
			MethodHandler internalPathPrefix = umlUtil.getMethod("$internalPathPrefix$", new String[0]);//$NON-NLS-1$
			MethodHandler hasInitializerName = umlUtil.getMethod("hasInitializerName", new String[]{Operation.class.getName()});//$NON-NLS-1$
			
			
			featureStrategies.put(getGeneralization, new GeneralizationHandler());
			
			featureStrategies.put(getQualifiedName, new QualifiedNameHandler());
			featureStrategies.put(getQualifiedNameAsPath, new QualifiedNameHandler());
			featureStrategies.put(getQualifiedNameAsPathStringWildcard, new QualifiedNameHandler());
			featureStrategies.put(getQualifiedNameWildcard, new QualifiedNameHandler());
			featureStrategies.put(getTypeAsString, new RenameElement());
			featureStrategies.put(camelToUpperCase, new CamelCaseConverter());
			featureStrategies.put(pluralize, new PluralizeName());
			featureStrategies.put(getStyledElement, new StereotypeApplier());
			featureStrategies.put(getInterfaces, new InterfaceRealizationHandler());
			
			// The two getBody overloads differ only in their first parameter (Operation versus
			// OpaqueBehavior), and each maps to a different handler. Their handles are used inline
			// and are not stored in variables.
			featureStrategies.put(umlUtil.getMethod("getBody", new String[]{Operation.class.getName(), String.class.getName()}), new OperationMethodHandler());//$NON-NLS-1$
			featureStrategies.put(umlUtil.getMethod("getBody", new String[]{OpaqueBehavior.class.getName(), String.class.getName()}), new OpaqueBodyHandler());//$NON-NLS-1$
			
			featureStrategies.put(deleteElement, new ElementDeleter());
			featureStrategies.put(getMembers, new ContainerClassifierLinker());
			// getAllOwnedTypes, isPrimitive and, further down, String.startsWith all map to
			// NoOpHandler, each with its own instance.
			featureStrategies.put(getAllOwnedTypes, new NoOpHandler());
			featureStrategies.put(isPrimitive, new NoOpHandler());
			featureStrategies.put(addIfSingleton, new CollectionHandler());
			featureStrategies.put(getSuperClassifiers, new ClassifierGeneralizations());
			featureStrategies.put(getFileName, new NameSyncHandler());
			featureStrategies.put(internalPathPrefix, new PathPrefixSetter());
			featureStrategies.put(hasInitializerName, new UniqueInitializerNamer());
			

			// The second group takes its handles from the UML and JDK types themselves rather than
			// from Utility. clsString2 and clsClassifier2 are class handlers, separate from the
			// plain name strings declared earlier.
			ClassHandler clsElementHandler = getFeatureAccessModule().getClassHandler(Element.class.getName());
			ClassHandler clsCollectionHandler = getFeatureAccessModule().getClassHandler(Collection.class.getName());
			ClassHandler clsString2 = getFeatureAccessModule().getClassHandler(String.class.getName());
			ClassHandler clsProperty = getFeatureAccessModule().getClassHandler(Property.class.getName());
			ClassHandler clsMultiplicity = getFeatureAccessModule().getClassHandler(MultiplicityElement.class.getName());
			ClassHandler clsValueSpecification = getFeatureAccessModule().getClassHandler(ValueSpecification.class.getName());
			ClassHandler clsClassifier2 = getFeatureAccessModule().getClassHandler(Classifier.class.getName());
			ClassHandler clsRelationship = getFeatureAccessModule().getClassHandler(DirectedRelationship.class.getName());
			
			MethodHandler hasKeyword = clsElementHandler.getMethod("hasKeyword", new String[]{String.class.getName()});//$NON-NLS-1$
			MethodHandler getAllOwnedElements = clsElementHandler.getMethod("allOwnedElements", new String[0]);//$NON-NLS-1$
			MethodHandler getStereotypeApplication = clsElementHandler.getMethod("getStereotypeApplication", new String[]{Stereotype.class.getName()});//$NON-NLS-1$
			MethodHandler getAppliedStereotype = clsElementHandler.getMethod("getAppliedStereotype", new String[]{String.class.getName()});//$NON-NLS-1$
			MethodHandler getAllAttributes = clsClassifier2.getMethod("getAllAttributes", new String[0]);//$NON-NLS-1$
			MethodHandler getAllOperations = clsClassifier2.getMethod("getAllOperations", new String[0]);//$NON-NLS-1$
			MethodHandler getOperations = clsClassifier2.getMethod("getOperations", new String[0]);//$NON-NLS-1$
			// The handle named addIfNotNull resolves Collection.isEmpty().
			MethodHandler addIfNotNull = clsCollectionHandler.getMethod("isEmpty", new String[0]);//$NON-NLS-1$
			MethodHandler startsWith = clsString2.getMethod("startsWith", new String[]{String.class.getName()});//$NON-NLS-1$
			MethodHandler getOtherEnd = clsProperty.getMethod("getOtherEnd", new String[0]);//$NON-NLS-1$
			// Fields are resolved with getField, which can raise the NoSuchFieldException caught
			// below. The getOtherEnd method and the opposite field both map to AssociationHandler,
			// each with a separate instance.
			FieldHandler asEnd = clsProperty.getField("opposite");//$NON-NLS-1$
			MethodHandler isNavigable = clsProperty.getMethod("isNavigable", new String[0]);//$NON-NLS-1$
			MethodHandler isMultivalued = clsMultiplicity.getMethod("isMultivalued", new String[0]);//$NON-NLS-1$
			MethodHandler stringValue = clsValueSpecification.getMethod("stringValue", new String[0]);//$NON-NLS-1$
			MethodHandler getAnnotationString = umlUtil.getMethod("getAnnotationString", new String[]{ValueSpecification.class.getName()});//$NON-NLS-1$
			FieldHandler target = clsRelationship.getField("target");//$NON-NLS-1$
			
			featureStrategies.put(startsWith, new NoOpHandler());
			featureStrategies.put(hasKeyword, new KeywordAdder());
			featureStrategies.put(getStereotypeApplication, new ReapplyStereotype());
			featureStrategies.put(getAppliedStereotype, new StereotypeHandler());
			featureStrategies.put(addIfNotNull, new EmptyMarkerSetter());
			featureStrategies.put(getOtherEnd, new AssociationHandler());
			featureStrategies.put(asEnd, new AssociationHandler());
			featureStrategies.put(isNavigable, new NavigabilityToggle());
			featureStrategies.put(isMultivalued, new MultiplicityToggle());
			featureStrategies.put(stringValue, new LiteralStringSetter());
			featureStrategies.put(getAnnotationString, new LiteralStringHandler());
			featureStrategies.put(target, new RelationshipHandler());
			
			// This single ClassifierContainerLinker instance is shared by four keys, whereas every
			// other entry gets a fresh object. It is a different class from the
			// ContainerClassifierLinker bound to getMembers.
			ClassifierContainerLinker addToContainer = new ClassifierContainerLinker();
			featureStrategies.put(getAllAttributes, addToContainer);
			featureStrategies.put(getAllOperations, addToContainer);
			featureStrategies.put(getOperations, addToContainer);
			
			featureStrategies.put(getAllOwnedElements, addToContainer);
			
			// The handle for the qualifiedName field is found through the EMF metamodel. The
			// NamedElement EClass gives the class handler, and the field name is taken from the
			// qualifiedName attribute rather than written as a literal.
			EClass qualifiedNameElement = UMLPackage.eINSTANCE.getNamedElement();
			ClassHandler namedElement = getFeatureAccessModule().getClassHandlerForType(qualifiedNameElement);
			FieldHandler qualifiedName = namedElement.getField(UMLPackage.eINSTANCE.getNamedElement_QualifiedName().getName());
			featureStrategies.put(qualifiedName, new NamespaceResolver());

		}
		catch (ClassNotFoundException e) {
			// All three failure kinds log the same message and nothing propagates. Entries put
			// before the failing lookup stay in the returned map, and the later ones are absent.
			ErrorReporter.getInstance().log(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
		}
		catch (NoSuchMethodException e) {
			ErrorReporter.getInstance().log(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
		}
		catch (NoSuchFieldException e) {
			ErrorReporter.getInstance().log(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
		}
		return featureStrategies;
	}


	@Override
	public List<FeatureConvention> createStrategies() {
		// The resulting list order is camelToUpperCase, pluralize, Boolean, Integer, Long, and
		// DefaultFeature last.
		List<FeatureConvention> strategies = new ArrayList<FeatureConvention>();
		String className = String.class.getName();
		try {
			ClassHandler umlUtil = getFeatureAccessModule().getClassHandler(Utility.class.getName());
			ClassHandler stringHolder = getFeatureAccessModule().getClassHandler(className);
			
			MethodHandler camelMethod = umlUtil.getMethod("camelToUpperCase", new String[]{className});//$NON-NLS-1$
			MethodHandler pluralMethod = umlUtil.getMethod("pluralize", new String[]{className});//$NON-NLS-1$
			// Each MethodFeature receives the owning class, the method handle and its argument
			// types, which here is a single String.
			strategies.add(new MethodFeature(umlUtil, camelMethod, new ClassHandler[]{stringHolder}));
			strategies.add(new MethodFeature(umlUtil, pluralMethod, new ClassHandler[]{stringHolder}));
			
			ClassHandler booleanClass = getFeatureAccessModule().getClassHandler(Boolean.class.getName());
			// Boolean values are limited to exactly the two literals "true" and "false".
			AbsoluteValueConvention trueFalse = new AbsoluteValueConvention();
			trueFalse.addValue("true");//$NON-NLS-1$
			trueFalse.addValue("false");//$NON-NLS-1$
			// The cast assumes the feature access module returns a PrimitiveClassHandler for
			// Boolean. If it returns another type, the ClassCastException is not caught here.
			strategies.add(new PrimitiveFeature((PrimitiveClassHandler) booleanClass, trueFalse));
			
			ClassHandler intClass = getFeatureAccessModule().getClassHandler(Integer.class.getName());
			// Integer and Long values get a NoOpConvention, with no fixed set of values.
			strategies.add(new PrimitiveFeature((PrimitiveClassHandler) intClass, new NoOpConvention()));

			ClassHandler longClass = getFeatureAccessModule().getClassHandler(Long.class.getName());
			strategies.add(new PrimitiveFeature((PrimitiveClassHandler) longClass, new NoOpConvention()));
			
			strategies.add(new DefaultFeature());
		}
		catch (ClassNotFoundException e) {
			// Unlike createFeatureStrategies, a lookup failure here aborts the whole call, so no
			// partial list is ever returned.
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		return strategies;
	}
}
