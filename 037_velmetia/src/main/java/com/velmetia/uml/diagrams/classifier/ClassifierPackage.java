package com.velmetia.uml.diagrams.classifier;

import com.velmetia.uml.diagrams.classifier.impl.ClassifierPackageImpl2;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The Package for the classifier diagram model. Its classes extend the diagram item classes of
 * com.velmetia.diagrams. It holds an ID for each classifier and accessors for the matching EClass,
 * EEnum, EAttribute and EReference objects.
 */
public interface ClassifierPackage extends EPackage
{
	String eNAME = "classifier";

	/**
	 * Diagram files record this namespace URI; the factory looks its registered instance up by it.
	 */
	String eNS_URI = "http://ns.ixveza-solutions.com/umllab/diagrams/classifier/1.1.0";

	String eNS_PREFIX = "com.velmetia.uml.diagrams.classifier";

	ClassifierPackage eINSTANCE = ClassifierPackageImpl2.init();

	int ASSOCIATION_END_PAIR = 0;

	int PROPERTY2 = 1;

	int REALIZATION = 2;

	int COMMENT = 3;

	int CLASSIFIER2 = 4;

	int ENUMERATION_LITERAL = 5;

	int ENUMERATION2 = 6;

	int GENERALIZATION2 = 7;

	int DEPENDENCY = 8;

	int BEHAVIOR2 = 9;

	int NAMESPACE2 = 10;

	int ANNOTATION = 11;

	int OPERATION2 = 12;

	int PACKAGE_IMPORT = 13;

	int PACKAGE_MERGE = 14;

	int PACKAGE = 15;

	int PARAMETER2 = 16;

	int ASSOCIATION2 = 17;

	int ASSOCIATION_END = 18;

	int TYPE2 = 19;

	int EXTENSION2 = 20;

	int TEMPLATE_BINDING2 = 21;

	int TEMPLATE_PARAMETER_SUBSTITUTION = 22;

	int CONSTRAINT = 23;

	int PARAMETERABLE_ELEMENT = 24;

	int STEREOTYPE2 = 25;

	int CLASS = 26;

	int INTERFACE2 = 27;

	int ACTIVITY = 28;

	int ATTRIBUTE = 29;

	int QUOTE_STYLE = 30;

	int CONNECTOR_KIND = 31;


	EClass getAssociationEndPair();

	EReference getAssociationEndPair_Source();

	EReference getAssociationEndPair_Target();

	EReference getAssociationEndPair_SourceEnd();

	EReference getAssociationEndPair_TargetEnd();

	EClass getProperty2();

	EAttribute getProperty2_Quotes();

	EAttribute getProperty2_DefaultValue();

	EAttribute getProperty2_Derived();

	EAttribute getProperty2_FinalAttribute();

	EAttribute getProperty2_Name();

	EReference getProperty2_OwningClass();

	EAttribute getProperty2_StaticAttribute();

	EReference getProperty2_Type();

	EReference getProperty2_OwningFeature();

	EClass getRealization();

	EClass getComment();

	EClass getClassifier2();

	EReference getClassifier2_OwningPackage();

	EAttribute getClassifier2_AbstractClass();

	EReference getClassifier2_SuperClasses();

	EReference getClassifier2_SubClasses();

	EReference getClassifier2_Attributes();

	EReference getClassifier2_Operations();

	EReference getClassifier2_TemplateSignatures();

	EReference getClassifier2_TemplateBindings();

	EReference getClassifier2_TemplateParameter();

	EReference getClassifier2_NestingClass();

	EReference getClassifier2_NestedClassifiers();

	EReference getClassifier2_InterfaceRealizations();

	EReference getClassifier2_Generalizations();

	EReference getClassifier2_PowertypeExtents();

	EAttribute getClassifier2_PresentationStyle();

	EAttribute getClassifier2_StaticClass();

	EClass getEnumerationLiteral();

	EReference getEnumerationLiteral_Enumeration();

	EAttribute getEnumerationLiteral_Name();

