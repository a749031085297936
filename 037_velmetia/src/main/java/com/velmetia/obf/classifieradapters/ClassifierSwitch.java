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
import com.velmetia.uml.diagrams.classifier.Class;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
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
import com.velmetia.uml.diagrams.classifier.Package;
import com.velmetia.uml.diagrams.classifier.PackageImport;
import com.velmetia.uml.diagrams.classifier.PackageMerge;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Realization;
import com.velmetia.uml.diagrams.classifier.Stereotype2;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;
import com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution;
import com.velmetia.uml.diagrams.classifier.Type2;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> The <b>Switch</b> for the model's inheritance hierarchy. It supports the call
 * {@link #doSwitch(EObject) doSwitch(object)} to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object and proceeding up the inheritance hierarchy until a non-null result is
 * returned, which is the result of the switch. <!-- end-user-doc -->
 * 
 * @see com.velmetia.uml.diagrams.classifier.ClassifierPackage
 */
public class ClassifierSwitch<T>
{
    /**
     * The cached model package <!-- begin-user-doc --> <!-- end-user-doc -->
     */
    protected static ClassifierPackage modelPackage;

    /**
     * Creates an instance of the switch. <!-- begin-user-doc --> <!-- end-user-doc -->
     */
    public ClassifierSwitch()
    {
        // modelPackage is static, so the first instance fills it and every later instance, of this
        // class or a subclass, reuses that same package object. The identity check in
        // doSwitch(EClass, EObject) compares against it.
        if (modelPackage == null)
        {
            modelPackage = ClassifierPackage.eINSTANCE;
        }
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     */
    public T doSwitch(EObject theEObject)
    {
        // theEObject must be non-null; calling eClass() on null throws NullPointerException before
        // any handler runs. Dispatch starts at the object's runtime EClass, not at the static Java
        // type the caller held.
        return doSwitch(theEObject.eClass(), theEObject);
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     */
    protected T doSwitch(EClass theEClass, EObject theEObject)
    {
        // Identity comparison, not equals: only an EClass directly contained in this exact package
        // instance is dispatched by ID. A class from any other package, even one with the same
        // name, takes the supertype branch.
        if (theEClass.eContainer() == modelPackage)
        {
            // The classifier ID is the class's index within this package, and the int switch below
            // is keyed on it. For example, an EClass with ID 26 lands on the Class case.
            return doSwitch(theEClass.getClassifierID(), theEObject);
        }
        else
        {
            // Only the first listed supertype is followed. For a class in another package declared
            // with supertypes (Other, Class), where Other comes from a third package and has no
            // supertypes, the walk reaches Other, finds its list empty and returns defaultCase;
            // Class is never tried.
            List<EClass> eSuperTypes = theEClass.getESuperTypes();
            // An empty supertype list ends the walk at defaultCase. Each hop recurses once, so the
            // call depth equals the number of first-supertype hops needed to reach a class of this
            // package.
            return
                eSuperTypes.isEmpty() ?
                    defaultCase(theEObject) :
                    doSwitch(eSuperTypes.get(0), theEObject);
        }
    }

    /**
     * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * 
     * @return the first non-null result returned by a <code>caseXXX</code> call.
     */
    protected T doSwitch(int classifierID, EObject theEObject)
    {
        // Each case casts to the interface for its ID and then tries handlers from the most
        // specific type outward. The first non-null result wins, and later handlers are not
        // called. The cast throws ClassCastException if theEObject does not implement the
        // interface belonging to classifierID, which can only happen when a caller passes an ID
        // directly.
        switch (classifierID)
        {
            // ID 0 is the only one that reaches caseOperationNode. Its fallback tries Cell before
            // Frame, EdgeElement and Bridge, so a Cell handler answers first for these objects.
            case ClassifierPackage.ASSOCIATION_END_PAIR:
            {
                AssociationEndPair associationEndPair = (AssociationEndPair)theEObject;
                T result = caseAssociationEndPair(associationEndPair);
                if (result == null) result = caseOperationNode(associationEndPair);
                if (result == null) result = caseCell(associationEndPair);
                if (result == null) result = caseFrameType(associationEndPair);
                if (result == null) result = caseEdgeElement(associationEndPair);
                if (result == null) result = caseBridgeType(associationEndPair);
                if (result == null) result = caseTextContainer(associationEndPair);
                if (result == null) result = caseKeywordContainer(associationEndPair);
                if (result == null) result = caseAttributeCompartment(associationEndPair);
                if (result == null) result = caseElementCompartments(associationEndPair);
                if (result == null) result = caseDiagramObject(associationEndPair);
                if (result == null) result = caseDiagramsAnnotation(associationEndPair);
                // caseEModelElement comes before caseRemovable in every chain here, so an
                // EModelElement handler that returns non-null keeps caseRemovable from ever
                // running.
                if (result == null) result = caseEModelElement(associationEndPair);
                if (result == null) result = caseRemovable(associationEndPair);
                // defaultCase runs only after every listed handler returned null. A handler cannot
                // deliberately yield null as its answer, because null always means "try the next
                // one".
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 1 tries RangeElement, then DiagramContainer, then the Frame chain. Attribute (ID 29) repeats this
            // exact sequence after caseAttribute and caseProperty2.
            case ClassifierPackage.PROPERTY2:
            {
                Property2 property2 = (Property2)theEObject;
                T result = caseProperty2(property2);
                if (result == null) result = caseRangeElement(property2);
                if (result == null) result = caseDiagramContainer(property2);
                if (result == null) result = caseFrameType(property2);
                if (result == null) result = caseTextContainer(property2);
                if (result == null) result = caseKeywordContainer(property2);
                if (result == null) result = caseAttributeCompartment(property2);
                if (result == null) result = caseElementCompartments(property2);
                if (result == null) result = caseDiagramObject(property2);
                if (result == null) result = caseDiagramsAnnotation(property2);
                if (result == null) result = caseEModelElement(property2);
                if (result == null) result = caseRemovable(property2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 2 has a short chain: caseDiagramGraph, which no other ID reaches, then caseTextContainer,
            // then the four shared handlers. It never reaches Frame, KeywordContainer, AttributeCompartment or ElementCompartments
            // handlers.
            case ClassifierPackage.REALIZATION:
            {
                Realization realization = (Realization)theEObject;
                T result = caseRealization(realization);
                if (result == null) result = caseDiagramGraph(realization);
                if (result == null) result = caseTextContainer(realization);
                if (result == null) result = caseDiagramObject(realization);
                if (result == null) result = caseDiagramsAnnotation(realization);
                if (result == null) result = caseEModelElement(realization);
                if (result == null) result = caseRemovable(realization);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 3 falls back to caseConstraint, its model supertype, before the shared handlers,
            // so a Constraint handler also receives comments.
            case ClassifierPackage.COMMENT:
            {
                Comment comment = (Comment)theEObject;
                T result = caseComment(comment);
                if (result == null) result = caseConstraint(comment);
                if (result == null) result = caseDiagramObject(comment);
                if (result == null) result = caseDiagramsAnnotation(comment);
                if (result == null) result = caseEModelElement(comment);
                if (result == null) result = caseRemovable(comment);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 4 sets the order OperationContainer, Namespace2, NamedContainer, ClassifierNode, Bridge, DiagramNode. IDs 6, 9, 20,
            // 25, 26, 27 and 28 repeat this sequence after their own handlers.
            case ClassifierPackage.CLASSIFIER2:
            {
                Classifier2 classifier2 = (Classifier2)theEObject;
                T result = caseClassifier2(classifier2);
                if (result == null) result = caseOperationContainer(classifier2);
                if (result == null) result = caseNamespace2(classifier2);
                if (result == null) result = caseNamedContainer(classifier2);
                if (result == null) result = caseClassifierNode(classifier2);
                if (result == null) result = caseBridgeType(classifier2);
                if (result == null) result = caseDiagramNode(classifier2);
                if (result == null) result = caseTextContainer(classifier2);
                if (result == null) result = caseKeywordContainer(classifier2);
                if (result == null) result = caseAttributeCompartment(classifier2);
                if (result == null) result = caseElementCompartments(classifier2);
                if (result == null) result = caseDiagramObject(classifier2);
                if (result == null) result = caseDiagramsAnnotation(classifier2);
                if (result == null) result = caseEModelElement(classifier2);
                if (result == null) result = caseRemovable(classifier2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Unlike Enumeration2 (ID 6), ID 5 starts its fallback at caseFrameType and never
            // reaches caseClassifier2 or caseNamespace2.
            case ClassifierPackage.ENUMERATION_LITERAL:
            {
                EnumerationLiteral enumerationLiteral = (EnumerationLiteral)theEObject;
                T result = caseEnumerationLiteral(enumerationLiteral);
                if (result == null) result = caseFrameType(enumerationLiteral);
                if (result == null) result = caseTextContainer(enumerationLiteral);
                if (result == null) result = caseKeywordContainer(enumerationLiteral);
                if (result == null) result = caseAttributeCompartment(enumerationLiteral);
                if (result == null) result = caseElementCompartments(enumerationLiteral);
                if (result == null) result = caseDiagramObject(enumerationLiteral);
                if (result == null) result = caseDiagramsAnnotation(enumerationLiteral);
                if (result == null) result = caseEModelElement(enumerationLiteral);
                if (result == null) result = caseRemovable(enumerationLiteral);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 6 calls caseEnumeration2 first, then the whole chain of ID 4.
            case ClassifierPackage.ENUMERATION2:
            {
                Enumeration2 enumeration2 = (Enumeration2)theEObject;
                T result = caseEnumeration2(enumeration2);
                if (result == null) result = caseClassifier2(enumeration2);
                if (result == null) result = caseOperationContainer(enumeration2);
                if (result == null) result = caseNamespace2(enumeration2);
                if (result == null) result = caseNamedContainer(enumeration2);
                if (result == null) result = caseClassifierNode(enumeration2);
                if (result == null) result = caseBridgeType(enumeration2);
                if (result == null) result = caseDiagramNode(enumeration2);
                if (result == null) result = caseTextContainer(enumeration2);
                if (result == null) result = caseKeywordContainer(enumeration2);
                if (result == null) result = caseAttributeCompartment(enumeration2);
                if (result == null) result = caseElementCompartments(enumeration2);
                if (result == null) result = caseDiagramObject(enumeration2);
                if (result == null) result = caseDiagramsAnnotation(enumeration2);
                if (result == null) result = caseEModelElement(enumeration2);
                if (result == null) result = caseRemovable(enumeration2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 7 tries Cell, Frame, EdgeElement in that order. IDs 8, 13 and 14 try EdgeElement before
            // Frame, so when both a Frame and an EdgeElement handler answer, the winner differs between
            // these IDs.
            case ClassifierPackage.GENERALIZATION2:
            {
                Generalization2 generalization2 = (Generalization2)theEObject;
                T result = caseGeneralization2(generalization2);
                if (result == null) result = caseCell(generalization2);
                if (result == null) result = caseFrameType(generalization2);
                if (result == null) result = caseEdgeElement(generalization2);
                if (result == null) result = caseBridgeType(generalization2);
                if (result == null) result = caseTextContainer(generalization2);
                if (result == null) result = caseKeywordContainer(generalization2);
                if (result == null) result = caseAttributeCompartment(generalization2);
                if (result == null) result = caseElementCompartments(generalization2);
                if (result == null) result = caseDiagramObject(generalization2);
                if (result == null) result = caseDiagramsAnnotation(generalization2);
                if (result == null) result = caseEModelElement(generalization2);
                if (result == null) result = caseRemovable(generalization2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 8 uses the order Cell, EdgeElement, Frame; see ID 7 for the contrast.
            case ClassifierPackage.DEPENDENCY:
            {
                Dependency dependency = (Dependency)theEObject;
                T result = caseDependency(dependency);
                if (result == null) result = caseCell(dependency);
                if (result == null) result = caseEdgeElement(dependency);
                if (result == null) result = caseFrameType(dependency);
                if (result == null) result = caseTextContainer(dependency);
                if (result == null) result = caseKeywordContainer(dependency);
                if (result == null) result = caseAttributeCompartment(dependency);
                if (result == null) result = caseElementCompartments(dependency);
                if (result == null) result = caseDiagramObject(dependency);
                if (result == null) result = caseDiagramsAnnotation(dependency);
                if (result == null) result = caseEModelElement(dependency);
                if (result == null) result = caseRemovable(dependency);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 9 calls caseBehavior2 and then the chain of ID 4. Interface2 (27) and Activity
            // (28) also pass through caseBehavior2 before caseClassifier2.
            case ClassifierPackage.BEHAVIOR2:
            {
                Behavior2 behavior2 = (Behavior2)theEObject;
                T result = caseBehavior2(behavior2);
                if (result == null) result = caseClassifier2(behavior2);
                if (result == null) result = caseOperationContainer(behavior2);
                if (result == null) result = caseNamespace2(behavior2);
                if (result == null) result = caseNamedContainer(behavior2);
                if (result == null) result = caseClassifierNode(behavior2);
                if (result == null) result = caseBridgeType(behavior2);
                if (result == null) result = caseDiagramNode(behavior2);
                if (result == null) result = caseTextContainer(behavior2);
                if (result == null) result = caseKeywordContainer(behavior2);
                if (result == null) result = caseAttributeCompartment(behavior2);
                if (result == null) result = caseElementCompartments(behavior2);
                if (result == null) result = caseDiagramObject(behavior2);
                if (result == null) result = caseDiagramsAnnotation(behavior2);
                if (result == null) result = caseEModelElement(behavior2);
                if (result == null) result = caseRemovable(behavior2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 10 goes from caseNamespace2 straight to the four shared handlers. All
            // classifier-like IDs reach caseNamespace2 only as a fallback.
            case ClassifierPackage.NAMESPACE2:
            {
                Namespace2 namespace2 = (Namespace2)theEObject;
                T result = caseNamespace2(namespace2);
                if (result == null) result = caseDiagramObject(namespace2);
                if (result == null) result = caseDiagramsAnnotation(namespace2);
                if (result == null) result = caseEModelElement(namespace2);
                if (result == null) result = caseRemovable(namespace2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // After caseAnnotation, ID 11 follows the same chain as Comment (ID 3).
            case ClassifierPackage.ANNOTATION:
            {
                Annotation annotation = (Annotation)theEObject;
                T result = caseAnnotation(annotation);
                if (result == null) result = caseConstraint(annotation);
                if (result == null) result = caseDiagramObject(annotation);
                if (result == null) result = caseDiagramsAnnotation(annotation);
                if (result == null) result = caseEModelElement(annotation);
                if (result == null) result = caseRemovable(annotation);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 12 tries RangeElement and then the Frame chain, without the DiagramContainer step that Property2 has.
            case ClassifierPackage.OPERATION2:
            {
                Operation2 operation2 = (Operation2)theEObject;
                T result = caseOperation2(operation2);
                if (result == null) result = caseRangeElement(operation2);
                if (result == null) result = caseFrameType(operation2);
                if (result == null) result = caseTextContainer(operation2);
                if (result == null) result = caseKeywordContainer(operation2);
                if (result == null) result = caseAttributeCompartment(operation2);
                if (result == null) result = caseElementCompartments(operation2);
                if (result == null) result = caseDiagramObject(operation2);
                if (result == null) result = caseDiagramsAnnotation(operation2);
                if (result == null) result = caseEModelElement(operation2);
                if (result == null) result = caseRemovable(operation2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 13 uses the same order as Dependency (ID 8): Cell, EdgeElement, Frame.
            case ClassifierPackage.PACKAGE_IMPORT:
            {
                PackageImport packageImport = (PackageImport)theEObject;
                T result = casePackageImport(packageImport);
                if (result == null) result = caseCell(packageImport);
                if (result == null) result = caseEdgeElement(packageImport);
                if (result == null) result = caseFrameType(packageImport);
                if (result == null) result = caseTextContainer(packageImport);
                if (result == null) result = caseKeywordContainer(packageImport);
                if (result == null) result = caseAttributeCompartment(packageImport);
                if (result == null) result = caseElementCompartments(packageImport);
                if (result == null) result = caseDiagramObject(packageImport);
                if (result == null) result = caseDiagramsAnnotation(packageImport);
                if (result == null) result = caseEModelElement(packageImport);
                if (result == null) result = caseRemovable(packageImport);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 14 uses the same order as IDs 8 and 13.
            case ClassifierPackage.PACKAGE_MERGE:
            {
                PackageMerge packageMerge = (PackageMerge)theEObject;
                T result = casePackageMerge(packageMerge);
                if (result == null) result = caseCell(packageMerge);
                if (result == null) result = caseEdgeElement(packageMerge);
                if (result == null) result = caseFrameType(packageMerge);
                if (result == null) result = caseTextContainer(packageMerge);
                if (result == null) result = caseKeywordContainer(packageMerge);
                if (result == null) result = caseAttributeCompartment(packageMerge);
                if (result == null) result = caseElementCompartments(packageMerge);
                if (result == null) result = caseDiagramObject(packageMerge);
                if (result == null) result = caseDiagramsAnnotation(packageMerge);
                if (result == null) result = caseEModelElement(packageMerge);
                if (result == null) result = caseRemovable(packageMerge);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 15 tries ClassifierNode before Namespace2 and never reaches caseOperationContainer or
            // caseNamedContainer. A classifier, by contrast, reaches OperationContainer, Namespace2 and NamedContainer
            // before ClassifierNode.
            case ClassifierPackage.PACKAGE:
            {
                // The local is named umlPackage because package is a Java keyword. Package here is
                // the imported model type, which shadows java.lang.Package in this file.
                Package umlPackage = (Package)theEObject;
                T result = casePackage(umlPackage);
                if (result == null) result = caseClassifierNode(umlPackage);
                if (result == null) result = caseNamespace2(umlPackage);
                if (result == null) result = caseBridgeType(umlPackage);
                if (result == null) result = caseDiagramNode(umlPackage);
                if (result == null) result = caseTextContainer(umlPackage);
                if (result == null) result = caseKeywordContainer(umlPackage);
                if (result == null) result = caseAttributeCompartment(umlPackage);
                if (result == null) result = caseElementCompartments(umlPackage);
                if (result == null) result = caseDiagramObject(umlPackage);
                if (result == null) result = caseDiagramsAnnotation(umlPackage);
                if (result == null) result = caseEModelElement(umlPackage);
                if (result == null) result = caseRemovable(umlPackage);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 16 follows the same chain as Operation2 (ID 12).
            case ClassifierPackage.PARAMETER2:
            {
                Parameter2 parameter2 = (Parameter2)theEObject;
                T result = caseParameter2(parameter2);
                if (result == null) result = caseRangeElement(parameter2);
                if (result == null) result = caseFrameType(parameter2);
                if (result == null) result = caseTextContainer(parameter2);
                if (result == null) result = caseKeywordContainer(parameter2);
                if (result == null) result = caseAttributeCompartment(parameter2);
                if (result == null) result = caseElementCompartments(parameter2);
                if (result == null) result = caseDiagramObject(parameter2);
                if (result == null) result = caseDiagramsAnnotation(parameter2);
                if (result == null) result = caseEModelElement(parameter2);
                if (result == null) result = caseRemovable(parameter2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 17 tries caseClassDiagram and then caseNamespace2. Type2 (ID 19) has the identical
            // fallback chain.
            case ClassifierPackage.ASSOCIATION2:
            {
                Association2 association2 = (Association2)theEObject;
                T result = caseAssociation2(association2);
                if (result == null) result = caseClassDiagram(association2);
                if (result == null) result = caseNamespace2(association2);
                if (result == null) result = caseClassifierNode(association2);
                if (result == null) result = caseBridgeType(association2);
                if (result == null) result = caseDiagramNode(association2);
                if (result == null) result = caseTextContainer(association2);
                if (result == null) result = caseKeywordContainer(association2);
                if (result == null) result = caseAttributeCompartment(association2);
                if (result == null) result = caseElementCompartments(association2);
                if (result == null) result = caseDiagramObject(association2);
                if (result == null) result = caseDiagramsAnnotation(association2);
                if (result == null) result = caseEModelElement(association2);
                if (result == null) result = caseRemovable(association2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 18 first reaches caseDiagramsAssociationEnd, which no other ID reaches, then the RangeElement chain
            // without DiagramContainer.
            case ClassifierPackage.ASSOCIATION_END:
            {
                AssociationEnd associationEnd = (AssociationEnd)theEObject;
                T result = caseAssociationEnd(associationEnd);
                if (result == null) result = caseDiagramsAssociationEnd(associationEnd);
                if (result == null) result = caseRangeElement(associationEnd);
                if (result == null) result = caseFrameType(associationEnd);
                if (result == null) result = caseTextContainer(associationEnd);
                if (result == null) result = caseKeywordContainer(associationEnd);
                if (result == null) result = caseAttributeCompartment(associationEnd);
                if (result == null) result = caseElementCompartments(associationEnd);
                if (result == null) result = caseDiagramObject(associationEnd);
                if (result == null) result = caseDiagramsAnnotation(associationEnd);
                if (result == null) result = caseEModelElement(associationEnd);
                if (result == null) result = caseRemovable(associationEnd);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 19 follows the same chain as Association2 (ID 17).
            case ClassifierPackage.TYPE2:
            {
                Type2 type2 = (Type2)theEObject;
                T result = caseType2(type2);
                if (result == null) result = caseClassDiagram(type2);
                if (result == null) result = caseNamespace2(type2);
                if (result == null) result = caseClassifierNode(type2);
                if (result == null) result = caseBridgeType(type2);
                if (result == null) result = caseDiagramNode(type2);
                if (result == null) result = caseTextContainer(type2);
                if (result == null) result = caseKeywordContainer(type2);
                if (result == null) result = caseAttributeCompartment(type2);
                if (result == null) result = caseElementCompartments(type2);
                if (result == null) result = caseDiagramObject(type2);
                if (result == null) result = caseDiagramsAnnotation(type2);
                if (result == null) result = caseEModelElement(type2);
                if (result == null) result = caseRemovable(type2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 20 calls caseExtension2 first, then the whole chain of ID 4.
            case ClassifierPackage.EXTENSION2:
            {
                Extension2 extension2 = (Extension2)theEObject;
                T result = caseExtension2(extension2);
                if (result == null) result = caseClassifier2(extension2);
                if (result == null) result = caseOperationContainer(extension2);
                if (result == null) result = caseNamespace2(extension2);
                if (result == null) result = caseNamedContainer(extension2);
                if (result == null) result = caseClassifierNode(extension2);
                if (result == null) result = caseBridgeType(extension2);
                if (result == null) result = caseDiagramNode(extension2);
                if (result == null) result = caseTextContainer(extension2);
                if (result == null) result = caseKeywordContainer(extension2);
                if (result == null) result = caseAttributeCompartment(extension2);
                if (result == null) result = caseElementCompartments(extension2);
                if (result == null) result = caseDiagramObject(extension2);
                if (result == null) result = caseDiagramsAnnotation(extension2);
                if (result == null) result = caseEModelElement(extension2);
                if (result == null) result = caseRemovable(extension2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 21 tries only caseEdgeElement before the shared handlers. Unlike the other
            // EdgeElement chains, it never reaches caseCell.
            case ClassifierPackage.TEMPLATE_BINDING2:
            {
                TemplateBinding2 templateBinding2 = (TemplateBinding2)theEObject;
                T result = caseTemplateBinding2(templateBinding2);
                if (result == null) result = caseEdgeElement(templateBinding2);
                if (result == null) result = caseDiagramObject(templateBinding2);
                if (result == null) result = caseDiagramsAnnotation(templateBinding2);
                if (result == null) result = caseEModelElement(templateBinding2);
                if (result == null) result = caseRemovable(templateBinding2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 22 goes from its own handler directly to the four shared handlers, as do IDs 23
            // and 24.
            case ClassifierPackage.TEMPLATE_PARAMETER_SUBSTITUTION:
            {
                TemplateParameterSubstitution templateParameterSubstitution = (TemplateParameterSubstitution)theEObject;
                T result =
                    caseTemplateParameterSubstitution(templateParameterSubstitution);
                if (result == null)
                    result = caseDiagramObject(templateParameterSubstitution);
                if (result == null)
                    result = caseDiagramsAnnotation(templateParameterSubstitution);
                if (result == null)
                    result = caseEModelElement(templateParameterSubstitution);
                if (result == null)
                    result =
                        caseRemovable(templateParameterSubstitution);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 23 calls caseConstraint and then only the four shared handlers.
            case ClassifierPackage.CONSTRAINT:
            {
                Constraint constraint = (Constraint)theEObject;
                T result = caseConstraint(constraint);
                if (result == null) result = caseDiagramObject(constraint);
                if (result == null) result = caseDiagramsAnnotation(constraint);
                if (result == null) result = caseEModelElement(constraint);
                if (result == null)
                    result = caseRemovable(constraint);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 24 calls caseParameterableElement and then only the four shared handlers.
            case ClassifierPackage.PARAMETERABLE_ELEMENT:
            {
                ParameterableElement parameterableElement = (ParameterableElement)theEObject;
                T result = caseParameterableElement(parameterableElement);
                if (result == null) result = caseDiagramObject(parameterableElement);
                if (result == null) result = caseDiagramsAnnotation(parameterableElement);
                if (result == null) result = caseEModelElement(parameterableElement);
                if (result == null)
                    result = caseRemovable(parameterableElement);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 25 calls caseStereotype2 first, then the whole chain of ID 4.
            case ClassifierPackage.STEREOTYPE2:
            {
                Stereotype2 stereotype2 = (Stereotype2)theEObject;
                T result = caseStereotype2(stereotype2);
                if (result == null) result = caseClassifier2(stereotype2);
                if (result == null) result = caseOperationContainer(stereotype2);
                if (result == null) result = caseNamespace2(stereotype2);
                if (result == null) result = caseNamedContainer(stereotype2);
                if (result == null) result = caseClassifierNode(stereotype2);
                if (result == null) result = caseBridgeType(stereotype2);
                if (result == null) result = caseDiagramNode(stereotype2);
                if (result == null) result = caseTextContainer(stereotype2);
                if (result == null) result = caseKeywordContainer(stereotype2);
                if (result == null) result = caseAttributeCompartment(stereotype2);
                if (result == null) result = caseElementCompartments(stereotype2);
                if (result == null) result = caseDiagramObject(stereotype2);
                if (result == null) result = caseDiagramsAnnotation(stereotype2);
                if (result == null) result = caseEModelElement(stereotype2);
                if (result == null) result = caseRemovable(stereotype2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 26 calls caseClass first, then the whole chain of ID 4.
            case ClassifierPackage.CLASS:
            {
                // Class is the imported model interface, which shadows java.lang.Class in this
                // file. The local is named umlClass because class is a keyword.
                Class umlClass = (Class)theEObject;
                T result = caseClass(umlClass);
                if (result == null) result = caseClassifier2(umlClass);
                if (result == null) result = caseOperationContainer(umlClass);
                if (result == null) result = caseNamespace2(umlClass);
                if (result == null) result = caseNamedContainer(umlClass);
                if (result == null) result = caseClassifierNode(umlClass);
                if (result == null) result = caseBridgeType(umlClass);
                if (result == null) result = caseDiagramNode(umlClass);
                if (result == null) result = caseTextContainer(umlClass);
                if (result == null) result = caseKeywordContainer(umlClass);
                if (result == null) result = caseAttributeCompartment(umlClass);
                if (result == null) result = caseElementCompartments(umlClass);
                if (result == null) result = caseDiagramObject(umlClass);
                if (result == null) result = caseDiagramsAnnotation(umlClass);
                if (result == null) result = caseEModelElement(umlClass);
                if (result == null) result = caseRemovable(umlClass);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 27 passes through caseBehavior2 before caseClassifier2, so a Behavior2 handler
            // answers for interfaces ahead of a Classifier2 handler.
            case ClassifierPackage.INTERFACE2:
            {
                Interface2 interface2 = (Interface2)theEObject;
                T result = caseInterface2(interface2);
                if (result == null) result = caseBehavior2(interface2);
                if (result == null) result = caseClassifier2(interface2);
                if (result == null) result = caseOperationContainer(interface2);
                if (result == null) result = caseNamespace2(interface2);
                if (result == null) result = caseNamedContainer(interface2);
                if (result == null) result = caseClassifierNode(interface2);
                if (result == null) result = caseBridgeType(interface2);
                if (result == null) result = caseDiagramNode(interface2);
                if (result == null) result = caseTextContainer(interface2);
                if (result == null) result = caseKeywordContainer(interface2);
                if (result == null) result = caseAttributeCompartment(interface2);
                if (result == null) result = caseElementCompartments(interface2);
                if (result == null) result = caseDiagramObject(interface2);
                if (result == null) result = caseDiagramsAnnotation(interface2);
                if (result == null) result = caseEModelElement(interface2);
                if (result == null) result = caseRemovable(interface2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 28 has the same shape as ID 27: its own handler, then caseBehavior2, then the
            // chain of ID 4.
            case ClassifierPackage.ACTIVITY:
            {
                Activity activity = (Activity)theEObject;
                T result = caseActivity(activity);
                if (result == null) result = caseBehavior2(activity);
                if (result == null) result = caseClassifier2(activity);
                if (result == null) result = caseOperationContainer(activity);
                if (result == null) result = caseNamespace2(activity);
                if (result == null) result = caseNamedContainer(activity);
                if (result == null) result = caseClassifierNode(activity);
                if (result == null) result = caseBridgeType(activity);
                if (result == null) result = caseDiagramNode(activity);
                if (result == null) result = caseTextContainer(activity);
                if (result == null) result = caseKeywordContainer(activity);
                if (result == null) result = caseAttributeCompartment(activity);
                if (result == null) result = caseElementCompartments(activity);
                if (result == null) result = caseDiagramObject(activity);
                if (result == null) result = caseDiagramsAnnotation(activity);
                if (result == null) result = caseEModelElement(activity);
                if (result == null) result = caseRemovable(activity);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // ID 29 calls caseAttribute, then the whole Property2 chain of ID 1.
            case ClassifierPackage.ATTRIBUTE:
            {
                Attribute attribute = (Attribute)theEObject;
                T result = caseAttribute(attribute);
                if (result == null) result = caseProperty2(attribute);
                if (result == null) result = caseRangeElement(attribute);
                if (result == null) result = caseDiagramContainer(attribute);
                if (result == null) result = caseFrameType(attribute);
                if (result == null) result = caseTextContainer(attribute);
                if (result == null) result = caseKeywordContainer(attribute);
                if (result == null) result = caseAttributeCompartment(attribute);
                if (result == null) result = caseElementCompartments(attribute);
                if (result == null) result = caseDiagramObject(attribute);
                if (result == null) result = caseDiagramsAnnotation(attribute);
                if (result == null) result = caseEModelElement(attribute);
                if (result == null) result = caseRemovable(attribute);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Any ID without a case, negative or above 29, skips the cast and every handler and
            // goes straight to defaultCase.
            default: return defaultCase(theEObject);
        }
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Association End Pair</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Association End Pair</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAssociationEndPair(AssociationEndPair object)
    {
        // Reached only for ID 0. A non-null result here keeps every diagram-type handler from
        // seeing association end pairs.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Property2</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Property2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseProperty2(Property2 object)
    {
        // Reached for ID 1, and for ID 29 after caseAttribute.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Realization</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Realization</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseRealization(Realization object)
    {
        // Reached only for ID 2.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Comment</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Comment</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseComment(Comment object)
    {
        // Reached only for ID 3.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Classifier2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Classifier2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseClassifier2(Classifier2 object)
    {
        // Reached directly for ID 4, right after the own handler for IDs 6, 9, 20, 25 and 26, and
        // after caseBehavior2 for IDs 27 and 28.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Enumeration Literal</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Enumeration Literal</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseEnumerationLiteral(EnumerationLiteral object)
    {
        // Reached only for ID 5.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Enumeration2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Enumeration2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseEnumeration2(Enumeration2 object)
    {
        // Reached only for ID 6.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Generalization2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Generalization2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseGeneralization2(Generalization2 object)
    {
        // Reached only for ID 7.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Dependency</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Dependency</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDependency(Dependency object)
    {
        // Reached only for ID 8.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Behavior2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Behavior2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseBehavior2(Behavior2 object)
    {
        // Reached for ID 9, and for IDs 27 and 28 between their own handler and caseClassifier2.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Namespace2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Namespace2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseNamespace2(Namespace2 object)
    {
        // Reached for ID 10 and as a fallback for IDs 4, 6, 9, 15, 17, 19, 20, 25, 26, 27 and 28.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Annotation</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Annotation</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAnnotation(Annotation object)
    {
        // Reached only for ID 11.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Operation2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Operation2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseOperation2(Operation2 object)
    {
        // Reached only for ID 12.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Package Import</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Package Import</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T casePackageImport(PackageImport object)
    {
        // Reached only for ID 13.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Package Merge</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Package Merge</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T casePackageMerge(PackageMerge object)
    {
        // Reached only for ID 14.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Package</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Package</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T casePackage(Package object)
    {
        // Reached only for ID 15.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Parameter2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Parameter2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseParameter2(Parameter2 object)
    {
        // Reached only for ID 16.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Association2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Association2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAssociation2(Association2 object)
    {
        // Reached only for ID 17.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Association End</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Association End</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAssociationEnd(AssociationEnd object)
    {
        // Reached only for ID 18.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Type2</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Type2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseType2(Type2 object)
    {
        // Reached only for ID 19.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Extension2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Extension2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseExtension2(Extension2 object)
    {
        // Reached only for ID 20.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Template Binding2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Template Binding2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseTemplateBinding2(TemplateBinding2 object)
    {
        // Reached only for ID 21.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Template Parameter Substitution</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Template Parameter Substitution</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseTemplateParameterSubstitution(TemplateParameterSubstitution object)
    {
        // Reached only for ID 22.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Constraint</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Constraint</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseConstraint(Constraint object)
    {
        // Reached for ID 23, and as the first fallback for comments (ID 3) and annotations (ID 11).
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Parameterable Element</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Parameterable Element</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseParameterableElement(ParameterableElement object)
    {
        // Reached only for ID 24.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Stereotype2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Stereotype2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseStereotype2(Stereotype2 object)
    {
        // Reached only for ID 25.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Class</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Class</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseClass(Class object)
    {
        // Reached only for ID 26.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Interface2</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Interface2</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseInterface2(Interface2 object)
    {
        // Reached only for ID 27.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Activity</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Activity</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseActivity(Activity object)
    {
        // Reached only for ID 28.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Attribute</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Attribute</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAttribute(Attribute object)
    {
        // Reached only for ID 29. A non-null result here keeps caseProperty2 from seeing
        // attributes.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>EModel Element</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>EModel Element</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseEModelElement(EModelElement object)
    {
        // Reached for every ID 0 to 29 unless an earlier handler answered. It is always second to
        // last, just before caseRemovable.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Removable</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Removable</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseRemovable(Removable object)
    {
        // The last handler before defaultCase in every chain. A non-null result from any earlier
        // handler means it is skipped.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Annotation</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Annotation</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramsAnnotation(com.velmetia.diagrams.Annotation object)
    {
        // Reached for every ID 0 to 29 unless an earlier handler answered, always directly after
        // caseDiagramObject.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Diagram Object</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Diagram Object</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramObject(DiagramObject object)
    {
        // Reached for every ID 0 to 29 unless an earlier handler answered. It is always the first
        // of the four shared handlers that close each chain.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Edge Element</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Edge Element</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseEdgeElement(EdgeElement object)
    {
        // Reached for IDs 0, 7, 8, 13, 14 and 21. For 21 it is the only fallback before the shared
        // handlers.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Text Container</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Text Container</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseTextContainer(TextContainer object)
    {
        // Reached for every ID except 3, 10, 11 and 21 to 24.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Keyword Container</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Keyword Container</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseKeywordContainer(KeywordContainer object)
    {
        // Reached for every ID except 2, 3, 10, 11 and 21 to 24.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Attribute Compartment</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Attribute Compartment</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseAttributeCompartment(AttributeCompartment object)
    {
        // Reached for the same IDs as caseKeywordContainer, always directly after it.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Element Compartments</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Element Compartments</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseElementCompartments(ElementCompartments object)
    {
        // Reached for the same IDs as caseAttributeCompartment, always directly after it.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Bridge Type</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Bridge Type</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseBridgeType(DiagramElement object)
    {
        // Reached for IDs 0, 4, 6, 7, 9, 15, 17, 19, 20 and 25 to 28.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Cell</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Cell</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseCell(Cell object)
    {
        // Reached only for IDs 0, 7, 8, 13 and 14, always before the Frame and EdgeElement handlers.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Frame Type</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Frame Type</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseFrameType(DiagramElement object)
    {
        // Reached for IDs 0, 1, 5, 7, 8, 12, 13, 14, 16, 18 and 29. The parameter is
        // DiagramElement.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Operation Node</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Operation Node</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseOperationNode(OperationNode object)
    {
        // Reached only for ID 0, as its first fallback.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Range Element</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Range Element</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseRangeElement(RangeElement object)
    {
        // Reached for IDs 1, 12, 16, 18 and 29.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Diagram Container</em>'. <!-- begin-user-doc -->
     * This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Diagram Container</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramContainer(DiagramContainer object)
    {
        // Reached only for IDs 1 and 29, always directly after caseRangeElement.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Diagram Graph</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Diagram Graph</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramGraph(DiagramGraph object)
    {
        // Reached only for ID 2, as its first fallback.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Diagram Node</em>'. <!-- begin-user-doc
     * --> This implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc
     * -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Diagram Node</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramNode(DiagramNode object)
    {
        // Reached for IDs 4, 6, 9, 15, 17, 19, 20 and 25 to 28, always directly after
        // caseBridgeType.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Classifier Node</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Classifier Node</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseClassifierNode(ClassifierNode object)
    {
        // Reached for the same IDs as caseDiagramNode, but earlier in each chain.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Named Container</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Named Container</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseNamedContainer(NamedContainer object)
    {
        // Reached for IDs 4, 6, 9, 20 and 25 to 28, after caseNamespace2.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Operation Container</em>'. <!--
     * begin-user-doc --> This implementation returns null; returning a non-null result will terminate the switch. <!--
     * end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Operation Container</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseOperationContainer(OperationContainer object)
    {
        // Reached for the same IDs as caseNamedContainer, and earlier, as the first diagram-type
        // fallback of each classifier chain.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Class Diagram</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Class Diagram</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseClassDiagram(ClassifierNode object)
    {
        // Reached only for IDs 17 and 19, as their first fallback.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>Association End</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>Association End</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
     */
    public T caseDiagramsAssociationEnd(com.velmetia.diagrams.AssociationEnd object)
    {
        // Reached only for ID 18, as its first fallback.
        return null;
    }

    /**
     * Returns the result of interpreting the object as an instance of '<em>EObject</em>'. <!-- begin-user-doc --> This
     * implementation returns null; returning a non-null result will terminate the switch, but this is the last case
     * anyway. <!-- end-user-doc -->
     * 
     * @param object
     *            the target of the switch.
     * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
     * @see #doSwitch(org.eclipse.emf.ecore.EObject)
     */
    public T defaultCase(EObject object)
    {
        // defaultCase is reached three ways: every handler returned null, the ID has no case, or a
        // foreign class's first-supertype walk ended without reaching this package. Its value is
        // returned unchanged, so null here makes doSwitch return null.
        return null;
    }

} // ClassifierSwitch
