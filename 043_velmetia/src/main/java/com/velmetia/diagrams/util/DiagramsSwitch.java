/*
 * Routes a model object to overridable per-type hooks and returns the first non-null answer. A
 * caller subclasses DiagramsSwitch, overrides only the hooks it needs, and calls doSwitch. The
 * object's EClass is resolved to a classifier ID of the diagrams package; classes defined
 * elsewhere are first walked up through their first supertype. Each ID branch casts the object and
 * calls a fixed, ordered list of hooks, stopping at the first non-null result and ending in
 * defaultCase. Every hook in this class returns null, so an instance that overrides nothing yields
 * null whenever dispatch completes.
 */
package com.velmetia.diagrams.util;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.diagrams.AttributeOwner;
import com.velmetia.diagrams.Box;
import com.velmetia.diagrams.Cell;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.diagrams.ElementCompartments;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.Info;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.LabeledCompartment;
import com.velmetia.diagrams.Lifeline;
import com.velmetia.diagrams.NamedAttribute;
import com.velmetia.diagrams.NamedContainer;
import com.velmetia.diagrams.NamedNode;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.RangeElement;
import com.velmetia.diagrams.RangeLabel;
import com.velmetia.diagrams.Removable;
import com.velmetia.diagrams.TextContainer;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.VisualStyle;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * Dispatches a model object to its case method, falling back through the
 * cases of its supertypes until one returns a non-null result.
 */
public class DiagramsSwitch<T> {

    /**
     * Shared by every instance and subclass. It is set on the first construction from the package
     * singleton, and this class never reassigns it after that. doSwitch(EClass, EObject) compares
     * an EClass's container to it by reference, so it must be the same package object that the
     * model's classes belong to.
     */
    protected static DiagramsPackage diagramsPackage;

    /**
     * Lazily fills the shared package reference. Because of the null check, later constructions
     * leave it unchanged. Since doSwitch is an instance method, the field is set before any
     * dispatch can run.
     */
    public DiagramsSwitch() {
        if (diagramsPackage == null) {
            diagramsPackage = DiagramsPackage.eINSTANCE;
        }
    }

    /**
     * Entry point: reads the object's runtime EClass and passes both to the class-based overload.
     * A null object fails here with NullPointerException before any hook runs, because eClass() is
     * called on it.
     */
    public T doSwitch(EObject theEObject) {
        return doSwitch(theEObject.eClass(), theEObject);
    }

    /**
     * Decides which classifier ID to use. An EClass directly contained in the diagrams package
     * goes straight to the ID switch. Any other class climbs one level through its first listed
     * supertype and retries, until it reaches a diagrams class or runs out of supertypes, and then
     * defaultCase answers. Example: a foreign class with supertypes [Box, X] is dispatched under
     * Box's classifier ID. With [X, Box], where X has no supertypes, only defaultCase runs,
     * because later supertypes are never examined.
     */
    protected T doSwitch(EClass theEClass, EObject theEObject) {
        // This is a reference comparison, so a class held in a sub-package has the sub-package as
        // its container and does not match here; it takes the supertype path instead.
        if (theEClass.eContainer() == diagramsPackage) {
            return doSwitch(theEClass.getClassifierID(), theEObject);
        } else {
            List<EClass> eSuperTypes = theEClass.getESuperTypes();
            // Recursion depth equals the number of first-supertype steps needed to reach a
            // diagrams class, so it is bounded by the length of that inheritance chain.
            return eSuperTypes.isEmpty() ? defaultCase(theEObject) : doSwitch(eSuperTypes.get(0), theEObject);
        }
    }