	EClass getEnumeration2();

	EReference getEnumeration2_OwnedLiterals();

	EClass getGeneralization2();

	EReference getGeneralization2_Extension();

	EReference getGeneralization2_General();

	EClass getDependency();

	EAttribute getDependency_Substitutable();

	EReference getDependency_Supplier();

	EReference getDependency_Client();

	EClass getBehavior2();

	EClass getNamespace2();

	EReference getNamespace2_PackageImports();

	EClass getAnnotation();

	EClass getOperation2();

	EAttribute getOperation2_Query();

	EReference getOperation2_Class_();

	EAttribute getOperation2_Name();

	EReference getOperation2_RaisedExceptions();

	EAttribute getOperation2_Ordered();

	EReference getOperation2_Parameters();

	EReference getOperation2_ReturnType();

	EClass getPackageImport();

	EReference getPackageImport_Package();

	EReference getPackageImport_ImportedPackage();

	EClass getPackageMerge();

	EReference getPackageMerge_MergingPackage();

	EReference getPackageMerge_MergedPackage();

	EClass getPackage();

	EReference getPackage_OwnedTypes();

	EAttribute getPackage_DisplayContents();

	EReference getPackage_PackagesMergedInto();

	EReference getPackage_PackageMerges();

	EAttribute getPackage_Name();

	EReference getPackage_NestedPackages();

	EReference getPackage_NestingPackage();

	EReference getPackage_ImportedElements();

	EClass getParameter2();

	EAttribute getParameter2_QuoteKind();

	EAttribute getParameter2_DefaultValue();

	EAttribute getParameter2_Direction();

	EAttribute getParameter2_Name();

	EReference getParameter2_Operation();

	EReference getParameter2_Function();

	EReference getParameter2_Type();

	EClass getAssociation2();

	EReference getAssociation2_MemberEnd();

	EReference getAssociation2_Qualifiers();

	EClass getAssociationEnd();

	EReference getAssociationEnd_AssociationRef();

	EReference getAssociationEnd_OwnedEnd();

	EAttribute getAssociationEnd_Aggregation();

	EReference getAssociationEnd_AssociationOwner();

	EClass getType2();

	EReference getType2_Namespace();

	EReference getType2_OwningClassifier();

	EClass getExtension2();

	EReference getExtension2_Extensions();

	EClass getTemplateBinding2();

	EReference getTemplateBinding2_OwnerType();

	EAttribute getTemplateBinding2_Hidden();

	EReference getTemplateBinding2_ParameterSubstitutions();

	EReference getTemplateBinding2_FormalType();

	EClass getTemplateParameterSubstitution();

	EReference getTemplateParameterSubstitution_Formal();

	EReference getTemplateParameterSubstitution_Actual();

	EReference getTemplateParameterSubstitution_Binding();

	EClass getConstraint();

	EReference getConstraint_ConstrainingClassifiers();

	EReference getConstraint_Specification();

	EReference getConstraint_Owner();

	EClass getParameterableElement();

	EReference getParameterableElement_DefaultElement();

	EReference getParameterableElement_Parameters();

	EClass getStereotype2();

	EClass getClass_();

	EClass getInterface2();

	EClass getActivity();

	EClass getAttribute();

	EEnum getQuoteStyle();

	EEnum getConnectorKind();

	ClassifierFactory getClassifierFactory();

	/**
	 * The meta objects of this package as constants, read from eINSTANCE on first use.
	 */
	interface Literals
	{
		EClass ASSOCIATION_END_PAIR = eINSTANCE.getAssociationEndPair();

		EReference ASSOCIATION_END_PAIR__SOURCE = eINSTANCE.getAssociationEndPair_Source();

		EReference ASSOCIATION_END_PAIR__TARGET = eINSTANCE.getAssociationEndPair_Target();

		EReference ASSOCIATION_END_PAIR__SOURCE_END = eINSTANCE.getAssociationEndPair_SourceEnd();

		EReference ASSOCIATION_END_PAIR__TARGET_END = eINSTANCE.getAssociationEndPair_TargetEnd();

