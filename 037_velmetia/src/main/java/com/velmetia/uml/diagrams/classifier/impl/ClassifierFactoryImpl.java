/*
 * Builds the model objects and enum values of the classifier package for EMF. getInstance returns
 * the factory registered in the global EPackage registry, or a new unregistered one when none is
 * registered or the lookup fails. create switches on an EClass's classifier ID to one create
 * method per type, each of which constructs a fresh implementation object. Those implementation
 * classes often have names unlike the interface they are returned as. createFromString and
 * convertToString handle only the QuoteStyle and ConnectorKind data types, and reject every other
 * data type with IllegalArgumentException.
 */
package com.velmetia.uml.diagrams.classifier.impl;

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
import com.velmetia.uml.diagrams.classifier.Dependency;
import com.velmetia.uml.diagrams.classifier.Enumeration2;
import com.velmetia.uml.diagrams.classifier.EnumerationLiteral;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Generalization2;
import com.velmetia.uml.diagrams.classifier.Namespace2;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.PackageMerge;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;
import com.velmetia.uml.diagrams.classifier.Realization;
import com.velmetia.uml.diagrams.classifier.Stereotype2;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;
import com.velmetia.uml.diagrams.classifier.Type2;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model Factory.
 */
public class ClassifierFactoryImpl extends EFactoryImpl implements ClassifierFactory
{
	/**
	 * Returns the registered factory, or creates the default factory implementation.
	 */
	public static ClassifierFactory getInstance()
	{
		// Looks the factory up in the global EPackage registry by the package's namespace URI. The
		// cast fails when something other than a ClassifierFactory is registered there.
		try
		{
			ClassifierFactory theClassifierFactory = (ClassifierFactory)EPackage.Registry.INSTANCE.getEFactory("http://ns.ixveza-solutions.com/umllab/diagrams/classifier/1.1.0");
			if (theClassifierFactory != null)
			{
				return theClassifierFactory;
			}
		}
		catch (Exception exception)
		{
			// Any failure, including a failed cast, is logged through EcorePlugin instead of being
			// thrown, and control falls through to the fallback.
			EcorePlugin.INSTANCE.log(exception);
		}
		// Reached when nothing is registered or the lookup failed. This code does not register the
		// new instance, so each such call returns a separate factory.
		return new ClassifierFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public ClassifierFactoryImpl()
	{
		super();
	}

	@Override
	public EObject create(EClass eClass)
	{
		// Dispatches on the EClass's classifier ID within its package. Each listed
		// ClassifierPackage constant builds a new object through its create method below.
		switch (eClass.getClassifierID())
		{
			case ClassifierPackage.ASSOCIATION_END_PAIR: return createAssociationEndPair();
			case ClassifierPackage.PROPERTY2: return createProperty2();
			case ClassifierPackage.REALIZATION: return createRealization();
			case ClassifierPackage.COMMENT: return createComment();
			case ClassifierPackage.CLASSIFIER2: return createClassifier2();
			case ClassifierPackage.ENUMERATION_LITERAL: return createEnumerationLiteral();
			case ClassifierPackage.ENUMERATION2: return createEnumeration2();
			case ClassifierPackage.GENERALIZATION2: return createGeneralization2();
			case ClassifierPackage.DEPENDENCY: return createDependency();
			case ClassifierPackage.BEHAVIOR2: return createBehavior2();
			case ClassifierPackage.NAMESPACE2: return createNamespace2();
			case ClassifierPackage.ANNOTATION: return createAnnotation();
			case ClassifierPackage.OPERATION2: return createOperation2();
			case ClassifierPackage.PACKAGE_IMPORT: return createPackageImport();
			case ClassifierPackage.PACKAGE_MERGE: return createPackageMerge();
			case ClassifierPackage.PACKAGE: return createPackage();
			case ClassifierPackage.PARAMETER2: return createParameter2();
			case ClassifierPackage.ASSOCIATION2: return createAssociation2();
			case ClassifierPackage.ASSOCIATION_END: return createAssociationEnd();
			case ClassifierPackage.TYPE2: return createType2();
			case ClassifierPackage.EXTENSION2: return createExtension2();
			case ClassifierPackage.TEMPLATE_BINDING2: return createTemplateBinding2();
			case ClassifierPackage.TEMPLATE_PARAMETER_SUBSTITUTION: return createTemplateParameterSubstitution();
			case ClassifierPackage.PARAMETERABLE_ELEMENT: return createParameterableElement();
			case ClassifierPackage.STEREOTYPE2: return createStereotype2();
			case ClassifierPackage.CLASS: return createClass();
			case ClassifierPackage.INTERFACE2: return createInterface2();
			case ClassifierPackage.ACTIVITY: return createActivity();
			case ClassifierPackage.ATTRIBUTE: return createAttribute();
			default:
				// Any ID without a case ends in IllegalArgumentException naming the class.
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String initialValue)
	{
		// Text conversion covers only the QuoteStyle and ConnectorKind enums. Both parsers throw
		// on an unrecognised literal.
		switch (eDataType.getClassifierID())
		{
			case ClassifierPackage.QUOTE_STYLE:
				return createQuoteStyleFromString(eDataType, initialValue);
			case ClassifierPackage.CONNECTOR_KIND:
				return createConnectorKindFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	@Override
	public String convertToString(EDataType eDataType, Object instanceValue)
	{
		// Reverse of createFromString, with the same two data types and the same exception for any
		// other.
		switch (eDataType.getClassifierID())
		{
			case ClassifierPackage.QUOTE_STYLE:
				return convertQuoteStyleToString(eDataType, instanceValue);
			case ClassifierPackage.CONNECTOR_KIND:
				return convertConnectorKindToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	public AssociationEndPair createAssociationEndPair()
	{
		// Each method below fixes which implementation class a create(EClass) call for that ID
		// builds. Here a ConnectorImpl is returned as the AssociationEndPair.
		ConnectorImpl associationEndPair = new ConnectorImpl();
		return associationEndPair;
	}

	public Property2 createProperty2()
	{
		// AttributeImpl's eStaticClass returns PROPERTY2, so the new object reports the same
		// EClass that create received.
		AttributeImpl attribute = new AttributeImpl();
		return attribute;
	}

	public Realization createRealization()
	{
		// ComponentImpl reports REALIZATION as its EClass, matching this method.
		ComponentImpl realization = new ComponentImpl();
		return realization;
	}

	public Comment createComment()
	{
		// OperationImpl implements Comment, and its eStaticClass returns COMMENT.
		OperationImpl comment = new OperationImpl();
		return comment;
	}

	public Classifier2 createClassifier2()
	{
		ClassImpl classifier = new ClassImpl();
		return classifier;
	}

	public EnumerationLiteral createEnumerationLiteral()
	{
		ClassifierImpl enumerationLiteral = new ClassifierImpl();
		return enumerationLiteral;
	}

	public Enumeration2 createEnumeration2()
	{
		NamespaceImpl enumeration = new NamespaceImpl();
		return enumeration;
	}

	public Generalization2 createGeneralization2()
	{
		DiagramImpl generalization = new DiagramImpl();
		return generalization;
	}

	public Dependency createDependency()
	{
		DependencyImpl dependency = new DependencyImpl();
		return dependency;
	}

	public Behavior2 createBehavior2()
	{
		// Behavior2 is built as ClassImpl2, while Classifier2 above uses ClassImpl.
		ClassImpl2 behavior = new ClassImpl2();
		return behavior;
	}

	public Namespace2 createNamespace2()
	{
		NamespaceImpl2 namespace = new NamespaceImpl2();
		return namespace;
	}

	public Annotation createAnnotation()
	{
		DataTypeImpl annotation = new DataTypeImpl();
		return annotation;
	}

	public Operation2 createOperation2()
	{
		OperationImpl2 operation = new OperationImpl2();
		return operation;
	}

	public PackageImport createPackageImport()
	{
		ClassifierLinkImpl packageImport = new ClassifierLinkImpl();
		return packageImport;
	}

	public PackageMerge createPackageMerge()
	{
		ClassifierPairLinkImpl packageMerge = new ClassifierPairLinkImpl();
		return packageMerge;
	}

	public Package createPackage()
	{
		PackageImpl package_ = new PackageImpl();
		return package_;
	}

	public Parameter2 createParameter2()
	{
		ParameterImpl parameter = new ParameterImpl();
		return parameter;
	}

	public Association2 createAssociation2()
	{
		// Association2 objects, which AttributeImpl accepts as its feature-20 container, are built
		// as PackageImpl2 instances.
		PackageImpl2 association = new PackageImpl2();
		return association;
	}

	public AssociationEnd createAssociationEnd()
	{
		QualifierImpl associationEnd = new QualifierImpl();
		return associationEnd;
	}

	public Type2 createType2()
	{
		// Type2, the target of AttributeImpl's type reference, is built as PackageImpl3.
		PackageImpl3 type = new PackageImpl3();
		return type;
	}

	public Extension2 createExtension2()
	{
		ExtensibleImpl extension = new ExtensibleImpl();
		return extension;
	}

	public TemplateBinding2 createTemplateBinding2()
	{
		TemplateBindingImpl templateBinding = new TemplateBindingImpl();
		return templateBinding;
	}

	public TemplateParameterSubstitution createTemplateParameterSubstitution()
	{
		TemplateParameterImpl templateParameterSubstitution = new TemplateParameterImpl();
		return templateParameterSubstitution;
	}

	public ParameterableElement createParameterableElement()
	{
		ConstraintImpl parameterableElement = new ConstraintImpl();
		return parameterableElement;
	}

	public Stereotype2 createStereotype2()
	{
		ConstraintElementImpl stereotype = new ConstraintElementImpl();
		return stereotype;
	}

	public com.velmetia.uml.diagrams.classifier.Class createClass()
	{
		// The Class interface is implemented here by InterfaceImpl, and Interface2 by
		// InterfaceImpl2 below.
		InterfaceImpl class_ = new InterfaceImpl();
		return class_;
	}

	public com.velmetia.uml.diagrams.classifier.Interface2 createInterface2()
	{
		InterfaceImpl2 interface_ = new InterfaceImpl2();
		return interface_;
	}

	public Activity createActivity()
	{
		// Activity objects are built as new ClassifierPackageImpl instances.
		ClassifierPackageImpl activity = new ClassifierPackageImpl();
		return activity;
	}

	public Attribute createAttribute()
	{
		// Attribute is built as ClassifierFeatureImpl; AttributeImpl is what createProperty2
		// returns instead.
		ClassifierFeatureImpl classifierFeature = new ClassifierFeatureImpl();
		return classifierFeature;
	}

	public QuoteStyle createQuoteStyleFromString(EDataType eDataType, String initialValue)
	{
		QuoteStyle result = QuoteStyle.get(initialValue);
		// A null result from QuoteStyle.get becomes an IllegalArgumentException naming the value
		// and the data type, so an unknown literal fails the load instead of yielding null.
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	public String convertQuoteStyleToString(EDataType eDataType, Object instanceValue)
	{
		// Null passes through as null. Any other value is written with toString, which
		// createQuoteStyleFromString must accept for a value to read back the same.
		return instanceValue == null ? null : instanceValue.toString();
	}

	public ConnectorKind createConnectorKindFromString(EDataType eDataType, String initialValue)
	{
		// The parsing uses the same rule as createQuoteStyleFromString: an unknown literal throws rather
		// than returning null.
		ConnectorKind result = ConnectorKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	public String convertConnectorKindToString(EDataType eDataType, Object instanceValue)
	{
		// Follows the same rule as convertQuoteStyleToString: null stays null, and any other value
		// is written with toString.
		return instanceValue == null ? null : instanceValue.toString();
	}

	@Override
	public ClassifierPackage getClassifierPackage()
	{
		// Returns the package this factory is attached to, cast to ClassifierPackage. The cast
		// fails if the factory is attached to another package.
		return (ClassifierPackage)getEPackage();
	}

	@Deprecated
	public static ClassifierPackage getPackage()
	{
		// Returns the package singleton directly, without needing a factory instance.
		return ClassifierPackage.eINSTANCE;
	}

} // ClassifierFactoryImpl
