/*
 * Supplies a reverse provider's configuration: naming definitions, convention rules that tie text
 * back to Utility methods and boxed types, an ordered set of handler factories, and a map from
 * reflected methods and fields to the handlers that invert them. Each method looks up
 * ClassHandler, MethodHandler and FieldHandler objects by reflected class name through
 * getFeatureAccessModule(), so that module must be ready before any of them is called.
 * getDescriptors turns lookup failures into a RuntimeException, while getFeatureMap reports them
 * and returns whatever it had filled. setDescriptors changes the list the caller passes in and
 * returns nothing.
 */
package com.velmetia.adapters;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.AnyContentConvention;
import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.conventions.rules.ElementConventionRule;
import com.velmetia.conventions.rules.NameConventionRule;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.conventions.rules.TypeConventionRule;
import com.velmetia.obf.conventions.CamelUpperDefinition;
import com.velmetia.obf.conventions.PluralizeDefinition;
import com.velmetia.obf.conventions.PrimitiveDefinition;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.handlers.AssociationResolver;
import com.velmetia.obf.handlers.ClassifierLinkCreator;
import com.velmetia.obf.handlers.ClassifierNamespaceBinder;
import com.velmetia.obf.handlers.ClassifierReverseLinkCreator;
import com.velmetia.obf.handlers.ContainerAssigner;
import com.velmetia.obf.handlers.ContainerResolver;
import com.velmetia.obf.handlers.ElementCollector;
import com.velmetia.obf.handlers.EmptyResultHandler;
import com.velmetia.obf.handlers.GeneralizationRemover;
import com.velmetia.obf.handlers.InitializerNamer;
import com.velmetia.obf.handlers.InterfaceRealizationHandler;
import com.velmetia.obf.handlers.KeywordAdder;
import com.velmetia.obf.handlers.LiteralStringHandler;
import com.velmetia.obf.handlers.LiteralStringSetter;
import com.velmetia.obf.handlers.MultiValueSetter;
import com.velmetia.obf.handlers.MultiplicityToggler;
import com.velmetia.obf.handlers.NameSelectionHandler;
import com.velmetia.obf.handlers.NamedElementCreator;
import com.velmetia.obf.handlers.NavigabilityHandler;
import com.velmetia.obf.handlers.OpaqueBodyHandler;
import com.velmetia.obf.handlers.OperationBehaviorSync;
import com.velmetia.obf.handlers.PathPrefixSetter;
import com.velmetia.obf.handlers.PluralNameGenerator;
import com.velmetia.obf.handlers.QualifiedNameResolver;
import com.velmetia.obf.handlers.RelationshipHandler;
import com.velmetia.obf.handlers.ReturnResultBinder;
import com.velmetia.obf.handlers.SnakeCaseHandler;
import com.velmetia.obf.handlers.StereotypeApplier;
import com.velmetia.obf.handlers.StereotypeHandler;
import com.velmetia.obf.handlers.StereotypeReplacer;
import com.velmetia.obf.handlers.ValueAssignmentHandler;
import com.velmetia.uml.mapping.AssociationFactory;
import com.velmetia.obf.umlelements.PackageFeature;
import com.velmetia.obf.umlelements.EnumLiteralMapper;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.ImportResolver;
import com.velmetia.uml.mapping.MetaclassResolver;
import com.velmetia.uml.mapping.OperationMapper;
import com.velmetia.uml.mapping.ParameterMapper;
import com.velmetia.uml.mapping.PropertyMapper;
import com.velmetia.uml.mapping.RelationshipResolver;
import com.velmetia.uml.mapping.StereotypeMapper;
import com.velmetia.uml.mapping.StyledElementMapper;
import com.velmetia.uml.mapping.TypeResolver;
import com.velmetia.uml.mapping.ValueSpecificationHandler;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.codegen.core.CodegenPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Default reverse provider mapping of features to handlers.
 */
public class DefaultFeatureMapping extends ReverseProviderBase {

  /**
   * Returned unchanged by getProviderMappingsFileName as this provider's mapping file name.
   */
  private static final String MAPPING_FILE_NAME = "defaultFeatureToStrategyMapping.txt";

  @Override
  protected String getProviderMappingsFileName() {
    return MAPPING_FILE_NAME;
  }

  /**
   * Builds a new fixed-size list with fresh definition instances on every call, so callers cannot
   * add or remove entries but do not share instances between calls.
   */
  @Override
  public List<RuleDefinition> getMappings() {
    return Arrays.asList(new PrimitiveDefinition(), new PluralizeDefinition(), new CamelUpperDefinition());
  }