		EClass PROPERTY2 = eINSTANCE.getProperty2();

		EAttribute PROPERTY2__QUOTES = eINSTANCE.getProperty2_Quotes();

		EAttribute PROPERTY2__DEFAULT_VALUE = eINSTANCE.getProperty2_DefaultValue();

		EAttribute PROPERTY2__DERIVED = eINSTANCE.getProperty2_Derived();

		EAttribute PROPERTY2__FINAL_ATTRIBUTE = eINSTANCE.getProperty2_FinalAttribute();

		EAttribute PROPERTY2__NAME = eINSTANCE.getProperty2_Name();

		EReference PROPERTY2__OWNING_CLASS = eINSTANCE.getProperty2_OwningClass();

		EAttribute PROPERTY2__STATIC_ATTRIBUTE = eINSTANCE.getProperty2_StaticAttribute();

		EReference PROPERTY2__TYPE = eINSTANCE.getProperty2_Type();

		EReference PROPERTY2__OWNING_FEATURE = eINSTANCE.getProperty2_OwningFeature();

		EClass REALIZATION = eINSTANCE.getRealization();

		EClass COMMENT = eINSTANCE.getComment();

		EClass CLASSIFIER2 = eINSTANCE.getClassifier2();

		EReference CLASSIFIER2__OWNING_PACKAGE = eINSTANCE.getClassifier2_OwningPackage();

		EAttribute CLASSIFIER2__ABSTRACT_CLASS = eINSTANCE.getClassifier2_AbstractClass();

		EReference CLASSIFIER2__SUPER_CLASSES = eINSTANCE.getClassifier2_SuperClasses();

		EReference CLASSIFIER2__SUB_CLASSES = eINSTANCE.getClassifier2_SubClasses();

		EReference CLASSIFIER2__ATTRIBUTES = eINSTANCE.getClassifier2_Attributes();

		EReference CLASSIFIER2__OPERATIONS = eINSTANCE.getClassifier2_Operations();

		EReference CLASSIFIER2__TEMPLATE_SIGNATURES = eINSTANCE.getClassifier2_TemplateSignatures();

		EReference CLASSIFIER2__TEMPLATE_BINDINGS = eINSTANCE.getClassifier2_TemplateBindings();

		EReference CLASSIFIER2__TEMPLATE_PARAMETER = eINSTANCE.getClassifier2_TemplateParameter();

		EReference CLASSIFIER2__NESTING_CLASS = eINSTANCE.getClassifier2_NestingClass();

		EReference CLASSIFIER2__NESTED_CLASSIFIERS = eINSTANCE.getClassifier2_NestedClassifiers();

		EReference CLASSIFIER2__INTERFACE_REALIZATIONS = eINSTANCE.getClassifier2_InterfaceRealizations();

		EReference CLASSIFIER2__GENERALIZATIONS = eINSTANCE.getClassifier2_Generalizations();

		EReference CLASSIFIER2__POWERTYPE_EXTENTS = eINSTANCE.getClassifier2_PowertypeExtents();

		EAttribute CLASSIFIER2__PRESENTATION_STYLE = eINSTANCE.getClassifier2_PresentationStyle();

		EAttribute CLASSIFIER2__STATIC_CLASS = eINSTANCE.getClassifier2_StaticClass();

		EClass ENUMERATION_LITERAL = eINSTANCE.getEnumerationLiteral();

		EReference ENUMERATION_LITERAL__ENUMERATION = eINSTANCE.getEnumerationLiteral_Enumeration();

		EAttribute ENUMERATION_LITERAL__NAME = eINSTANCE.getEnumerationLiteral_Name();

		EClass ENUMERATION2 = eINSTANCE.getEnumeration2();

		EReference ENUMERATION2__OWNED_LITERALS = eINSTANCE.getEnumeration2_OwnedLiterals();

		EClass GENERALIZATION2 = eINSTANCE.getGeneralization2();