    /**
     * Maps a classifier ID to a hook chain. Each branch casts the object to the Java type for that
     * ID, so an object whose type does not fit the ID raises ClassCastException. Hooks run in a
     * fixed order from the type's own hook toward the general ones, and the first non-null result
     * wins. A hook therefore signals "not handled" by returning null, and a null result reaches
     * the caller only after defaultCase also returns null.
     */
    protected T doSwitch(int classifierID, EObject theEObject) {
        switch (classifierID) {
            case 0: {
                // Generic arguments are erased at run time, so this cast checks only that the
                // object is a Map.Entry. The String key and Diagram value types are assumed; a
                // mismatch would surface as ClassCastException where a hook uses the key or value.
                @SuppressWarnings("unchecked") Map.Entry<String, Diagram> mapEntry = (Map.Entry<String, Diagram>)theEObject;
                // This branch has a single specific hook; no general hook such as caseOwnable is
                // tried for ID 0.
                T result = caseMapEntry(mapEntry);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseNode, followed by the general sequence that case 15 uses: caseDataType,
            // caseAnnotation, caseEModelElement, caseOwnable. Case 24 reuses this whole chain
            // after caseBox.
            case 1: {
                EdgeGeometry cell = (EdgeGeometry)theEObject;
                T result = caseNode(cell);
                if (result == null) result = caseDataType(cell);
                if (result == null) result = caseAnnotation(cell);
                if (result == null) result = caseEModelElement(cell);
                if (result == null) result = caseOwnable(cell);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Example of precedence: a subclass that overrides both caseLink and caseNamed gets
            // the caseLink answer for objects under ID 2. It gets the caseNamed answer only if
            // caseLink returns null. Apart from caseLink, the order matches case 31.
            case 2: {
                ClassDiagram classDiagram = (ClassDiagram)theEObject;
                T result = caseLink(classDiagram);
                if (result == null) result = caseMessage(classDiagram);
                if (result == null) result = caseNamed(classDiagram);
                if (result == null) result = caseGeneralization(classDiagram);
                if (result == null) result = caseElement(classDiagram);
                if (result == null) result = caseComment(classDiagram);
                if (result == null) result = caseLayout(classDiagram);
                if (result == null) result = caseStereotype(classDiagram);
                if (result == null) result = caseDataType(classDiagram);
                if (result == null) result = caseAnnotation(classDiagram);
                if (result == null) result = caseEModelElement(classDiagram);
                if (result == null) result = caseOwnable(classDiagram);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseLabel in front of case 15's general sequence.
            case 3: {
                DiagramContainer diagramContainer = (DiagramContainer)theEObject;
                T result = caseLabel(diagramContainer);
                if (result == null) result = caseDataType(diagramContainer);
                if (result == null) result = caseAnnotation(diagramContainer);
                if (result == null) result = caseEModelElement(diagramContainer);
                if (result == null) result = caseOwnable(diagramContainer);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseGroup in front of the case 30 tail (caseNamed through caseOwnable).
            case 4: {
                RangeLabel rangeLabel = (RangeLabel)theEObject;
                T result = caseGroup(rangeLabel);
                if (result == null) result = caseNamed(rangeLabel);
                if (result == null) result = caseElement(rangeLabel);
                if (result == null) result = caseComment(rangeLabel);
                if (result == null) result = caseLayout(rangeLabel);
                if (result == null) result = caseStereotype(rangeLabel);
                if (result == null) result = caseDataType(rangeLabel);
                if (result == null) result = caseAnnotation(rangeLabel);
                if (result == null) result = caseEModelElement(rangeLabel);
                if (result == null) result = caseOwnable(rangeLabel);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseEdge in front of the case 30 tail. Case 8 reuses this entire chain after
            // caseAssociation.
            case 5: {
                RangeElement rangeElement = (RangeElement)theEObject;
                T result = caseEdge(rangeElement);
                if (result == null) result = caseNamed(rangeElement);
                if (result == null) result = caseElement(rangeElement);
                if (result == null) result = caseComment(rangeElement);
                if (result == null) result = caseLayout(rangeElement);
                if (result == null) result = caseStereotype(rangeElement);
                if (result == null) result = caseDataType(rangeElement);
                if (result == null) result = caseAnnotation(rangeElement);
                if (result == null) result = caseEModelElement(rangeElement);
                if (result == null) result = caseOwnable(rangeElement);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Here caseElement receives the object cast to TextContainer. The same hook also
            // appears in most long chains, so an override of caseElement runs for many IDs unless
            // an earlier hook in those chains answers first.
            case 6: {
                TextContainer element = (TextContainer)theEObject;
                T result = caseElement(element);
                if (result == null) result = caseDataType(element);
                if (result == null) result = caseAnnotation(element);
                if (result == null) result = caseEModelElement(element);
                if (result == null) result = caseOwnable(element);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseProperty, then caseGeneralization, then case 15's sequence. Cases 17 and 22
            // follow the same pattern, with caseRealization and caseTag in front.
            case 7: {
                TextElement property = (TextElement)theEObject;
                T result = caseProperty(property);
                if (result == null) result = caseGeneralization(property);
                if (result == null) result = caseDataType(property);
                if (result == null) result = caseAnnotation(property);
                if (result == null) result = caseEModelElement(property);
                if (result == null) result = caseOwnable(property);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Example: for an object under ID 8, a subclass that overrides only caseEdge gets that
            // result once caseAssociation returns null. A subclass that overrides only caseOwnable
            // sees ten hooks return null before its own hook answers.
            case 8: {
                AssociationEnd associationEnd = (AssociationEnd)theEObject;
                T result = caseAssociation(associationEnd);
                if (result == null) result = caseEdge(associationEnd);
                if (result == null) result = caseNamed(associationEnd);
                if (result == null) result = caseElement(associationEnd);
                if (result == null) result = caseComment(associationEnd);
                if (result == null) result = caseLayout(associationEnd);
                if (result == null) result = caseStereotype(associationEnd);
                if (result == null) result = caseDataType(associationEnd);
                if (result == null) result = caseAnnotation(associationEnd);
                if (result == null) result = caseEModelElement(associationEnd);
                if (result == null) result = caseOwnable(associationEnd);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseOperation, then case 14's chain starting at caseLiteral.
            case 9: {
                AttributeOwner attributeOwner = (AttributeOwner)theEObject;
                T result = caseOperation(attributeOwner);
                if (result == null) result = caseLiteral(attributeOwner);
                if (result == null) result = caseDataType(attributeOwner);
                if (result == null) result = caseAnnotation(attributeOwner);
                if (result == null) result = caseEModelElement(attributeOwner);
                if (result == null) result = caseOwnable(attributeOwner);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseParameter in front of case 29's chain (caseSignal, caseLiteral, then the case 30
            // tail).
            case 10: {
                Generalization2 generalization2 = (Generalization2)theEObject;
                T result = caseParameter(generalization2);
                if (result == null) result = caseSignal(generalization2);
                if (result == null) result = caseLiteral(generalization2);
                if (result == null) result = caseNamed(generalization2);
                if (result == null) result = caseElement(generalization2);
                if (result == null) result = caseComment(generalization2);
                if (result == null) result = caseLayout(generalization2);
                if (result == null) result = caseStereotype(generalization2);
                if (result == null) result = caseDataType(generalization2);
                if (result == null) result = caseAnnotation(generalization2);
                if (result == null) result = caseEModelElement(generalization2);
                if (result == null) result = caseOwnable(generalization2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseClassifier in front of case 31's chain. Case 28 adds caseSpecialization in front
            // of this one.
            case 11: {
                NamedContainer namedContainer = (NamedContainer)theEObject;
                T result = caseClassifier(namedContainer);
                if (result == null) result = caseMessage(namedContainer);
                if (result == null) result = caseNamed(namedContainer);
                if (result == null) result = caseGeneralization(namedContainer);
                if (result == null) result = caseElement(namedContainer);
                if (result == null) result = caseComment(namedContainer);
                if (result == null) result = caseLayout(namedContainer);
                if (result == null) result = caseStereotype(namedContainer);
                if (result == null) result = caseDataType(namedContainer);
                if (result == null) result = caseAnnotation(namedContainer);
                if (result == null) result = caseEModelElement(namedContainer);
                if (result == null) result = caseOwnable(namedContainer);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseNamespace, then caseSignal, caseFeature and caseLiteral before the case 30 tail.
            // Case 32 puts caseLifeline in front of this exact order.
            case 12: {
                Dependency dependency = (Dependency)theEObject;
                T result = caseNamespace(dependency);
                if (result == null) result = caseSignal(dependency);
                if (result == null) result = caseFeature(dependency);
                if (result == null) result = caseLiteral(dependency);
                if (result == null) result = caseNamed(dependency);
                if (result == null) result = caseElement(dependency);
                if (result == null) result = caseComment(dependency);
                if (result == null) result = caseLayout(dependency);
                if (result == null) result = caseStereotype(dependency);
                if (result == null) result = caseDataType(dependency);
                if (result == null) result = caseAnnotation(dependency);
                if (result == null) result = caseEModelElement(dependency);
                if (result == null) result = caseOwnable(dependency);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseEnum, then case 6's chain starting at caseElement.
            case 13: {
                DiagramGraph diagramGraph = (DiagramGraph)theEObject;
                T result = caseEnum(diagramGraph);
                if (result == null) result = caseElement(diagramGraph);
                if (result == null) result = caseDataType(diagramGraph);
                if (result == null) result = caseAnnotation(diagramGraph);
                if (result == null) result = caseEModelElement(diagramGraph);
                if (result == null) result = caseOwnable(diagramGraph);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseLiteral in front of case 15's sequence. Case 9 reuses this chain after
            // caseOperation.
            case 14: {
                EdgeElement edgeElement = (EdgeElement)theEObject;
                T result = caseLiteral(edgeElement);
                if (result == null) result = caseDataType(edgeElement);
                if (result == null) result = caseAnnotation(edgeElement);
                if (result == null) result = caseEModelElement(edgeElement);
                if (result == null) result = caseOwnable(edgeElement);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // The shortest general sequence, shared by most branches: caseDataType,
            // caseAnnotation, caseEModelElement, caseOwnable. Cases 0, 20, 23, 35 and 36 do not
            // try caseDataType.
            case 15: {
                DiagramObject diagramObject = (DiagramObject)theEObject;
                T result = caseDataType(diagramObject);
                if (result == null) result = caseAnnotation(diagramObject);
                if (result == null) result = caseEModelElement(diagramObject);
                if (result == null) result = caseOwnable(diagramObject);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseGeneralization leads this chain. In cases 2, 7, 11, 17, 22, 28 and 31 it appears
            // later in the order, so an earlier hook there can pre-empt it.
            case 16: {
                DiagramNode diagramNode = (DiagramNode)theEObject;
                T result = caseGeneralization(diagramNode);
                if (result == null) result = caseDataType(diagramNode);
                if (result == null) result = caseAnnotation(diagramNode);
                if (result == null) result = caseEModelElement(diagramNode);
                if (result == null) result = caseOwnable(diagramNode);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 17: {
                Info info = (Info)theEObject;
                T result = caseRealization(info);
                if (result == null) result = caseGeneralization(info);
                if (result == null) result = caseDataType(info);
                if (result == null) result = caseAnnotation(info);
                if (result == null) result = caseEModelElement(info);
                if (result == null) result = caseOwnable(info);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseComment in front of case 15's sequence.
            case 18: {
                KeywordContainer keywordContainer = (KeywordContainer)theEObject;
                T result = caseComment(keywordContainer);
                if (result == null) result = caseDataType(keywordContainer);
                if (result == null) result = caseAnnotation(keywordContainer);
                if (result == null) result = caseEModelElement(keywordContainer);
                if (result == null) result = caseOwnable(keywordContainer);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseConstraint in front of the case 30 tail.
            case 19: {
                Keyword keyword = (Keyword)theEObject;
                T result = caseConstraint(keyword);
                if (result == null) result = caseNamed(keyword);
                if (result == null) result = caseElement(keyword);
                if (result == null) result = caseComment(keyword);
                if (result == null) result = caseLayout(keyword);
                if (result == null) result = caseStereotype(keyword);
                if (result == null) result = caseDataType(keyword);
                if (result == null) result = caseAnnotation(keyword);
                if (result == null) result = caseEModelElement(keyword);
                if (result == null) result = caseOwnable(keyword);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Starts at caseAnnotation and skips caseDataType. An override of caseDataType
            // therefore never sees objects dispatched under ID 20.
            case 20: {
                Annotation annotation = (Annotation)theEObject;
                T result = caseAnnotation(annotation);
                if (result == null) result = caseEModelElement(annotation);
                if (result == null) result = caseOwnable(annotation);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseFeature in front of case 15's sequence.
            case 21: {
                NamedNode namedNode = (NamedNode)theEObject;
                T result = caseFeature(namedNode);
                if (result == null) result = caseDataType(namedNode);
                if (result == null) result = caseAnnotation(namedNode);
                if (result == null) result = caseEModelElement(namedNode);
                if (result == null) result = caseOwnable(namedNode);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 22: {
                TextLabel textLabel = (TextLabel)theEObject;
                T result = caseTag(textLabel);
                if (result == null) result = caseGeneralization(textLabel);
                if (result == null) result = caseDataType(textLabel);
                if (result == null) result = caseAnnotation(textLabel);
                if (result == null) result = caseEModelElement(textLabel);
                if (result == null) result = caseOwnable(textLabel);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Only caseOwnable is tried. Every branch from 1 to 36 calls it as the last hook
            // before defaultCase.
            case 23: {
                Removable removable = (Removable)theEObject;
                T result = caseOwnable(removable);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseBox, then case 1's whole chain starting at caseNode.
            case 24: {
                Box box = (Box)theEObject;
                T result = caseBox(box);
                if (result == null) result = caseNode(box);
                if (result == null) result = caseDataType(box);
                if (result == null) result = caseAnnotation(box);
                if (result == null) result = caseEModelElement(box);
                if (result == null) result = caseOwnable(box);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseDiagram in front of the case 30 tail.
            case 25: {
                NamedAttribute namedAttribute = (NamedAttribute)theEObject;
                T result = caseDiagram(namedAttribute);
                if (result == null) result = caseNamed(namedAttribute);
                if (result == null) result = caseElement(namedAttribute);
                if (result == null) result = caseComment(namedAttribute);
                if (result == null) result = caseLayout(namedAttribute);
                if (result == null) result = caseStereotype(namedAttribute);
                if (result == null) result = caseDataType(namedAttribute);
                if (result == null) result = caseAnnotation(namedAttribute);
                if (result == null) result = caseEModelElement(namedAttribute);
                if (result == null) result = caseOwnable(namedAttribute);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseLayout in front of case 15's sequence.
            case 26: {
                AttributeCompartment attributeCompartment = (AttributeCompartment)theEObject;
                T result = caseLayout(attributeCompartment);
                if (result == null) result = caseDataType(attributeCompartment);
                if (result == null) result = caseAnnotation(attributeCompartment);
                if (result == null) result = caseEModelElement(attributeCompartment);
                if (result == null) result = caseOwnable(attributeCompartment);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseSequence first, then the same order as case 12 without caseNamespace.
            case 27: {
                OperationNode operationNode = (OperationNode)theEObject;
                T result = caseSequence(operationNode);
                if (result == null) result = caseSignal(operationNode);
                if (result == null) result = caseFeature(operationNode);
                if (result == null) result = caseLiteral(operationNode);
                if (result == null) result = caseNamed(operationNode);
                if (result == null) result = caseElement(operationNode);
                if (result == null) result = caseComment(operationNode);
                if (result == null) result = caseLayout(operationNode);
                if (result == null) result = caseStereotype(operationNode);
                if (result == null) result = caseDataType(operationNode);
                if (result == null) result = caseAnnotation(operationNode);
                if (result == null) result = caseEModelElement(operationNode);
                if (result == null) result = caseOwnable(operationNode);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            case 28: {
                OperationContainer operationContainer = (OperationContainer)theEObject;
                T result = caseSpecialization(operationContainer);
                if (result == null) result = caseClassifier(operationContainer);
                if (result == null) result = caseMessage(operationContainer);
                if (result == null) result = caseNamed(operationContainer);
                if (result == null) result = caseGeneralization(operationContainer);
                if (result == null) result = caseElement(operationContainer);
                if (result == null) result = caseComment(operationContainer);
                if (result == null) result = caseLayout(operationContainer);
                if (result == null) result = caseStereotype(operationContainer);
                if (result == null) result = caseDataType(operationContainer);
                if (result == null) result = caseAnnotation(operationContainer);
                if (result == null) result = caseEModelElement(operationContainer);
                if (result == null) result = caseOwnable(operationContainer);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseSignal and caseLiteral in front of the case 30 tail.
            case 29: {
                Cell cell2 = (Cell)theEObject;
                T result = caseSignal(cell2);
                if (result == null) result = caseLiteral(cell2);
                if (result == null) result = caseNamed(cell2);
                if (result == null) result = caseElement(cell2);
                if (result == null) result = caseComment(cell2);
                if (result == null) result = caseLayout(cell2);
                if (result == null) result = caseStereotype(cell2);
                if (result == null) result = caseDataType(cell2);
                if (result == null) result = caseAnnotation(cell2);
                if (result == null) result = caseEModelElement(cell2);
                if (result == null) result = caseOwnable(cell2);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // The common tail of the long chains: caseNamed, caseElement, caseComment, caseLayout,
            // caseStereotype, then case 15's sequence. Cases 4, 5, 19, 25, 29 and 34 put one or
            // two hooks in front of exactly this order.
            case 30: {
                DiagramElement diagramElement = (DiagramElement)theEObject;
                T result = caseNamed(diagramElement);
                if (result == null) result = caseElement(diagramElement);
                if (result == null) result = caseComment(diagramElement);
                if (result == null) result = caseLayout(diagramElement);
                if (result == null) result = caseStereotype(diagramElement);
                if (result == null) result = caseDataType(diagramElement);
                if (result == null) result = caseAnnotation(diagramElement);
                if (result == null) result = caseEModelElement(diagramElement);
                if (result == null) result = caseOwnable(diagramElement);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Like case 30's tail, but it starts with caseMessage and inserts caseGeneralization
            // between caseNamed and caseElement. Cases 2 and 11 put their own hooks in front of
            // this order.
            case 31: {
                ClassifierNode classifierNode = (ClassifierNode)theEObject;
                T result = caseMessage(classifierNode);
                if (result == null) result = caseNamed(classifierNode);
                if (result == null) result = caseGeneralization(classifierNode);
                if (result == null) result = caseElement(classifierNode);
                if (result == null) result = caseComment(classifierNode);
                if (result == null) result = caseLayout(classifierNode);
                if (result == null) result = caseStereotype(classifierNode);
                if (result == null) result = caseDataType(classifierNode);
                if (result == null) result = caseAnnotation(classifierNode);
                if (result == null) result = caseEModelElement(classifierNode);
                if (result == null) result = caseOwnable(classifierNode);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseLifeline in front of case 12's full chain, so this branch has the most hooks in
            // the switch: fourteen before defaultCase.
            case 32: {
                Lifeline lifeline = (Lifeline)theEObject;
                T result = caseLifeline(lifeline);
                if (result == null) result = caseNamespace(lifeline);
                if (result == null) result = caseSignal(lifeline);
                if (result == null) result = caseFeature(lifeline);
                if (result == null) result = caseLiteral(lifeline);
                if (result == null) result = caseNamed(lifeline);
                if (result == null) result = caseElement(lifeline);
                if (result == null) result = caseComment(lifeline);
                if (result == null) result = caseLayout(lifeline);
                if (result == null) result = caseStereotype(lifeline);
                if (result == null) result = caseDataType(lifeline);
                if (result == null) result = caseAnnotation(lifeline);
                if (result == null) result = caseEModelElement(lifeline);
                if (result == null) result = caseOwnable(lifeline);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseStereotype in front of case 15's sequence.
            case 33: {
                ElementCompartments elementCompartments = (ElementCompartments)theEObject;
                T result = caseStereotype(elementCompartments);
                if (result == null) result = caseDataType(elementCompartments);
                if (result == null) result = caseAnnotation(elementCompartments);
                if (result == null) result = caseEModelElement(elementCompartments);
                if (result == null) result = caseOwnable(elementCompartments);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseEnumerator in front of the case 30 tail.
            case 34: {
                LabeledCompartment labeledCompartment = (LabeledCompartment)theEObject;
                T result = caseEnumerator(labeledCompartment);
                if (result == null) result = caseNamed(labeledCompartment);
                if (result == null) result = caseElement(labeledCompartment);
                if (result == null) result = caseComment(labeledCompartment);
                if (result == null) result = caseLayout(labeledCompartment);
                if (result == null) result = caseStereotype(labeledCompartment);
                if (result == null) result = caseDataType(labeledCompartment);
                if (result == null) result = caseAnnotation(labeledCompartment);
                if (result == null) result = caseEModelElement(labeledCompartment);
                if (result == null) result = caseOwnable(labeledCompartment);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // Only caseStyle, caseIcon and caseOwnable are tried. Example: a subclass that
            // overrides only caseEModelElement gets null for objects under ID 35, because all
            // three hooks and then defaultCase return null.
            case 35: {
                Diagram diagram = (Diagram)theEObject;
                T result = caseStyle(diagram);
                if (result == null) result = caseIcon(diagram);
                if (result == null) result = caseOwnable(diagram);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // caseIcon then caseOwnable, the same as case 35 without caseStyle.
            case 36: {
                VisualStyle visualStyle = (VisualStyle)theEObject;
                T result = caseIcon(visualStyle);
                if (result == null) result = caseOwnable(visualStyle);
                if (result == null) result = defaultCase(theEObject);
                return result;
            }
            // IDs outside 0 to 36, including negative ones, skip every hook and go straight to
            // defaultCase.
            default:
                return defaultCase(theEObject);
        }
    }

    /**
     * Each base hook returns null, meaning "not handled." A subclass returns a non-null value from
     * a hook to stop the chain in doSwitch(int, EObject). This hook is reached only from branch 0.
     */
    public T caseMapEntry(Map.Entry<String, Diagram> object) {
        return null;
    }

    /**
     * Reached from branches 1 and 24. In branch 24 it is tried only after caseBox returns null.
     */
    public T caseNode(EdgeGeometry object) {
        return null;
    }

    public T caseLink(ClassDiagram object) {
        return null;
    }

    public T caseLabel(DiagramContainer object) {
        return null;
    }

    /**
     * Reached from branches 5 and 8. In branch 8 it runs only after caseAssociation returns null.
     */
    public T caseEdge(RangeElement object) {
        return null;
    }

    public T caseElement(TextContainer object) {
        return null;
    }

    public T caseProperty(TextElement object) {
        return null;
    }

    public T caseAssociation(AssociationEnd object) {
        return null;
    }

    public T caseOperation(AttributeOwner object) {
        return null;
    }

    public T caseParameter(Generalization2 object) {
        return null;
    }

    /**
     * Reached from branches 11 and 28. In branch 28 it runs after caseSpecialization.
     */
    public T caseClassifier(NamedContainer object) {
        return null;
    }

    public T caseNamespace(Dependency object) {
        return null;
    }

    public T caseEnum(DiagramGraph object) {
        return null;
    }

    /**
     * Reached from branches 9, 10, 12, 14, 27, 29 and 32. In several of these it comes after
     * caseSignal or caseFeature.
     */
    public T caseLiteral(EdgeElement object) {
        return null;
    }

    /**
     * Tried in every branch except 0, 20, 23, 35 and 36, each time immediately before
     * caseAnnotation.
     */
    public T caseDataType(DiagramObject object) {
        return null;
    }

    /**
     * Reached from branches 2, 7, 11, 16, 17, 22, 28 and 31.
     */
    public T caseGeneralization(DiagramNode object) {
        return null;
    }

    public T caseRealization(Info object) {
        return null;
    }

    public T caseComment(KeywordContainer object) {
        return null;
    }

    public T caseConstraint(Keyword object) {
        return null;
    }

    /**
     * Tried in every branch except 0, 23, 35 and 36. It leads the chain only in branch 20.
     */
    public T caseAnnotation(Annotation object) {
        return null;
    }

    /**
     * Reached from branches 12, 21, 27 and 32.
     */
    public T caseFeature(NamedNode object) {
        return null;
    }

    public T caseTag(TextLabel object) {
        return null;
    }

    /**
     * The last specific hook in every branch from 1 through 36. Overriding it catches any object
     * that reaches one of those branches without an earlier hook answering.
     */
    public T caseOwnable(Removable object) {
        return null;
    }

    public T caseBox(Box object) {
        return null;
    }

    public T caseDiagram(NamedAttribute object) {
        return null;
    }

    public T caseLayout(AttributeCompartment object) {
        return null;
    }

    public T caseSequence(OperationNode object) {
        return null;
    }

    public T caseSpecialization(OperationContainer object) {
        return null;
    }

    /**
     * Reached from branches 10, 12, 27, 29 and 32.
     */
    public T caseSignal(Cell object) {
        return null;
    }

    /**
     * Reached from every branch that uses the case 30 tail or the case 31 order, and leads the
     * chain in branch 30.
     */
    public T caseNamed(DiagramElement object) {
        return null;
    }

    /**
     * Reached from branches 2, 11, 28 and 31.
     */
    public T caseMessage(ClassifierNode object) {
        return null;
    }

    public T caseLifeline(Lifeline object) {
        return null;
    }

    public T caseStereotype(ElementCompartments object) {
        return null;
    }

    public T caseEnumerator(LabeledCompartment object) {
        return null;
    }

    public T caseGroup(RangeLabel object) {
        return null;
    }

    /**
     * Reached only from branch 35, where it is tried first.
     */
    public T caseStyle(Diagram object) {
        return null;
    }

    /**
     * Reached only from branches 35 and 36.
     */
    public T caseIcon(VisualStyle object) {
        return null;
    }

    /**
     * The parameter is the Ecore EModelElement type rather than a diagrams type. Every branch
     * except 0, 23, 35 and 36 passes its cast object here, just before caseOwnable.
     */
    public T caseEModelElement(EModelElement object) {
        return null;
    }

    /**
     * The final fallback on every path: exhausted hook chains, unknown IDs, and foreign classes
     * whose first-supertype chain ends outside the diagrams package. The base version returns
     * null, so overriding it lets doSwitch return a non-null result for objects no other hook
     * handles.
     */
    public T defaultCase(EObject object) {
        return null;
    }

}
