/*
 * Supplies EMF adapters for objects whose class belongs to the classifier package, choosing a
 * factory method by the object's model type. The framework asks isFactoryForType first.
 * createAdapter then hands the target to the anonymous ClassifierSwitch held in modelSwitch, whose
 * case methods each delegate to one create...Adapter method, and defaultCase delegates to
 * createEObjectAdapter. Every create method here returns null, so the class yields no adapters
 * until a subclass overrides the methods for the types it cares about. The package reference used
 * for the ownership test is a static field shared by all instances.
 */
package com.velmetia.obf.classifieradapters;

import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.Cell;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.NamedContainer;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.uml.diagrams.classifier.Activity;
import com.velmetia.uml.diagrams.classifier.Annotation;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.Attribute;
import com.velmetia.uml.diagrams.classifier.Behavior2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Class;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Comment;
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
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Realization;
import com.velmetia.uml.diagrams.classifier.Stereotype2;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;
import com.velmetia.uml.diagrams.classifier.Type2;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

public class ClassifierAdapterFactory extends AdapterFactoryImpl {
	/**
	 * Set by the first constructor call and then shared by every instance. isFactoryForType
	 * compares against it by reference, so it must be the same object that classifier EClasses
	 * report as their EPackage.
	 */
	protected static ClassifierPackage classifierPackage;

	public ClassifierAdapterFactory() {
		// Only the first construction assigns the field; later instances reuse the value already
		// stored.
		if (classifierPackage == null) {
			classifierPackage = ClassifierPackage.eINSTANCE;
		}
	}