		EReference GENERALIZATION2__EXTENSION = eINSTANCE.getGeneralization2_Extension();

		EReference GENERALIZATION2__GENERAL = eINSTANCE.getGeneralization2_General();

		EClass DEPENDENCY = eINSTANCE.getDependency();

		EAttribute DEPENDENCY__SUBSTITUTABLE = eINSTANCE.getDependency_Substitutable();

		EReference DEPENDENCY__SUPPLIER = eINSTANCE.getDependency_Supplier();

		EReference DEPENDENCY__CLIENT = eINSTANCE.getDependency_Client();

		EClass BEHAVIOR2 = eINSTANCE.getBehavior2();

		EClass NAMESPACE2 = eINSTANCE.getNamespace2();

		EReference NAMESPACE2__PACKAGE_IMPORTS = eINSTANCE.getNamespace2_PackageImports();

		EClass ANNOTATION = eINSTANCE.getAnnotation();

		EClass OPERATION2 = eINSTANCE.getOperation2();

		EAttribute OPERATION2__QUERY = eINSTANCE.getOperation2_Query();

		EReference OPERATION2__CLASS = eINSTANCE.getOperation2_Class_();

		EAttribute OPERATION2__NAME = eINSTANCE.getOperation2_Name();

		EReference OPERATION2__RAISED_EXCEPTIONS = eINSTANCE.getOperation2_RaisedExceptions();

		EAttribute OPERATION2__ORDERED = eINSTANCE.getOperation2_Ordered();

		EReference OPERATION2__PARAMETERS = eINSTANCE.getOperation2_Parameters();

		EReference OPERATION2__RETURN_TYPE = eINSTANCE.getOperation2_ReturnType();

		EClass PACKAGE_IMPORT = eINSTANCE.getPackageImport();

		EReference PACKAGE_IMPORT__PACKAGE = eINSTANCE.getPackageImport_Package();

		EReference PACKAGE_IMPORT__IMPORTED_PACKAGE = eINSTANCE.getPackageImport_ImportedPackage();

		EClass PACKAGE_MERGE = eINSTANCE.getPackageMerge();

		EReference PACKAGE_MERGE__MERGING_PACKAGE = eINSTANCE.getPackageMerge_MergingPackage();

		EReference PACKAGE_MERGE__MERGED_PACKAGE = eINSTANCE.getPackageMerge_MergedPackage();

		EClass PACKAGE = eINSTANCE.getPackage();

		EReference PACKAGE__OWNED_TYPES = eINSTANCE.getPackage_OwnedTypes();

		EAttribute PACKAGE__DISPLAY_CONTENTS = eINSTANCE.getPackage_DisplayContents();

		EReference PACKAGE__PACKAGES_MERGED_INTO = eINSTANCE.getPackage_PackagesMergedInto();

		EReference PACKAGE__PACKAGE_MERGES = eINSTANCE.getPackage_PackageMerges();

		EAttribute PACKAGE__NAME = eINSTANCE.getPackage_Name();

		EReference PACKAGE__NESTED_PACKAGES = eINSTANCE.getPackage_NestedPackages();

		EReference PACKAGE__NESTING_PACKAGE = eINSTANCE.getPackage_NestingPackage();

		EReference PACKAGE__IMPORTED_ELEMENTS = eINSTANCE.getPackage_ImportedElements();

		EClass PARAMETER2 = eINSTANCE.getParameter2();

		EAttribute PARAMETER2__QUOTE_KIND = eINSTANCE.getParameter2_QuoteKind();

		EAttribute PARAMETER2__DEFAULT_VALUE = eINSTANCE.getParameter2_DefaultValue();

		EAttribute PARAMETER2__DIRECTION = eINSTANCE.getParameter2_Direction();

		EAttribute PARAMETER2__NAME = eINSTANCE.getParameter2_Name();

		EReference PARAMETER2__OPERATION = eINSTANCE.getParameter2_Operation();

		EReference PARAMETER2__FUNCTION = eINSTANCE.getParameter2_Function();

