package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.uml.diagrams.classifier.Activity;
import com.velmetia.uml.diagrams.classifier.Annotation;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Attribute;
import com.velmetia.uml.diagrams.classifier.Behavior2;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Comment;
import com.velmetia.uml.diagrams.classifier.ConnectorKind;
import com.velmetia.uml.diagrams.classifier.Constraint;
import com.velmetia.uml.diagrams.classifier.Dependency;
import com.velmetia.uml.diagrams.classifier.Enumeration2;
import com.velmetia.uml.diagrams.classifier.EnumerationLiteral;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;
import com.velmetia.uml.diagrams.classifier.Interface2;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.PackageMerge;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;
import com.velmetia.uml.diagrams.classifier.Realization;
import com.velmetia.uml.diagrams.classifier.Stereotype2;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;
import com.velmetia.uml.diagrams.classifier.Type2;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b> of the classifier diagram model. Class IDs follow
 * the create methods of ClassifierFactoryImpl; feature IDs continue the IDs of the inherited
 * diagram item features, so they match the switches of the impl classes.
 */
public class ClassifierPackageImpl2 extends EPackageImpl implements ClassifierPackage
{
	private EClass associationEndPairEClass = null;

	private EClass property2EClass = null;

	private EClass realizationEClass = null;

	private EClass commentEClass = null;

	private EClass classifier2EClass = null;

	private EClass enumerationLiteralEClass = null;

	private EClass enumeration2EClass = null;

	private EClass generalization2EClass = null;

	private EClass dependencyEClass = null;

	private EClass behavior2EClass = null;

	private EClass namespace2EClass = null;

	private EClass annotationEClass = null;

	private EClass operation2EClass = null;

	private EClass packageImportEClass = null;

	private EClass packageMergeEClass = null;

	private EClass packageEClass = null;

	private EClass parameter2EClass = null;

	private EClass association2EClass = null;

	private EClass associationEndEClass = null;

	private EClass type2EClass = null;

	private EClass extension2EClass = null;

	private EClass templateBinding2EClass = null;

	private EClass templateParameterSubstitutionEClass = null;

	private EClass constraintEClass = null;

	private EClass parameterableElementEClass = null;

	private EClass stereotype2EClass = null;

	private EClass classEClass = null;

	private EClass interface2EClass = null;

	private EClass activityEClass = null;

	private EClass attributeEClass = null;

	private EEnum quoteStyleEEnum = null;

	private EEnum connectorKindEEnum = null;

	private ClassifierPackageImpl2()
	{
		super(eNS_URI, ClassifierFactory.eINSTANCE);
	}

	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others
	 * upon which it depends.
	 */
	public static ClassifierPackage init()
	{
		if (isInited) return (ClassifierPackage)EPackage.Registry.INSTANCE.getEPackage(ClassifierPackage.eNS_URI);

		// Obtain or create and register package
		ClassifierPackageImpl2 theClassifierPackage = (ClassifierPackageImpl2)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ClassifierPackageImpl2 ? EPackage.Registry.INSTANCE.get(eNS_URI) : new ClassifierPackageImpl2());

		isInited = true;

		// Initialize simple dependencies
		DiagramsPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theClassifierPackage.createPackageContents();

		// Initialize created meta-data
		theClassifierPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theClassifierPackage.freeze();