  /**
   * Builds the rules in a fixed order: two element convention rules, three type rules (Boolean,
   * Integer, Long), then one name convention rule.
   */
  @Override
  public List<RuleBase> getDescriptors() {
    List<RuleBase> list = new ArrayList<RuleBase>();
    // The String class name is passed as the parameter type to getMethod, so only the
    // single-String overloads of camelToUpperCase and pluralize are selected.
    String stringType = java.lang.String.class.getName();
    try {
      String utilityClass = Utility.class.getName();
      // These lookups are where the caught ClassNotFoundException and NoSuchMethodException can
      // arise; a failure here means no rule at all is produced.
      ClassHandler utility = getFeatureAccessModule().getClassHandler(utilityClass);
      ClassHandler string = getFeatureAccessModule().getClassHandler(stringType);

      MethodHandler camelToUpper = utility.getMethod("camelToUpperCase", stringType);
      MethodHandler pluralize = utility.getMethod("pluralize", stringType);

      // name rules

      ElementConventionRule camel2UpperRule = new ElementConventionRule(utility, camelToUpper, string);
      // Each element convention rule pairs the Utility class handler, one of its String methods
      // and the String class handler.
      list.add(camel2UpperRule);

      ElementConventionRule pluralRule = new ElementConventionRule(utility, pluralize, string);
      list.add(pluralRule);

      // type rules

      ClassHandler booleanClass = getFeatureAccessModule().getClassHandler(Boolean.class.getName());
      // The Boolean rule is limited to the two words added below, whereas the Integer and Long
      // rules get an AnyContentConvention with no words added.
      AbsoluteValueConvention convention = new AbsoluteValueConvention();
      convention.addWord("true");
      convention.addWord("false");
      // The cast requires the module to return a PrimitiveClassHandler for Boolean; otherwise a
      // ClassCastException escapes, since neither catch clause handles it.
      TypeConventionRule booleanRule = new TypeConventionRule((PrimitiveClassHandler) booleanClass, convention);
      list.add(booleanRule);

      ClassHandler intClass = getFeatureAccessModule().getClassHandler(Integer.class.getName());
      TypeConventionRule intRule = new TypeConventionRule((PrimitiveClassHandler) intClass, new AnyContentConvention());
      list.add(intRule);

      ClassHandler longClass = getFeatureAccessModule().getClassHandler(Long.class.getName());
      TypeConventionRule longRule = new TypeConventionRule((PrimitiveClassHandler) longClass, new AnyContentConvention());
      list.add(longRule);

      // name rule

      list.add(new NameConventionRule());

    } catch (ClassNotFoundException e) {
      // Wraps the checked lookup failure so that the caller gets an exception instead of a partly
      // built rule list.
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }

    return list;
  }

  /**
   * Adds the handler factories of this ReverseProvider. Some are inserted at
   * the front of the list, the others are appended.
   */
  @Override
  public void setDescriptors(List<HandlerFactory> list) {
    list.add(0, new StyledElementMapper());
    list.add(0, new StereotypeMapper());

    list.add(0, new MetaclassResolver("UMLLabProfile::EmptyStatement"));
    list.add(0, new MetaclassResolver("UMLLabProfile::MemberFragmentTuple"));

    // The factories from here on are appended in code order after the existing entries, so
    // ImportResolver ends up last.
    list.add(new TypeResolver());
    list.add(new PropertyMapper());
    list.add(new PackageFeature());
    // Unlike the two resolvers above, which take profile-qualified string names, this one is given
    // the UML Comment EClass literal.
    list.add(new MetaclassResolver(UMLPackage.Literals.COMMENT));
    list.add(new AssociationFactory());
    list.add(new OperationMapper());
    list.add(new ParameterMapper());
    list.add(new ValueSpecificationHandler());
    list.add(new RelationshipResolver());
    list.add(new EnumLiteralMapper());

    list.add(new ImportResolver());
  }