		EReference PARAMETER2__TYPE = eINSTANCE.getParameter2_Type();

		EClass ASSOCIATION2 = eINSTANCE.getAssociation2();

		EReference ASSOCIATION2__MEMBER_END = eINSTANCE.getAssociation2_MemberEnd();

		EReference ASSOCIATION2__QUALIFIERS = eINSTANCE.getAssociation2_Qualifiers();

		EClass ASSOCIATION_END = eINSTANCE.getAssociationEnd();

		EReference ASSOCIATION_END__ASSOCIATION_REF = eINSTANCE.getAssociationEnd_AssociationRef();

		EReference ASSOCIATION_END__OWNED_END = eINSTANCE.getAssociationEnd_OwnedEnd();

		EAttribute ASSOCIATION_END__AGGREGATION = eINSTANCE.getAssociationEnd_Aggregation();

		EReference ASSOCIATION_END__ASSOCIATION_OWNER = eINSTANCE.getAssociationEnd_AssociationOwner();

		EClass TYPE2 = eINSTANCE.getType2();

		EReference TYPE2__NAMESPACE = eINSTANCE.getType2_Namespace();

		EReference TYPE2__OWNING_CLASSIFIER = eINSTANCE.getType2_OwningClassifier();

		EClass EXTENSION2 = eINSTANCE.getExtension2();

		EReference EXTENSION2__EXTENSIONS = eINSTANCE.getExtension2_Extensions();

		EClass TEMPLATE_BINDING2 = eINSTANCE.getTemplateBinding2();

		EReference TEMPLATE_BINDING2__OWNER_TYPE = eINSTANCE.getTemplateBinding2_OwnerType();

		EAttribute TEMPLATE_BINDING2__HIDDEN = eINSTANCE.getTemplateBinding2_Hidden();

		EReference TEMPLATE_BINDING2__PARAMETER_SUBSTITUTIONS = eINSTANCE.getTemplateBinding2_ParameterSubstitutions();

		EReference TEMPLATE_BINDING2__FORMAL_TYPE = eINSTANCE.getTemplateBinding2_FormalType();

		EClass TEMPLATE_PARAMETER_SUBSTITUTION = eINSTANCE.getTemplateParameterSubstitution();

		EReference TEMPLATE_PARAMETER_SUBSTITUTION__FORMAL = eINSTANCE.getTemplateParameterSubstitution_Formal();

		EReference TEMPLATE_PARAMETER_SUBSTITUTION__ACTUAL = eINSTANCE.getTemplateParameterSubstitution_Actual();

		EReference TEMPLATE_PARAMETER_SUBSTITUTION__BINDING = eINSTANCE.getTemplateParameterSubstitution_Binding();

		EClass CONSTRAINT = eINSTANCE.getConstraint();

		EReference CONSTRAINT__CONSTRAINING_CLASSIFIERS = eINSTANCE.getConstraint_ConstrainingClassifiers();

		EReference CONSTRAINT__SPECIFICATION = eINSTANCE.getConstraint_Specification();

		EReference CONSTRAINT__OWNER = eINSTANCE.getConstraint_Owner();

		EClass PARAMETERABLE_ELEMENT = eINSTANCE.getParameterableElement();

		EReference PARAMETERABLE_ELEMENT__DEFAULT_ELEMENT = eINSTANCE.getParameterableElement_DefaultElement();

		EReference PARAMETERABLE_ELEMENT__PARAMETERS = eINSTANCE.getParameterableElement_Parameters();

		EClass STEREOTYPE2 = eINSTANCE.getStereotype2();

		EClass CLASS = eINSTANCE.getClass_();

		EClass INTERFACE2 = eINSTANCE.getInterface2();

		EClass ACTIVITY = eINSTANCE.getActivity();

		EClass ATTRIBUTE = eINSTANCE.getAttribute();

		EEnum QUOTE_STYLE = eINSTANCE.getQuoteStyle();

		EEnum CONNECTOR_KIND = eINSTANCE.getConnectorKind();

	}

} //ClassifierPackage