	@Override
	public boolean isFactoryForType(Object object) {
		// The package object itself counts as a supported type, so adapt calls that pass the
		// package as the type are accepted.
		if (object == classifierPackage) {
			return true;
		}
		// For any other EObject, ownership is decided by the EPackage of its EClass, so instances
		// of classes from another package return false. Non-EObject arguments, null included, also
		// return false.
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == classifierPackage;
		}
		return false;
	}

	/**
	 * Dispatches on the target's model type. Each case returns the matching create method's
	 * result, so overriding a create method is the way to change what a type yields.
	 */
	protected ClassifierSwitch<Adapter> modelSwitch =
		new ClassifierSwitch<Adapter>() {
			// Case methods receive the typed target but none passes it on, and the create methods
			// take no arguments, so an overriding create method cannot see which object it is
			// adapting.
			@Override
			public Adapter caseAssociationEndPair(AssociationEndPair anObject) {
				return createAssociationEndPairAdapter();
			}
			@Override
			public Adapter caseProperty2(Property2 anObject) {
				return createProperty2Adapter();
			}
			@Override
			public Adapter caseRealization(Realization anObject) {
				return createRealizationAdapter();
			}
			@Override
			public Adapter caseComment(Comment anObject) {
				return createCommentAdapter();
			}
			@Override
			public Adapter caseClassifier2(Classifier2 anObject) {
				return createClassifier2Adapter();
			}
			@Override
			public Adapter caseEnumerationLiteral(EnumerationLiteral anObject) {
				return createEnumerationLiteralAdapter();
			}
			@Override
			public Adapter caseEnumeration2(Enumeration2 anObject) {
				return createEnumeration2Adapter();
			}
			@Override
			public Adapter caseGeneralization2(Generalization2 anObject) {
				return createGeneralization2Adapter();
			}
			@Override
			public Adapter caseDependency(Dependency anObject) {
				return createDependencyAdapter();
			}
			@Override
			public Adapter caseBehavior2(Behavior2 anObject) {
				return createBehavior2Adapter();
			}
			@Override
			public Adapter caseNamespace2(Namespace2 anObject) {
				return createNamespace2Adapter();
			}
			@Override
			public Adapter caseAnnotation(Annotation anObject) {
				return createAnnotationAdapter();
			}
			@Override
			public Adapter caseOperation2(Operation2 anObject) {
				return createOperation2Adapter();
			}
			@Override
			public Adapter casePackageImport(PackageImport anObject) {
				return createPackageImportAdapter();
			}
			@Override
			public Adapter casePackageMerge(PackageMerge anObject) {
				return createPackageMergeAdapter();
			}
			@Override
			public Adapter casePackage(Package anObject) {
				// Package here is the imported classifier type, which shadows java.lang.Package
				// throughout this file.
				return createPackageAdapter();
			}
			@Override
			public Adapter caseParameter2(Parameter2 anObject) {
				return createParameter2Adapter();
			}
			@Override
			public Adapter caseAssociation2(Association2 anObject) {
				return createAssociation2Adapter();
			}
			@Override
			public Adapter caseAssociationEnd(AssociationEnd anObject) {
				return createAssociationEndAdapter();
			}
			@Override
			public Adapter caseType2(Type2 anObject) {
				return createType2Adapter();
			}
			@Override
			public Adapter caseExtension2(Extension2 anObject) {
				return createExtension2Adapter();
			}
			@Override
			public Adapter caseTemplateBinding2(TemplateBinding2 anObject) {
				return createTemplateBinding2Adapter();
			}
			@Override
			public Adapter caseTemplateParameterSubstitution(TemplateParameterSubstitution anObject) {
				return createTemplateParameterSubstitutionAdapter();
			}
			@Override
			public Adapter caseConstraint(Constraint anObject){
				return createConstraintAdapter();
			}
			@Override
			public Adapter caseParameterableElement(ParameterableElement anObject){
				return createParameterableElementAdapter();
			}
			@Override
			public Adapter caseStereotype2(Stereotype2 anObject){
				return createStereotype2Adapter();
			}
			// This case takes Class, so createClassAdapter is the method to override for Class objects.
			@Override
			public Adapter caseClass(Class anObject){
				return createClassAdapter();
			}
			@Override
			public Adapter caseInterface2(Interface2 anObject){
				return createInterface2Adapter();
			}
			@Override
			public Adapter caseActivity(Activity anObject){
				return createActivityAdapter();
			}
			@Override
			public Adapter caseAttribute(Attribute anObject){
				return createAttributeAdapter();
			}
			// From here down to caseDiagramsAssociationEnd, the cases take Ecore and diagrams
			// types rather than classifier types, yet each still just returns its own create
			// method's result.
			@Override
			public Adapter caseEModelElement(EModelElement anObject) {
				return createEModelElementAdapter();
			}
			@Override
			public Adapter caseRemovable(Removable anObject) {
				return createRemovableAdapter();
			}
			@Override
			public Adapter caseDiagramsAnnotation(com.velmetia.diagrams.Annotation anObject) {
				// The fully qualified parameter type is needed because the simple name Annotation
				// is already imported from the classifier package.
				return createDiagramsAnnotationAdapter();
			}
			@Override
			public Adapter caseDiagramObject(DiagramObject anObject) {
				return createDiagramObjectAdapter();
			}
			// Takes EdgeElement; override createEdgeElementAdapter to adapt it.
			@Override
			public Adapter caseEdgeElement(EdgeElement anObject) {
				return createEdgeElementAdapter();
			}
			@Override
			public Adapter caseTextContainer(TextContainer anObject) {
				return createTextContainerAdapter();
			}
			@Override
			public Adapter caseKeywordContainer(KeywordContainer anObject) {
				return createKeywordContainerAdapter();
			}
			@Override
			public Adapter caseAttributeCompartment(AttributeCompartment anObject) {
				return createAttributeCompartmentAdapter();
			}
			@Override
			public Adapter caseElementCompartments(ElementCompartments anObject) {
				return createElementCompartmentsAdapter();
			}
			// caseBridgeType and caseFrameType both take DiagramElement, and caseClassifierNode
			// and caseClassDiagram both take ClassifierNode. For these, the case the switch calls
			// decides which create method runs, not the Java type of the argument.
			@Override
			public Adapter caseBridgeType(DiagramElement anObject) {
				return createBridgeTypeAdapter();
			}
			@Override
			public Adapter caseCell(Cell anObject) {
				return createCellAdapter();
			}
			@Override
			public Adapter caseFrameType(DiagramElement anObject) {
				return createFrameTypeAdapter();
			}
			@Override
			public Adapter caseDiagramContainer(DiagramContainer anObject) {
				return createDiagramContainerAdapter();
			}
			@Override
			public Adapter caseOperationContainer(OperationContainer anObject) {
				return createOperationContainerAdapter();
			}
			@Override
			public Adapter caseOperationNode(OperationNode anObject) {
				return createOperationNodeAdapter();
			}
			@Override
			public Adapter caseRangeElement(RangeElement anObject) {
				return createRangeElementAdapter();
			}
			@Override
			public Adapter caseDiagramGraph(DiagramGraph anObject) {
				return createDiagramGraphAdapter();
			}
			@Override
			public Adapter caseClassifierNode(ClassifierNode anObject) {
				return createClassifierNodeAdapter();
			}
			@Override
			public Adapter caseNamedContainer(NamedContainer anObject) {
				return createNamedContainerAdapter();
			}
			@Override
			public Adapter caseDiagramNode(DiagramNode anObject) {
				return createDiagramNodeAdapter();
			}
			@Override
			public Adapter caseClassDiagram(ClassifierNode anObject) {
				return createClassDiagramAdapter();
			}
			@Override
			public Adapter caseDiagramsAssociationEnd(com.velmetia.diagrams.AssociationEnd anObject) {
				// Fully qualified for the same reason as the diagrams Annotation: AssociationEnd
				// is already imported from the classifier package.
				return createDiagramsAssociationEndAdapter();
			}
			// The fallback case of the switch; it delegates to createEObjectAdapter.
			@Override
			public Adapter defaultCase(EObject anObject) {
				return createEObjectAdapter();
			}
		};

	/**
	 * The cast requires the target to be an EObject, so any other Notifier throws
	 * ClassCastException before dispatch. The result is whatever the chosen case returned, which
	 * is null unless a subclass overrides the matching create method.
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		return modelSwitch.doSwitch((EObject)target);
	}
		
	/**
	 * Like every create method below, this returns null. Subclasses override only the ones they
	 * need, and a null result leaves the target without an adapter from this factory.
	 */
	public Adapter createAssociationEndPairAdapter() {
		return null;
	}
		
	public Adapter createProperty2Adapter() {
		return null;
	}
		
	public Adapter createRealizationAdapter() {
		return null;
	}
		
	public Adapter createCommentAdapter() {
		return null;
	}
		
	public Adapter createClassifier2Adapter() {
		return null;
	}
		
	public Adapter createEnumerationLiteralAdapter() {
		return null;
	}
		
	public Adapter createEnumeration2Adapter() {
		return null;
	}
		
	public Adapter createGeneralization2Adapter() {
		return null;
	}
		
	public Adapter createDependencyAdapter() {
		return null;
	}
		
	public Adapter createBehavior2Adapter() {
		return null;
	}
		
	public Adapter createNamespace2Adapter() {
		return null;
	}
		
	/**
	 * Serves the classifier Annotation. The diagrams Annotation has its own method,
	 * createDiagramsAnnotationAdapter.
	 */
	public Adapter createAnnotationAdapter() {
		return null;
	}
		
	public Adapter createOperation2Adapter() {
		return null;
	}
		
	public Adapter createPackageImportAdapter() {
		return null;
	}
		
	public Adapter createPackageMergeAdapter() {
		return null;
	}
		
	public Adapter createPackageAdapter() {
		return null;
	}
		
	public Adapter createParameter2Adapter() {
		return null;
	}
		
	public Adapter createAssociation2Adapter() {
		return null;
	}
		
	/**
	 * Serves the classifier AssociationEnd. The diagrams AssociationEnd is served by
	 * createDiagramsAssociationEndAdapter.
	 */
	public Adapter createAssociationEndAdapter() {
		return null;
	}
		
	public Adapter createType2Adapter() {
		return null;
	}
		
	public Adapter createExtension2Adapter() {
		return null;
	}
		
	public Adapter createTemplateBinding2Adapter() {
		return null;
	}
		
	public Adapter createTemplateParameterSubstitutionAdapter() {
		return null;
	}
		
	public Adapter createConstraintAdapter() {
		return null;
	}
		
	public Adapter createParameterableElementAdapter() {
		return null;
	}
		
	public Adapter createStereotype2Adapter() {
		return null;
	}
		
	/**
	 * Class here is the imported classifier type, which shadows java.lang.Class throughout this
	 * file.
	 */
	public Adapter createClassAdapter() {
		return null;
	}
		
	public Adapter createInterface2Adapter() {
		return null;
	}
		
	public Adapter createActivityAdapter() {
		return null;
	}
		
	public Adapter createAttributeAdapter() {
		return null;
	}
		
	/**
	 * Reached through caseEModelElement, whose parameter is the Ecore EModelElement interface
	 * rather than a classifier or diagrams type.
	 */
	public Adapter createEModelElementAdapter() {
		return null;
	}
		
	public Adapter createRemovableAdapter() {
		return null;
	}
		
	/**
	 * Serves the diagrams-package Annotation, while createAnnotationAdapter serves the classifier
	 * one, so the two can be overridden separately.
	 */
	public Adapter createDiagramsAnnotationAdapter() {
		return null;
	}
		
	public Adapter createDiagramObjectAdapter() {
		return null;
	}
		
	public Adapter createEdgeElementAdapter() {
		return null;
	}
		
	public Adapter createTextContainerAdapter() {
		return null;
	}
		
	public Adapter createKeywordContainerAdapter() {
		return null;
	}
		
	public Adapter createAttributeCompartmentAdapter() {
		return null;
	}
		
	public Adapter createElementCompartmentsAdapter() {
		return null;
	}
		
	public Adapter createBridgeTypeAdapter() {
		return null;
	}
		
	public Adapter createCellAdapter() {
		return null;
	}
		
	/**
	 * Paired with createBridgeTypeAdapter: both of their cases receive a DiagramElement, and only
	 * the case name tells them apart.
	 */
	public Adapter createFrameTypeAdapter() {
		return null;
	}
		
	public Adapter createDiagramContainerAdapter() {
		return null;
	}
		
	public Adapter createOperationContainerAdapter() {
		return null;
	}
		
	public Adapter createOperationNodeAdapter() {
		return null;
	}
		
	public Adapter createRangeElementAdapter() {
		return null;
	}
		
	public Adapter createDiagramGraphAdapter() {
		return null;
	}
		
	public Adapter createClassifierNodeAdapter() {
		return null;
	}
		
	public Adapter createNamedContainerAdapter() {
		return null;
	}
		
	public Adapter createDiagramNodeAdapter() {
		return null;
	}
		
	/**
	 * Reached through caseClassDiagram, which receives a ClassifierNode just as caseClassifierNode
	 * does. Overriding createClassifierNodeAdapter alone does not cover this case.
	 */
	public Adapter createClassDiagramAdapter() {
		return null;
	}
		
	/**
	 * Serves the diagrams-package AssociationEnd, separate from the classifier one handled by
	 * createAssociationEndAdapter.
	 */
	public Adapter createDiagramsAssociationEndAdapter() {
		return null;
	}
		
	/**
	 * Result of defaultCase. A subclass that overrides only this method gets an adapter for every
	 * target that reaches the fallback.
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}
		
}