		EPackage.Registry.INSTANCE.put(ClassifierPackage.eNS_URI, theClassifierPackage);
		return theClassifierPackage;
	}

	@Override
	public EClass getAssociationEndPair() {
		return associationEndPairEClass;
	}

	@Override
	public EReference getAssociationEndPair_Source() {
		return (EReference)associationEndPairEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getAssociationEndPair_Target() {
		return (EReference)associationEndPairEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getAssociationEndPair_SourceEnd() {
		return (EReference)associationEndPairEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getAssociationEndPair_TargetEnd() {
		return (EReference)associationEndPairEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getProperty2() {
		return property2EClass;
	}

	@Override
	public EAttribute getProperty2_Quotes() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getProperty2_DefaultValue() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getProperty2_Derived() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getProperty2_FinalAttribute() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getProperty2_Name() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getProperty2_OwningClass() {
		return (EReference)property2EClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EAttribute getProperty2_StaticAttribute() {
		return (EAttribute)property2EClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getProperty2_Type() {
		return (EReference)property2EClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EReference getProperty2_OwningFeature() {
		return (EReference)property2EClass.getEStructuralFeatures().get(8);
	}

	@Override
	public EClass getRealization() {
		return realizationEClass;
	}

	@Override
	public EClass getComment() {
		return commentEClass;
	}

	@Override
	public EClass getClassifier2() {
		return classifier2EClass;
	}

	@Override
	public EReference getClassifier2_OwningPackage() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getClassifier2_AbstractClass() {
		return (EAttribute)classifier2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getClassifier2_SuperClasses() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getClassifier2_SubClasses() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getClassifier2_Attributes() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getClassifier2_Operations() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getClassifier2_TemplateSignatures() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getClassifier2_TemplateBindings() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EReference getClassifier2_TemplateParameter() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(8);
	}

	@Override
	public EReference getClassifier2_NestingClass() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(9);
	}

	@Override
	public EReference getClassifier2_NestedClassifiers() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(10);
	}

	@Override
	public EReference getClassifier2_InterfaceRealizations() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(11);
	}

	@Override
	public EReference getClassifier2_Generalizations() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(12);
	}

	@Override
	public EReference getClassifier2_PowertypeExtents() {
		return (EReference)classifier2EClass.getEStructuralFeatures().get(13);
	}

	@Override
	public EAttribute getClassifier2_PresentationStyle() {
		return (EAttribute)classifier2EClass.getEStructuralFeatures().get(14);
	}

	@Override
	public EAttribute getClassifier2_StaticClass() {
		return (EAttribute)classifier2EClass.getEStructuralFeatures().get(15);
	}

	@Override
	public EClass getEnumerationLiteral() {
		return enumerationLiteralEClass;
	}

	@Override
	public EReference getEnumerationLiteral_Enumeration() {
		return (EReference)enumerationLiteralEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getEnumerationLiteral_Name() {
		return (EAttribute)enumerationLiteralEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getEnumeration2() {
		return enumeration2EClass;
	}

	@Override
	public EReference getEnumeration2_OwnedLiterals() {
		return (EReference)enumeration2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getGeneralization2() {
		return generalization2EClass;
	}

	@Override
	public EReference getGeneralization2_Extension() {
		return (EReference)generalization2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getGeneralization2_General() {
		return (EReference)generalization2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getDependency() {
		return dependencyEClass;
	}

	@Override
	public EAttribute getDependency_Substitutable() {
		return (EAttribute)dependencyEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getDependency_Supplier() {
		return (EReference)dependencyEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getDependency_Client() {
		return (EReference)dependencyEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getBehavior2() {
		return behavior2EClass;
	}

	@Override
	public EClass getNamespace2() {
		return namespace2EClass;
	}

	@Override
	public EReference getNamespace2_PackageImports() {
		return (EReference)namespace2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getAnnotation() {
		return annotationEClass;
	}

	@Override
	public EClass getOperation2() {
		return operation2EClass;
	}

	@Override
	public EAttribute getOperation2_Query() {
		return (EAttribute)operation2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getOperation2_Class_() {
		return (EReference)operation2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getOperation2_Name() {
		return (EAttribute)operation2EClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getOperation2_RaisedExceptions() {
		return (EReference)operation2EClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getOperation2_Ordered() {
		return (EAttribute)operation2EClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getOperation2_Parameters() {
		return (EReference)operation2EClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getOperation2_ReturnType() {
		return (EReference)operation2EClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EClass getPackageImport() {
		return packageImportEClass;
	}

	@Override
	public EReference getPackageImport_Package() {
		return (EReference)packageImportEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getPackageImport_ImportedPackage() {
		return (EReference)packageImportEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getPackageMerge() {
		return packageMergeEClass;
	}

	@Override
	public EReference getPackageMerge_MergingPackage() {
		return (EReference)packageMergeEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getPackageMerge_MergedPackage() {
		return (EReference)packageMergeEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getPackage() {
		return packageEClass;
	}

	@Override
	public EReference getPackage_OwnedTypes() {
		return (EReference)packageEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getPackage_DisplayContents() {
		return (EAttribute)packageEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getPackage_PackagesMergedInto() {
		return (EReference)packageEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getPackage_PackageMerges() {
		return (EReference)packageEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getPackage_Name() {
		return (EAttribute)packageEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getPackage_NestedPackages() {
		return (EReference)packageEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getPackage_NestingPackage() {
		return (EReference)packageEClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getPackage_ImportedElements() {
		return (EReference)packageEClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EClass getParameter2() {
		return parameter2EClass;
	}

	@Override
	public EAttribute getParameter2_QuoteKind() {
		return (EAttribute)parameter2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getParameter2_DefaultValue() {
		return (EAttribute)parameter2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getParameter2_Direction() {
		return (EAttribute)parameter2EClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getParameter2_Name() {
		return (EAttribute)parameter2EClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getParameter2_Operation() {
		return (EReference)parameter2EClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getParameter2_Function() {
		return (EReference)parameter2EClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getParameter2_Type() {
		return (EReference)parameter2EClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EClass getAssociation2() {
		return association2EClass;
	}

	@Override
	public EReference getAssociation2_MemberEnd() {
		return (EReference)association2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getAssociation2_Qualifiers() {
		return (EReference)association2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getAssociationEnd() {
		return associationEndEClass;
	}

	@Override
	public EReference getAssociationEnd_AssociationRef() {
		return (EReference)associationEndEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getAssociationEnd_OwnedEnd() {
		return (EReference)associationEndEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getAssociationEnd_Aggregation() {
		return (EAttribute)associationEndEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getAssociationEnd_AssociationOwner() {
		return (EReference)associationEndEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getType2() {
		return type2EClass;
	}

	@Override
	public EReference getType2_Namespace() {
		return (EReference)type2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getType2_OwningClassifier() {
		return (EReference)type2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getExtension2() {
		return extension2EClass;
	}

	@Override
	public EReference getExtension2_Extensions() {
		return (EReference)extension2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getTemplateBinding2() {
		return templateBinding2EClass;
	}

	@Override
	public EReference getTemplateBinding2_OwnerType() {
		return (EReference)templateBinding2EClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getTemplateBinding2_Hidden() {
		return (EAttribute)templateBinding2EClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getTemplateBinding2_ParameterSubstitutions() {
		return (EReference)templateBinding2EClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getTemplateBinding2_FormalType() {
		return (EReference)templateBinding2EClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getTemplateParameterSubstitution() {
		return templateParameterSubstitutionEClass;
	}

	@Override
	public EReference getTemplateParameterSubstitution_Formal() {
		return (EReference)templateParameterSubstitutionEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getTemplateParameterSubstitution_Actual() {
		return (EReference)templateParameterSubstitutionEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getTemplateParameterSubstitution_Binding() {
		return (EReference)templateParameterSubstitutionEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getConstraint() {
		return constraintEClass;
	}

	@Override
	public EReference getConstraint_ConstrainingClassifiers() {
		return (EReference)constraintEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getConstraint_Specification() {
		return (EReference)constraintEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getConstraint_Owner() {
		return (EReference)constraintEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getParameterableElement() {
		return parameterableElementEClass;
	}

	@Override
	public EReference getParameterableElement_DefaultElement() {
		return (EReference)parameterableElementEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getParameterableElement_Parameters() {
		return (EReference)parameterableElementEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getStereotype2() {
		return stereotype2EClass;
	}

	@Override
	public EClass getClass_() {
		return classEClass;
	}

	@Override
	public EClass getInterface2() {
		return interface2EClass;
	}

	@Override
	public EClass getActivity() {
		return activityEClass;
	}

	@Override
	public EClass getAttribute() {
		return attributeEClass;
	}

	@Override
	public EEnum getQuoteStyle() {
		return quoteStyleEEnum;
	}

	@Override
	public EEnum getConnectorKind() {
		return connectorKindEEnum;
	}

	@Override
	public ClassifierFactory getClassifierFactory()
	{
		return (ClassifierFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package. This method is guarded to have no affect on
	 * any invocation but its first.
	 */
	public void createPackageContents()
	{
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		associationEndPairEClass = createEClass(ASSOCIATION_END_PAIR);
		createEReference(associationEndPairEClass, 25);
		createEReference(associationEndPairEClass, 26);
		createEReference(associationEndPairEClass, 27);
		createEReference(associationEndPairEClass, 28);

		property2EClass = createEClass(PROPERTY2);
		createEAttribute(property2EClass, 15);
		createEAttribute(property2EClass, 16);
		createEAttribute(property2EClass, 17);
		createEAttribute(property2EClass, 18);
		createEAttribute(property2EClass, 19);
		createEReference(property2EClass, 20);
		createEAttribute(property2EClass, 21);
		createEReference(property2EClass, 22);
		createEReference(property2EClass, 23);

		realizationEClass = createEClass(REALIZATION);

		commentEClass = createEClass(COMMENT);

		classifier2EClass = createEClass(CLASSIFIER2);
		createEReference(classifier2EClass, 20);
		createEAttribute(classifier2EClass, 21);
		createEReference(classifier2EClass, 22);
		createEReference(classifier2EClass, 23);
		createEReference(classifier2EClass, 24);
		createEReference(classifier2EClass, 25);
		createEReference(classifier2EClass, 26);
		createEReference(classifier2EClass, 27);
		createEReference(classifier2EClass, 28);
		createEReference(classifier2EClass, 29);
		createEReference(classifier2EClass, 30);
		createEReference(classifier2EClass, 31);
		createEReference(classifier2EClass, 32);
		createEReference(classifier2EClass, 33);
		createEAttribute(classifier2EClass, 34);
		createEAttribute(classifier2EClass, 35);

		enumerationLiteralEClass = createEClass(ENUMERATION_LITERAL);
		createEReference(enumerationLiteralEClass, 13);
		createEAttribute(enumerationLiteralEClass, 14);

		enumeration2EClass = createEClass(ENUMERATION2);
		createEReference(enumeration2EClass, 36);

		generalization2EClass = createEClass(GENERALIZATION2);
		createEReference(generalization2EClass, 21);
		createEReference(generalization2EClass, 22);

		dependencyEClass = createEClass(DEPENDENCY);
		createEAttribute(dependencyEClass, 19);
		createEReference(dependencyEClass, 20);
		createEReference(dependencyEClass, 21);

		behavior2EClass = createEClass(BEHAVIOR2);

		namespace2EClass = createEClass(NAMESPACE2);
		createEReference(namespace2EClass, 6);

		annotationEClass = createEClass(ANNOTATION);

		operation2EClass = createEClass(OPERATION2);
		createEAttribute(operation2EClass, 14);
		createEReference(operation2EClass, 15);
		createEAttribute(operation2EClass, 16);
		createEReference(operation2EClass, 17);
		createEAttribute(operation2EClass, 18);
		createEReference(operation2EClass, 19);
		createEReference(operation2EClass, 20);

		packageImportEClass = createEClass(PACKAGE_IMPORT);
		createEReference(packageImportEClass, 19);
		createEReference(packageImportEClass, 20);

		packageMergeEClass = createEClass(PACKAGE_MERGE);
		createEReference(packageMergeEClass, 19);
		createEReference(packageMergeEClass, 20);

		packageEClass = createEClass(PACKAGE);
		createEReference(packageEClass, 17);
		createEAttribute(packageEClass, 18);
		createEReference(packageEClass, 19);
		createEReference(packageEClass, 20);
		createEAttribute(packageEClass, 21);
		createEReference(packageEClass, 22);
		createEReference(packageEClass, 23);
		createEReference(packageEClass, 24);

		parameter2EClass = createEClass(PARAMETER2);
		createEAttribute(parameter2EClass, 14);
		createEAttribute(parameter2EClass, 15);
		createEAttribute(parameter2EClass, 16);
		createEAttribute(parameter2EClass, 17);
		createEReference(parameter2EClass, 18);
		createEReference(parameter2EClass, 19);
		createEReference(parameter2EClass, 20);

		association2EClass = createEClass(ASSOCIATION2);
		createEReference(association2EClass, 19);
		createEReference(association2EClass, 20);

		associationEndEClass = createEClass(ASSOCIATION_END);
		createEReference(associationEndEClass, 21);
		createEReference(associationEndEClass, 22);
		createEAttribute(associationEndEClass, 23);
		createEReference(associationEndEClass, 24);

		type2EClass = createEClass(TYPE2);
		createEReference(type2EClass, 18);
		createEReference(type2EClass, 19);

		extension2EClass = createEClass(EXTENSION2);
		createEReference(extension2EClass, 36);

		templateBinding2EClass = createEClass(TEMPLATE_BINDING2);
		createEReference(templateBinding2EClass, 12);
		createEAttribute(templateBinding2EClass, 13);
		createEReference(templateBinding2EClass, 14);
		createEReference(templateBinding2EClass, 15);

		templateParameterSubstitutionEClass = createEClass(TEMPLATE_PARAMETER_SUBSTITUTION);
		createEReference(templateParameterSubstitutionEClass, 6);
		createEReference(templateParameterSubstitutionEClass, 7);
		createEReference(templateParameterSubstitutionEClass, 8);

		constraintEClass = createEClass(CONSTRAINT);
		createEReference(constraintEClass, 6);
		createEReference(constraintEClass, 7);
		createEReference(constraintEClass, 8);

		parameterableElementEClass = createEClass(PARAMETERABLE_ELEMENT);
		createEReference(parameterableElementEClass, 6);
		createEReference(parameterableElementEClass, 7);

		stereotype2EClass = createEClass(STEREOTYPE2);

		classEClass = createEClass(CLASS);

		interface2EClass = createEClass(INTERFACE2);

		activityEClass = createEClass(ACTIVITY);

		attributeEClass = createEClass(ATTRIBUTE);

		quoteStyleEEnum = createEEnum(QUOTE_STYLE);
		connectorKindEEnum = createEEnum(CONNECTOR_KIND);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model. This method is guarded to
	 * have no affect on any invocation but its first.
	 */
	public void initializePackageContents()
	{
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		DiagramsPackage theDiagramsPackage = (DiagramsPackage)EPackage.Registry.INSTANCE.getEPackage(DiagramsPackage.eNS_URI);

		// Add supertypes to classes
		associationEndPairEClass.getESuperTypes().add(theDiagramsPackage.getStructuralConnectionVisual());
		property2EClass.getESuperTypes().add(theDiagramsPackage.getCardinalityItem());
		property2EClass.getESuperTypes().add(theDiagramsPackage.getBorderDecorationItem());
		realizationEClass.getESuperTypes().add(theDiagramsPackage.getDiagram());
		commentEClass.getESuperTypes().add(this.getConstraint());
		classifier2EClass.getESuperTypes().add(theDiagramsPackage.getStructuralNodeVisual());
		classifier2EClass.getESuperTypes().add(this.getNamespace2());
		enumerationLiteralEClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramItem());
		enumeration2EClass.getESuperTypes().add(this.getClassifier2());
		generalization2EClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramEdge());
		generalization2EClass.getESuperTypes().add(theDiagramsPackage.getNamedElementVisual());
		dependencyEClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramEdge());
		behavior2EClass.getESuperTypes().add(this.getClassifier2());
		namespace2EClass.getESuperTypes().add(theDiagramsPackage.getDiagramItem());
		annotationEClass.getESuperTypes().add(this.getConstraint());
		operation2EClass.getESuperTypes().add(theDiagramsPackage.getCardinalityItem());
		packageImportEClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramEdge());
		packageMergeEClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramEdge());
		packageEClass.getESuperTypes().add(theDiagramsPackage.getUMLDiagramNode());
		packageEClass.getESuperTypes().add(this.getNamespace2());
		parameter2EClass.getESuperTypes().add(theDiagramsPackage.getCardinalityItem());
		association2EClass.getESuperTypes().add(theDiagramsPackage.getBorderDecorationContainer());
		association2EClass.getESuperTypes().add(this.getNamespace2());
		associationEndEClass.getESuperTypes().add(theDiagramsPackage.getConnectionLabel());
		type2EClass.getESuperTypes().add(theDiagramsPackage.getDataTypeVisual());
		type2EClass.getESuperTypes().add(this.getNamespace2());
		extension2EClass.getESuperTypes().add(this.getClassifier2());
		templateBinding2EClass.getESuperTypes().add(theDiagramsPackage.getDiagramEdge());
		templateParameterSubstitutionEClass.getESuperTypes().add(theDiagramsPackage.getDiagramItem());
		constraintEClass.getESuperTypes().add(theDiagramsPackage.getDiagramItem());
		parameterableElementEClass.getESuperTypes().add(theDiagramsPackage.getDiagramItem());
		stereotype2EClass.getESuperTypes().add(this.getClassifier2());
		classEClass.getESuperTypes().add(this.getClassifier2());
		interface2EClass.getESuperTypes().add(this.getBehavior2());
		activityEClass.getESuperTypes().add(this.getBehavior2());
		attributeEClass.getESuperTypes().add(this.getProperty2());

		// Initialize classes and features; add operations and parameters
		initEClass(associationEndPairEClass, AssociationEndPair.class, "AssociationEndPair", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getAssociationEndPair_Source(), this.getClassifier2(), this.getClassifier2_SuperClasses(), "source", null, 0, 1, AssociationEndPair.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociationEndPair_Target(), this.getClassifier2(), this.getClassifier2_SubClasses(), "target", null, 0, 1, AssociationEndPair.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociationEndPair_SourceEnd(), this.getAssociationEnd(), this.getAssociationEnd_AssociationRef(), "sourceEnd", null, 0, 1, AssociationEndPair.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociationEndPair_TargetEnd(), this.getAssociationEnd(), this.getAssociationEnd_OwnedEnd(), "targetEnd", null, 0, 1, AssociationEndPair.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(property2EClass, Property2.class, "Property2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProperty2_Quotes(), this.getQuoteStyle(), "quotes", "NO_QUOTES", 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty2_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty2_Derived(), ecorePackage.getEBoolean(), "derived", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty2_FinalAttribute(), ecorePackage.getEBoolean(), "finalAttribute", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty2_Name(), ecorePackage.getEString(), "name", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProperty2_OwningClass(), this.getAssociation2(), this.getAssociation2_Qualifiers(), "owningClass", null, 0, 1, Property2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty2_StaticAttribute(), ecorePackage.getEBoolean(), "staticAttribute", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProperty2_Type(), this.getType2(), this.getType2_OwningClassifier(), "type", null, 0, 1, Property2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProperty2_OwningFeature(), this.getClassifier2(), this.getClassifier2_Attributes(), "owningFeature", null, 0, 1, Property2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(realizationEClass, Realization.class, "Realization", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(commentEClass, Comment.class, "Comment", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(classifier2EClass, Classifier2.class, "Classifier2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getClassifier2_OwningPackage(), this.getPackage(), this.getPackage_OwnedTypes(), "owningPackage", null, 0, 1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClassifier2_AbstractClass(), ecorePackage.getEBoolean(), "abstractClass", null, 0, 1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_SuperClasses(), this.getAssociationEndPair(), this.getAssociationEndPair_Source(), "superClasses", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_SubClasses(), this.getAssociationEndPair(), this.getAssociationEndPair_Target(), "subClasses", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_Attributes(), this.getProperty2(), this.getProperty2_OwningFeature(), "attributes", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_Operations(), this.getOperation2(), this.getOperation2_Class_(), "operations", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_TemplateSignatures(), this.getTemplateBinding2(), this.getTemplateBinding2_FormalType(), "templateSignatures", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_TemplateBindings(), this.getTemplateBinding2(), this.getTemplateBinding2_OwnerType(), "templateBindings", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_TemplateParameter(), this.getParameterableElement(), this.getParameterableElement_DefaultElement(), "templateParameter", null, 0, 1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_NestingClass(), this.getClassifier2(), this.getClassifier2_NestedClassifiers(), "nestingClass", null, 0, 1, Classifier2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_NestedClassifiers(), this.getClassifier2(), this.getClassifier2_NestingClass(), "nestedClassifiers", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_InterfaceRealizations(), this.getGeneralization2(), this.getGeneralization2_General(), "interfaceRealizations", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_Generalizations(), this.getDependency(), this.getDependency_Client(), "generalizations", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getClassifier2_PowertypeExtents(), this.getDependency(), this.getDependency_Supplier(), "powertypeExtents", null, 0, -1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClassifier2_PresentationStyle(), this.getConnectorKind(), "presentationStyle", "CONNECTION", 0, 1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getClassifier2_StaticClass(), ecorePackage.getEBoolean(), "staticClass", null, 0, 1, Classifier2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(enumerationLiteralEClass, EnumerationLiteral.class, "EnumerationLiteral", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getEnumerationLiteral_Enumeration(), this.getEnumeration2(), this.getEnumeration2_OwnedLiterals(), "enumeration", null, 0, 1, EnumerationLiteral.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getEnumerationLiteral_Name(), ecorePackage.getEString(), "name", null, 0, 1, EnumerationLiteral.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(enumeration2EClass, Enumeration2.class, "Enumeration2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getEnumeration2_OwnedLiterals(), this.getEnumerationLiteral(), this.getEnumerationLiteral_Enumeration(), "ownedLiterals", null, 0, -1, Enumeration2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(generalization2EClass, Generalization2.class, "Generalization2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getGeneralization2_Extension(), this.getExtension2(), this.getExtension2_Extensions(), "extension", null, 0, 1, Generalization2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getGeneralization2_General(), this.getClassifier2(), this.getClassifier2_InterfaceRealizations(), "general", null, 0, 1, Generalization2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dependencyEClass, Dependency.class, "Dependency", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDependency_Substitutable(), ecorePackage.getEBoolean(), "substitutable", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDependency_Supplier(), this.getClassifier2(), this.getClassifier2_PowertypeExtents(), "supplier", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDependency_Client(), this.getClassifier2(), this.getClassifier2_Generalizations(), "client", null, 0, 1, Dependency.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(behavior2EClass, Behavior2.class, "Behavior2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(namespace2EClass, Namespace2.class, "Namespace2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getNamespace2_PackageImports(), this.getPackageImport(), this.getPackageImport_ImportedPackage(), "packageImports", null, 0, -1, Namespace2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(annotationEClass, Annotation.class, "Annotation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(operation2EClass, Operation2.class, "Operation2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getOperation2_Query(), ecorePackage.getEBoolean(), "query", null, 0, 1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getOperation2_Class_(), this.getClassifier2(), this.getClassifier2_Operations(), "class_", null, 0, 1, Operation2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOperation2_Name(), ecorePackage.getEString(), "name", null, 0, 1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getOperation2_RaisedExceptions(), this.getParameter2(), this.getParameter2_Function(), "raisedExceptions", null, 0, -1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getOperation2_Ordered(), ecorePackage.getEBoolean(), "ordered", null, 0, 1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getOperation2_Parameters(), this.getParameter2(), this.getParameter2_Operation(), "parameters", null, 0, -1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getOperation2_ReturnType(), this.getType2(), null, "returnType", null, 0, 1, Operation2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(packageImportEClass, PackageImport.class, "PackageImport", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getPackageImport_Package(), this.getPackage(), this.getPackage_ImportedElements(), "package", null, 0, 1, PackageImport.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackageImport_ImportedPackage(), this.getNamespace2(), this.getNamespace2_PackageImports(), "importedPackage", null, 0, 1, PackageImport.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(packageMergeEClass, PackageMerge.class, "PackageMerge", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getPackageMerge_MergingPackage(), this.getPackage(), this.getPackage_PackageMerges(), "mergingPackage", null, 0, 1, PackageMerge.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackageMerge_MergedPackage(), this.getPackage(), this.getPackage_PackagesMergedInto(), "mergedPackage", null, 0, 1, PackageMerge.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(packageEClass, com.velmetia.uml.diagrams.classifier.Package.class, "Package", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getPackage_OwnedTypes(), this.getClassifier2(), this.getClassifier2_OwningPackage(), "ownedTypes", null, 0, -1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPackage_DisplayContents(), ecorePackage.getEBoolean(), "displayContents", null, 0, 1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackage_PackagesMergedInto(), this.getPackageMerge(), this.getPackageMerge_MergedPackage(), "packagesMergedInto", null, 0, -1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackage_PackageMerges(), this.getPackageMerge(), this.getPackageMerge_MergingPackage(), "packageMerges", null, 0, -1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPackage_Name(), ecorePackage.getEString(), "name", null, 0, 1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackage_NestedPackages(), this.getPackage(), this.getPackage_NestingPackage(), "nestedPackages", null, 0, -1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackage_NestingPackage(), this.getPackage(), this.getPackage_NestedPackages(), "nestingPackage", null, 0, 1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getPackage_ImportedElements(), this.getPackageImport(), this.getPackageImport_Package(), "importedElements", null, 0, -1, com.velmetia.uml.diagrams.classifier.Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(parameter2EClass, Parameter2.class, "Parameter2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getParameter2_QuoteKind(), this.getQuoteStyle(), "quoteKind", "NO_QUOTES", 0, 1, Parameter2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getParameter2_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, Parameter2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getParameter2_Direction(), ecorePackage.getEInt(), "direction", null, 0, 1, Parameter2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getParameter2_Name(), ecorePackage.getEString(), "name", null, 0, 1, Parameter2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getParameter2_Operation(), this.getOperation2(), this.getOperation2_Parameters(), "operation", null, 0, 1, Parameter2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getParameter2_Function(), this.getOperation2(), this.getOperation2_RaisedExceptions(), "function", null, 0, 1, Parameter2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getParameter2_Type(), this.getType2(), this.getType2_Namespace(), "type", null, 0, 1, Parameter2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(association2EClass, Association2.class, "Association2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getAssociation2_MemberEnd(), this.getAssociationEnd(), this.getAssociationEnd_AssociationOwner(), "memberEnd", null, 0, 1, Association2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociation2_Qualifiers(), this.getProperty2(), this.getProperty2_OwningClass(), "qualifiers", null, 0, -1, Association2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(associationEndEClass, AssociationEnd.class, "AssociationEnd", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getAssociationEnd_AssociationRef(), this.getAssociationEndPair(), this.getAssociationEndPair_SourceEnd(), "associationRef", null, 0, 1, AssociationEnd.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociationEnd_OwnedEnd(), this.getAssociationEndPair(), this.getAssociationEndPair_TargetEnd(), "ownedEnd", null, 0, 1, AssociationEnd.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAssociationEnd_Aggregation(), ecorePackage.getEString(), "aggregation", null, 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAssociationEnd_AssociationOwner(), this.getAssociation2(), this.getAssociation2_MemberEnd(), "associationOwner", null, 0, 1, AssociationEnd.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(type2EClass, Type2.class, "Type2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getType2_Namespace(), this.getParameter2(), this.getParameter2_Type(), "namespace", null, 0, 1, Type2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getType2_OwningClassifier(), this.getProperty2(), this.getProperty2_Type(), "owningClassifier", null, 0, 1, Type2.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(extension2EClass, Extension2.class, "Extension2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getExtension2_Extensions(), this.getGeneralization2(), this.getGeneralization2_Extension(), "extensions", null, 0, -1, Extension2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(templateBinding2EClass, TemplateBinding2.class, "TemplateBinding2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTemplateBinding2_OwnerType(), this.getClassifier2(), this.getClassifier2_TemplateBindings(), "ownerType", null, 0, 1, TemplateBinding2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTemplateBinding2_Hidden(), ecorePackage.getEBoolean(), "hidden", null, 0, 1, TemplateBinding2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTemplateBinding2_ParameterSubstitutions(), this.getTemplateParameterSubstitution(), this.getTemplateParameterSubstitution_Binding(), "parameterSubstitutions", null, 0, -1, TemplateBinding2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTemplateBinding2_FormalType(), this.getClassifier2(), this.getClassifier2_TemplateSignatures(), "formalType", null, 0, 1, TemplateBinding2.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(templateParameterSubstitutionEClass, TemplateParameterSubstitution.class, "TemplateParameterSubstitution", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTemplateParameterSubstitution_Formal(), theDiagramsPackage.getDataTypeVisual(), null, "formal", null, 0, 1, TemplateParameterSubstitution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTemplateParameterSubstitution_Actual(), this.getConstraint(), null, "actual", null, 0, 1, TemplateParameterSubstitution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTemplateParameterSubstitution_Binding(), this.getTemplateBinding2(), this.getTemplateBinding2_ParameterSubstitutions(), "binding", null, 0, 1, TemplateParameterSubstitution.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(constraintEClass, Constraint.class, "Constraint", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getConstraint_ConstrainingClassifiers(), this.getType2(), null, "constrainingClassifiers", null, 0, -1, Constraint.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConstraint_Specification(), this.getType2(), null, "specification", null, 0, 1, Constraint.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getConstraint_Owner(), this.getParameterableElement(), this.getParameterableElement_Parameters(), "owner", null, 0, 1, Constraint.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(parameterableElementEClass, ParameterableElement.class, "ParameterableElement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getParameterableElement_DefaultElement(), this.getClassifier2(), this.getClassifier2_TemplateParameter(), "defaultElement", null, 0, 1, ParameterableElement.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getParameterableElement_Parameters(), this.getConstraint(), this.getConstraint_Owner(), "parameters", null, 0, -1, ParameterableElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(stereotype2EClass, Stereotype2.class, "Stereotype2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(classEClass, com.velmetia.uml.diagrams.classifier.Class.class, "Class", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(interface2EClass, Interface2.class, "Interface2", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(activityEClass, Activity.class, "Activity", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(attributeEClass, Attribute.class, "Attribute", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Initialize enums and add enum literals
		initEEnum(quoteStyleEEnum, QuoteStyle.class, "QuoteStyle");
		addEEnumLiteral(quoteStyleEEnum, QuoteStyle.NO_QUOTES);
		addEEnumLiteral(quoteStyleEEnum, QuoteStyle.SINGLE_QUOTES);
		addEEnumLiteral(quoteStyleEEnum, QuoteStyle.DOUBLE_QUOTES);

		initEEnum(connectorKindEEnum, ConnectorKind.class, "ConnectorKind");
		addEEnumLiteral(connectorKindEEnum, ConnectorKind.CONNECTION);
		addEEnumLiteral(connectorKindEEnum, ConnectorKind.INTERNAL);

		// Create resource
		createResource(eNS_URI);
	}

} //ClassifierPackageImpl2