  @Override
  public Map<FeatureHandler, AbstractHandler> getFeatureMap() {
    // A LinkedHashMap keeps put order for iteration; putting a key that equals an existing one
    // replaces its handler and keeps the earlier position.
    Map<FeatureHandler, AbstractHandler> map = new LinkedHashMap<FeatureHandler, AbstractHandler>();
    String classType = Classifier.class.getName();
    String elementType = Element.class.getName();
    String stringType = java.lang.String.class.getName();
    String intType = java.lang.Integer.class.getName();
    try {
      String utilityClass = Utility.class.getName();
      String pkgClass = org.eclipse.uml2.uml.Package.class.getName();
      String namedElementClass = NamedElement.class.getName();

      // common features:

      ClassHandler utility = getFeatureAccessModule().getClassHandler(utilityClass);
      // The four getQualifiedName overloads are told apart only by their parameter type lists: one
      // or two NamedElements, then a String, optionally followed by an Integer.
      MethodHandler qualifiedNameOfWithKind = utility.getMethod("getQualifiedName",
          namedElementClass, namedElementClass, stringType);
      MethodHandler qualifiedNameOfWithKindAndDepth = utility.getMethod("getQualifiedName",
          namedElementClass, namedElementClass, stringType, intType);
      MethodHandler qualifiedNameOf = utility.getMethod("getQualifiedName",
          namedElementClass, stringType);
      MethodHandler qualifiedNameOfWithDepth = utility.getMethod("getQualifiedName",
          namedElementClass, stringType, intType);

      MethodHandler generalization = utility.getMethod("getGeneralization", classType);
      MethodHandler typeAsString = utility.getMethod("getTypeAsString", Type.class.getName());
      MethodHandler camelToUpper = utility.getMethod("camelToUpperCase", stringType);
      MethodHandler pluralize = utility.getMethod("pluralize", stringType);
      MethodHandler stereotypes = utility.getMethod("getStyledElement", elementType, stringType);
      // Despite its name, this variable holds Utility.getInterfaces(Classifier), which is mapped
      // to InterfaceRealizationHandler below.
      MethodHandler stereotypeBy = utility.getMethod("getInterfaces", classType);
      // This handler comes from the code generator's member fragment tuple helper rather than from
      // Utility.
      MethodHandler getElement = CodegenPlugin.getDefault().getGenerationHelper().getTupleListMethod();
      MethodHandler getMembers = utility.getMethod("getMembers", classType);

      MethodHandler getAllOwnedTypes = utility.getMethod("getAllOwnedTypes", pkgClass);
      MethodHandler isPrimitiveType = utility.getMethod("isPrimitive", Type.class.getName());
      MethodHandler getFirst = utility.getMethod("getFromSingleton", Collection.class.getName());

      MethodHandler getSuperClassifiers = utility.getMethod("getSuperClassifiers", classType);
      MethodHandler getSubclasses = utility.getMethod("getSubclasses", classType);

      // Looked up with no parameter types, so only a no-argument overload with this exact name
      // matches.
      MethodHandler getFileName = utility.getMethod("$internalGetFileName$");
      MethodHandler getPathPrefix = utility.getMethod("$internalPathPrefix$");

      MethodHandler initializerName = utility.getMethod("hasInitializerName", Operation.class.getName());

      // common handlers

      map.put(generalization, new GeneralizationRemover());
      // Each of the four qualified-name overloads gets its own QualifiedNameResolver instance.
      map.put(qualifiedNameOf, new QualifiedNameResolver());
      map.put(qualifiedNameOfWithKind, new QualifiedNameResolver());
      map.put(qualifiedNameOfWithKindAndDepth, new QualifiedNameResolver());
      map.put(qualifiedNameOfWithDepth, new QualifiedNameResolver());

      map.put(typeAsString, new NamedElementCreator());
      map.put(camelToUpper, new SnakeCaseHandler());
      map.put(pluralize, new PluralNameGenerator());
      map.put(stereotypes, new StereotypeApplier());
      map.put(stereotypeBy, new InterfaceRealizationHandler());
      // The two getBody overloads differ only in their first parameter (Operation vs
      // OpaqueBehavior) and go to different handlers.
      map.put(utility.getMethod("getBody", Operation.class.getName(), String.class.getName()), new OperationBehaviorSync());
      map.put(utility.getMethod("getBody", OpaqueBehavior.class.getName(), String.class.getName()), new OpaqueBodyHandler());
      map.put(getElement, new ElementCollector());
      map.put(getMembers, new ContainerAssigner());
      // getAllOwnedTypes, isPrimitive and, further down, String.startsWith are all mapped to
      // separate EmptyResultHandler instances.
      map.put(getAllOwnedTypes, new EmptyResultHandler());
      map.put(isPrimitiveType, new EmptyResultHandler());
      map.put(getFirst, new ValueAssignmentHandler());

      map.put(getSuperClassifiers, new ClassifierReverseLinkCreator());
      map.put(getSubclasses, new ClassifierLinkCreator());

      map.put(getFileName, new NameSelectionHandler());
      map.put(getPathPrefix, new PathPrefixSetter());
      map.put(initializerName, new InitializerNamer());

      // classifier specific

      ClassHandler element = getFeatureAccessModule().getClassHandler(Element.class.getName());
      ClassHandler collectionClass = getFeatureAccessModule().getClassHandler(Collection.class.getName());
      ClassHandler stringClass = getFeatureAccessModule().getClassHandler(String.class.getName());
      ClassHandler propertyClass = getFeatureAccessModule().getClassHandler(Property.class.getName());
      ClassHandler multiplicityClass = getFeatureAccessModule().getClassHandler(MultiplicityElement.class.getName());
      ClassHandler valueSpecificationClass = getFeatureAccessModule().getClassHandler(ValueSpecification.class.getName());
      ClassHandler classifierClass = getFeatureAccessModule().getClassHandler(Classifier.class.getName());
      ClassHandler directedRelationshipClass = getFeatureAccessModule().getClassHandler(DirectedRelationship.class.getName());

      // Methods declared on Element, Classifier, Collection, String, Property, MultiplicityElement
      // and ValueSpecification are resolved on their own class handlers, so these keys belong to
      // those library types rather than to Utility.
      MethodHandler hasKeyword = element.getMethod("hasKeyword", String.class.getName());
      MethodHandler getOwnedElements = element.getMethod("allOwnedElements");
      MethodHandler getStereotypeApplication = element.getMethod("getStereotypeApplication", Stereotype.class.getName());
      MethodHandler getAppliedStereotype = element.getMethod("getAppliedStereotype", String.class.getName());

      MethodHandler getAttributes = classifierClass.getMethod("getAllAttributes");
      MethodHandler getAllOperations = classifierClass.getMethod("getAllOperations");
      MethodHandler getOperations = classifierClass.getMethod("getOperations");

      MethodHandler isEmpty = collectionClass.getMethod("isEmpty");
      MethodHandler startsWith = stringClass.getMethod("startsWith", String.class.getName());

      MethodHandler getOther = propertyClass.getMethod("getOtherEnd");
      // A field handler can also act as a key: the opposite field and getOtherEnd are both routed
      // to AssociationResolver.
      FieldHandler opposite = propertyClass.getField("opposite");
      MethodHandler isNavigable = propertyClass.getMethod("isNavigable");
      MethodHandler isMultiValued = multiplicityClass.getMethod("isMultivalued");
      MethodHandler stringValue = valueSpecificationClass.getMethod("stringValue");
      // Unlike the lookups around it, this one comes from Utility and takes a ValueSpecification
      // parameter.
      MethodHandler getAnnotation = utility.getMethod("getAnnotationString", ValueSpecification.class.getName());

      // The variable named translationRules is the target field of DirectedRelationship, which is
      // mapped to RelationshipHandler below.
      FieldHandler translationRules = directedRelationshipClass.getField("target");

      map.put(startsWith, new EmptyResultHandler());
      map.put(hasKeyword, new KeywordAdder());
      map.put(getStereotypeApplication, new StereotypeReplacer());
      map.put(getAppliedStereotype, new StereotypeHandler());

      map.put(isEmpty, new MultiValueSetter());
      map.put(getOther, new AssociationResolver());
      map.put(opposite, new AssociationResolver());
      map.put(isNavigable, new NavigabilityHandler());
      map.put(isMultiValued, new MultiplicityToggler());
      // The Operation class handler is looked up inline, and only to reach getReturnResult.
      map.put(getFeatureAccessModule().getClassHandler(Operation.class.getName()).getMethod("getReturnResult"), new ReturnResultBinder());
      map.put(stringValue, new LiteralStringSetter());
      map.put(getAnnotation, new LiteralStringHandler());
      map.put(translationRules, new RelationshipHandler());

      // A single ClassifierNamespaceBinder instance is registered under four keys, so all four
      // features are handled by the same object.
      AbstractHandler parent = new ClassifierNamespaceBinder();
      map.put(getAttributes, parent);
      map.put(getAllOperations, parent);
      map.put(getOperations, parent);

      map.put(getOwnedElements, parent);

      // qualified name of every named element

      FieldHandler qualifiedName = getFeatureAccessModule().getClassHandlerForType(UMLPackage.eINSTANCE.getNamedElement()).
          getField(UMLPackage.eINSTANCE.getNamedElement_QualifiedName().getName());
      // The qualifiedName field is found through the EMF metamodel (the NamedElement EClass and
      // the name of its qualifiedName attribute) instead of through a Java class name; it is the
      // last entry added.
      map.put(qualifiedName, new ContainerResolver());

    } catch (ClassNotFoundException e) {
      // All three lookup failures are reported with the same message and stop any further puts;
      // for example, a missing Property.isNavigable leaves only the common entries and the four
      // entries added just before the Property lookups.
      ErrorReporter.getInstance().report(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
    } catch (NoSuchMethodException e) {
      ErrorReporter.getInstance().report(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
    } catch (NoSuchFieldException e) {
      ErrorReporter.getInstance().report(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, e);
    }

    // May be empty or partial when a lookup failed, since the exceptions are reported and not
    // rethrown.
    return map;
  }
}
