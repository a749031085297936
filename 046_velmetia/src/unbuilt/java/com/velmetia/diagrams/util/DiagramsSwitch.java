package com.velmetia.diagrams.util;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.Attribute2;
import com.velmetia.diagrams.Renderable;
import com.velmetia.diagrams.LayoutNode;
import com.velmetia.diagrams.Member;
import com.velmetia.diagrams.MemberContainer;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.Association;
import com.velmetia.diagrams.Classifier2;
import com.velmetia.diagrams.ClassifierBase;
import com.velmetia.diagrams.Namespace2;
import com.velmetia.diagrams.Link;
import com.velmetia.diagrams.LabelHolder;
import com.velmetia.diagrams.LabelledElement;
import com.velmetia.diagrams.Decoration;
import com.velmetia.diagrams.StyledElement;
import com.velmetia.diagrams.Bounds;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.LabelNode;
import com.velmetia.diagrams.Labeled;
import com.velmetia.diagrams.TextNode;
import com.velmetia.diagrams.Compartments;
import com.velmetia.diagrams.Property2;
import com.velmetia.diagrams.Divider;
import com.velmetia.diagrams.Nesting;
import com.velmetia.diagrams.NamedNamespace;
import com.velmetia.diagrams.Connector;
import com.velmetia.diagrams.Graph;
import com.velmetia.diagrams.Box;
import com.velmetia.diagrams.Element2;
import com.velmetia.diagrams.Container;
import com.velmetia.diagrams.Message;
import com.velmetia.diagrams.Group;
import com.velmetia.diagrams.GroupItem;
import com.velmetia.diagrams.ModelElement;
import com.velmetia.diagrams.AttributeLabel;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)}
 * to invoke the <code>caseXXX</code> method for each class of the model,
 * starting with the actual class of the object
 * and proceeding up the inheritance hierarchy
 * until a non-null result is returned,
 * which is the result of the switch.
 * <!-- end-user-doc -->
 * @see com.velmetia.diagrams.DiagramsPackage
 */
public class DiagramsSwitch<T>
{
  /**
   * The cached model package
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   */
  protected static DiagramsPackage modelPackage;

  /**
   * Creates an instance of the switch.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   */
  public DiagramsSwitch()
  {
    // The package is cached in a static field shared by every switch instance. The check only
    // skips reassignment, and whichever instance runs first stores the same eINSTANCE value.
    if (modelPackage == null)
    {
      modelPackage = DiagramsPackage.eINSTANCE;
    }
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   */
  public T doSwitch(EObject theEObject)
  {
    // Dispatch starts from the object's own EClass, not from the Java type of the argument, so an
    // instance of a subclass reaches its most specific case first. A null object fails here with a
    // NullPointerException before any case runs. A case that returns null means "keep looking", so
    // no case can end the search with null as its answer.
    return doSwitch(theEObject.eClass(), theEObject);
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   */
  protected T doSwitch(EClass theEClass, EObject theEObject)
  {
    // The identity check sends only classes owned by this very package instance through the
    // numeric switch, because the classifier IDs below mean something only within it. A class from
    // any other package takes the branch below, even if its own ID happens to match a number here.
    if (theEClass.eContainer() == modelPackage)
    {
      return doSwitch(theEClass.getClassifierID(), theEObject);
    }
    else
    {
      // For a class from another package, only the first supertype is followed and the others are
      // never looked at. A foreign class whose first supertype is Box ends up in the Box case and
      // tries caseBox, then caseElement and the rest of that chain. A foreign class with no
      // supertypes goes straight to defaultCase.
      List<EClass> eSuperTypes = theEClass.getESuperTypes();
      return
        eSuperTypes.isEmpty() ?
          defaultCase(theEObject) :
          doSwitch(eSuperTypes.get(0), theEObject);
    }
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it yields that result.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @return the first non-null result returned by a <code>caseXXX</code> call.
   */
  protected T doSwitch(int classifierID, EObject theEObject)
  {
    // Each case number must equal the classifier ID that DiagramsPackage assigns to the class
    // being cast. If they drift apart, the cast throws ClassCastException or the object runs
    // through the wrong chain. Within a case, the calls run from the class itself up to its
    // ancestors and stop at the first non-null result. That order decides which override wins when
    // several apply to one object.
    switch (classifierID)
    {
      case 0:
      {
        // The entry class has no model interface, so the object is cast to a String-keyed map
        // entry that holds a Decoration. The cast is unchecked, so a value of another type would
        // only fail later, when the value is read as a Decoration. The entry has no model
        // supertypes, which is why caseEntry is followed directly by defaultCase.
        @SuppressWarnings("unchecked") Map.Entry<String, Decoration> entry = (Map.Entry<String, Decoration>)theEObject;
        T result = caseEntry(entry);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 1:
      {
        // Bounds falls back through Element, ModelElement, EModelElement and Renderable.
        // LayoutNode (case 24) puts caseLayoutNode in front of this same chain.
        Bounds bounds = (Bounds)theEObject;
        T result = caseBounds(bounds);
        if (result == null) result = caseElement(bounds);
        if (result == null) result = caseModelElement(bounds);
        if (result == null) result = caseEModelElement(bounds);
        if (result == null) result = caseRenderable(bounds);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 2:
      {
        // A Diagram tries Namespace before ClassifierBase and Container, so a caseNamespace
        // override shadows caseContainer and caseGroup for diagrams. Twelve case methods run
        // before defaultCase.
        Diagram diagram = (Diagram)theEObject;
        T result = caseDiagram(diagram);
        if (result == null) result = caseNamespace(diagram);
        if (result == null) result = caseClassifierBase(diagram);
        if (result == null) result = caseContainer(diagram);
        if (result == null) result = caseCompartments(diagram);
        if (result == null) result = caseGroup(diagram);
        if (result == null) result = caseMemberContainer(diagram);
        if (result == null) result = caseLabelHolder(diagram);
        if (result == null) result = caseElement(diagram);
        if (result == null) result = caseModelElement(diagram);
        if (result == null) result = caseEModelElement(diagram);
        if (result == null) result = caseRenderable(diagram);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 3:
      {
        // This chain also serves as the tail for TextNode, Nesting and AttributeLabel, which all
        // try caseDiagramElement right after their own case.
        DiagramElement diagramElement = (DiagramElement)theEObject;
        T result = caseDiagramElement(diagramElement);
        if (result == null) result = caseElement(diagramElement);
        if (result == null) result = caseModelElement(diagramElement);
        if (result == null) result = caseEModelElement(diagramElement);
        if (result == null) result = caseRenderable(diagramElement);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 4:
      {
        // LabelNode skips Box and Namespace and enters the ClassifierBase chain directly. Labeled,
        // GroupItem, Member and LabelledElement use the same nine-step tail after their own case.
        LabelNode labelNode = (LabelNode)theEObject;
        T result = caseLabelNode(labelNode);
        if (result == null) result = caseClassifierBase(labelNode);
        if (result == null) result = caseCompartments(labelNode);
        if (result == null) result = caseGroup(labelNode);
        if (result == null) result = caseMemberContainer(labelNode);
        if (result == null) result = caseLabelHolder(labelNode);
        if (result == null) result = caseElement(labelNode);
        if (result == null) result = caseModelElement(labelNode);
        if (result == null) result = caseEModelElement(labelNode);
        if (result == null) result = caseRenderable(labelNode);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 5:
      {
        // Property (case 8) tries caseLabeled right after caseProperty, so an override here also
        // applies to properties unless caseProperty returns first.
        Labeled labeled = (Labeled)theEObject;
        T result = caseLabeled(labeled);
        if (result == null) result = caseClassifierBase(labeled);
        if (result == null) result = caseCompartments(labeled);
        if (result == null) result = caseGroup(labeled);
        if (result == null) result = caseMemberContainer(labeled);
        if (result == null) result = caseLabelHolder(labeled);
        if (result == null) result = caseElement(labeled);
        if (result == null) result = caseModelElement(labeled);
        if (result == null) result = caseEModelElement(labeled);
        if (result == null) result = caseRenderable(labeled);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 6:
      {
        // On its own, Compartments goes straight to Element. The Group, MemberContainer and
        // LabelHolder steps that follow it in longer chains come from ClassifierBase, not from
        // Compartments.
        Compartments compartments = (Compartments)theEObject;
        T result = caseCompartments(compartments);
        if (result == null) result = caseElement(compartments);
        if (result == null) result = caseModelElement(compartments);
        if (result == null) result = caseEModelElement(compartments);
        if (result == null) result = caseRenderable(compartments);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 7:
      {
        // TextNode only adds its own case on top of the DiagramElement chain.
        TextNode textNode = (TextNode)theEObject;
        T result = caseTextNode(textNode);
        if (result == null) result = caseDiagramElement(textNode);
        if (result == null) result = caseElement(textNode);
        if (result == null) result = caseModelElement(textNode);
        if (result == null) result = caseEModelElement(textNode);
        if (result == null) result = caseRenderable(textNode);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 8:
      {
        // Property2 is handled by caseProperty. Eleven calls run before defaultCase: Property and
        // Labeled, then the ClassifierBase tail.
        Property2 property = (Property2)theEObject;
        T result = caseProperty(property);
        if (result == null) result = caseLabeled(property);
        if (result == null) result = caseClassifierBase(property);
        if (result == null) result = caseCompartments(property);
        if (result == null) result = caseGroup(property);
        if (result == null) result = caseMemberContainer(property);
        if (result == null) result = caseLabelHolder(property);
        if (result == null) result = caseElement(property);
        if (result == null) result = caseModelElement(property);
        if (result == null) result = caseEModelElement(property);
        if (result == null) result = caseRenderable(property);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 9:
      {
        // Divider descends from Box only, and the Box chain does not reach ClassifierBase, so
        // dividers never hit caseClassifierBase or caseGroup.
        Divider divider = (Divider)theEObject;
        T result = caseDivider(divider);
        if (result == null) result = caseBox(divider);
        if (result == null) result = caseElement(divider);
        if (result == null) result = caseModelElement(divider);
        if (result == null) result = caseEModelElement(divider);
        if (result == null) result = caseRenderable(divider);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 10:
      {
        // Nesting mixes two lines of ancestry. DiagramElement is tried before Box, and both come
        // before the ClassifierBase tail, so a caseDiagramElement override takes precedence over
        // caseBox for nestings.
        Nesting nesting = (Nesting)theEObject;
        T result = caseNesting(nesting);
        if (result == null) result = caseDiagramElement(nesting);
        if (result == null) result = caseBox(nesting);
        if (result == null) result = caseClassifierBase(nesting);
        if (result == null) result = caseCompartments(nesting);
        if (result == null) result = caseGroup(nesting);
        if (result == null) result = caseMemberContainer(nesting);
        if (result == null) result = caseLabelHolder(nesting);
        if (result == null) result = caseElement(nesting);
        if (result == null) result = caseModelElement(nesting);
        if (result == null) result = caseEModelElement(nesting);
        if (result == null) result = caseRenderable(nesting);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 11:
      {
        // NamedNamespace adds its own case in front of the Namespace chain of case 31. Association
        // (case 28) adds one more step in front of this one.
        NamedNamespace namedNamespace = (NamedNamespace)theEObject;
        T result = caseNamedNamespace(namedNamespace);
        if (result == null) result = caseNamespace(namedNamespace);
        if (result == null) result = caseClassifierBase(namedNamespace);
        if (result == null) result = caseContainer(namedNamespace);
        if (result == null) result = caseCompartments(namedNamespace);
        if (result == null) result = caseGroup(namedNamespace);
        if (result == null) result = caseMemberContainer(namedNamespace);
        if (result == null) result = caseLabelHolder(namedNamespace);
        if (result == null) result = caseElement(namedNamespace);
        if (result == null) result = caseModelElement(namedNamespace);
        if (result == null) result = caseEModelElement(namedNamespace);
        if (result == null) result = caseRenderable(namedNamespace);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 12:
      {
        // Connector tries Classifier before Attribute and Box. Link (case 32) and AssociationEnd
        // (case 27) keep this order, so for all three a caseClassifier override shadows
        // caseAttribute and caseBox.
        Connector connector = (Connector)theEObject;
        T result = caseConnector(connector);
        if (result == null) result = caseClassifier(connector);
        if (result == null) result = caseAttribute(connector);
        if (result == null) result = caseBox(connector);
        if (result == null) result = caseClassifierBase(connector);
        if (result == null) result = caseCompartments(connector);
        if (result == null) result = caseGroup(connector);
        if (result == null) result = caseMemberContainer(connector);
        if (result == null) result = caseLabelHolder(connector);
        if (result == null) result = caseElement(connector);
        if (result == null) result = caseModelElement(connector);
        if (result == null) result = caseEModelElement(connector);
        if (result == null) result = caseRenderable(connector);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 13:
      {
        Graph graph = (Graph)theEObject;
        T result = caseGraph(graph);
        if (result == null) result = caseCompartments(graph);
        if (result == null) result = caseElement(graph);
        if (result == null) result = caseModelElement(graph);
        if (result == null) result = caseEModelElement(graph);
        if (result == null) result = caseRenderable(graph);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 14:
      {
        // Box is a shared ancestor of Divider, Nesting, Connector, Link, AssociationEnd and
        // Classifier2, yet its own chain continues only to Element.
        Box box = (Box)theEObject;
        T result = caseBox(box);
        if (result == null) result = caseElement(box);
        if (result == null) result = caseModelElement(box);
        if (result == null) result = caseEModelElement(box);
        if (result == null) result = caseRenderable(box);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 15:
      {
        // Element2 is handled by caseElement. Every class here passes through it except the entry,
        // ModelElement, Renderable, Decoration and StyledElement.
        Element2 element2 = (Element2)theEObject;
        T result = caseElement(element2);
        if (result == null) result = caseModelElement(element2);
        if (result == null) result = caseEModelElement(element2);
        if (result == null) result = caseRenderable(element2);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 16:
      {
        // Container is reached from Diagram, NamedNamespace, Namespace2, Association and Message,
        // and in each of them it comes after their namespace or message case.
        Container container = (Container)theEObject;
        T result = caseContainer(container);
        if (result == null) result = caseElement(container);
        if (result == null) result = caseModelElement(container);
        if (result == null) result = caseEModelElement(container);
        if (result == null) result = caseRenderable(container);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 17:
      {
        // Message uses the Container chain and never reaches ClassifierBase.
        Message message = (Message)theEObject;
        T result = caseMessage(message);
        if (result == null) result = caseContainer(message);
        if (result == null) result = caseElement(message);
        if (result == null) result = caseModelElement(message);
        if (result == null) result = caseEModelElement(message);
        if (result == null) result = caseRenderable(message);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 18:
      {
        // On its own, Group goes straight to Element. Only classes below ClassifierBase try
        // caseGroup, as part of the longer tail.
        Group group = (Group)theEObject;
        T result = caseGroup(group);
        if (result == null) result = caseElement(group);
        if (result == null) result = caseModelElement(group);
        if (result == null) result = caseEModelElement(group);
        if (result == null) result = caseRenderable(group);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 19:
      {
        // GroupItem has only its own case in front of the nine-step ClassifierBase tail.
        GroupItem groupItem = (GroupItem)theEObject;
        T result = caseGroupItem(groupItem);
        if (result == null) result = caseClassifierBase(groupItem);
        if (result == null) result = caseCompartments(groupItem);
        if (result == null) result = caseGroup(groupItem);
        if (result == null) result = caseMemberContainer(groupItem);
        if (result == null) result = caseLabelHolder(groupItem);
        if (result == null) result = caseElement(groupItem);
        if (result == null) result = caseModelElement(groupItem);
        if (result == null) result = caseEModelElement(groupItem);
        if (result == null) result = caseRenderable(groupItem);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 20:
      {
        // ModelElement sits above Element2 in every chain. It is followed by the Ecore type
        // EModelElement and then by Renderable.
        ModelElement modelElement = (ModelElement)theEObject;
        T result = caseModelElement(modelElement);
        if (result == null) result = caseEModelElement(modelElement);
        if (result == null) result = caseRenderable(modelElement);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 21:
      {
        // On its own, Attribute2 goes straight to Element. Connector, Link and AssociationEnd
        // reach caseAttribute only after caseClassifier has returned null.
        Attribute2 attribute2 = (Attribute2)theEObject;
        T result = caseAttribute(attribute2);
        if (result == null) result = caseElement(attribute2);
        if (result == null) result = caseModelElement(attribute2);
        if (result == null) result = caseEModelElement(attribute2);
        if (result == null) result = caseRenderable(attribute2);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 22:
      {
        // AttributeLabel descends from DiagramElement, not from Attribute2, so caseAttribute is
        // never called for it.
        AttributeLabel attributeLabel = (AttributeLabel)theEObject;
        T result = caseAttributeLabel(attributeLabel);
        if (result == null) result = caseDiagramElement(attributeLabel);
        if (result == null) result = caseElement(attributeLabel);
        if (result == null) result = caseModelElement(attributeLabel);
        if (result == null) result = caseEModelElement(attributeLabel);
        if (result == null) result = caseRenderable(attributeLabel);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 23:
      {
        // Renderable is the last model case in every chain. An object of exactly this class tries
        // it and then defaultCase.
        Renderable renderable = (Renderable)theEObject;
        T result = caseRenderable(renderable);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 24:
      {
        // LayoutNode only adds its own case in front of the Bounds chain.
        LayoutNode layoutNode = (LayoutNode)theEObject;
        T result = caseLayoutNode(layoutNode);
        if (result == null) result = caseBounds(layoutNode);
        if (result == null) result = caseElement(layoutNode);
        if (result == null) result = caseModelElement(layoutNode);
        if (result == null) result = caseEModelElement(layoutNode);
        if (result == null) result = caseRenderable(layoutNode);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 25:
      {
        // Member reaches caseMemberContainer only inside the ClassifierBase tail, after
        // Compartments and Group.
        Member member = (Member)theEObject;
        T result = caseMember(member);
        if (result == null) result = caseClassifierBase(member);
        if (result == null) result = caseCompartments(member);
        if (result == null) result = caseGroup(member);
        if (result == null) result = caseMemberContainer(member);
        if (result == null) result = caseLabelHolder(member);
        if (result == null) result = caseElement(member);
        if (result == null) result = caseModelElement(member);
        if (result == null) result = caseEModelElement(member);
        if (result == null) result = caseRenderable(member);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 26:
      {
        // On its own, MemberContainer continues straight to Element.
        MemberContainer memberContainer = (MemberContainer)theEObject;
        T result = caseMemberContainer(memberContainer);
        if (result == null) result = caseElement(memberContainer);
        if (result == null) result = caseModelElement(memberContainer);
        if (result == null) result = caseEModelElement(memberContainer);
        if (result == null) result = caseRenderable(memberContainer);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 27:
      {
        // AssociationEnd follows the Connector order without the caseConnector step: Classifier,
        // Attribute and Box, then the ClassifierBase tail.
        AssociationEnd associationEnd = (AssociationEnd)theEObject;
        T result = caseAssociationEnd(associationEnd);
        if (result == null) result = caseClassifier(associationEnd);
        if (result == null) result = caseAttribute(associationEnd);
        if (result == null) result = caseBox(associationEnd);
        if (result == null) result = caseClassifierBase(associationEnd);
        if (result == null) result = caseCompartments(associationEnd);
        if (result == null) result = caseGroup(associationEnd);
        if (result == null) result = caseMemberContainer(associationEnd);
        if (result == null) result = caseLabelHolder(associationEnd);
        if (result == null) result = caseElement(associationEnd);
        if (result == null) result = caseModelElement(associationEnd);
        if (result == null) result = caseEModelElement(associationEnd);
        if (result == null) result = caseRenderable(associationEnd);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 28:
      {
        // Association has the deepest namespace chain, with thirteen calls before defaultCase:
        // Association, NamedNamespace and Namespace, then ClassifierBase, Container and the shared
        // tail.
        Association association = (Association)theEObject;
        T result = caseAssociation(association);
        if (result == null) result = caseNamedNamespace(association);
        if (result == null) result = caseNamespace(association);
        if (result == null) result = caseClassifierBase(association);
        if (result == null) result = caseContainer(association);
        if (result == null) result = caseCompartments(association);
        if (result == null) result = caseGroup(association);
        if (result == null) result = caseMemberContainer(association);
        if (result == null) result = caseLabelHolder(association);
        if (result == null) result = caseElement(association);
        if (result == null) result = caseModelElement(association);
        if (result == null) result = caseEModelElement(association);
        if (result == null) result = caseRenderable(association);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 29:
      {
        // Classifier2 is handled by caseClassifier. Box is tried before ClassifierBase, so a
        // caseBox override takes precedence for this class.
        Classifier2 classifier2 = (Classifier2)theEObject;
        T result = caseClassifier(classifier2);
        if (result == null) result = caseBox(classifier2);
        if (result == null) result = caseClassifierBase(classifier2);
        if (result == null) result = caseCompartments(classifier2);
        if (result == null) result = caseGroup(classifier2);
        if (result == null) result = caseMemberContainer(classifier2);
        if (result == null) result = caseLabelHolder(classifier2);
        if (result == null) result = caseElement(classifier2);
        if (result == null) result = caseModelElement(classifier2);
        if (result == null) result = caseEModelElement(classifier2);
        if (result == null) result = caseRenderable(classifier2);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 30:
      {
        // This is the tail shared by every class that reaches ClassifierBase: Compartments, Group,
        // MemberContainer and LabelHolder, then the Element chain. Counting ClassifierBase itself
        // it has nine steps before defaultCase.
        ClassifierBase classifierBase = (ClassifierBase)theEObject;
        T result = caseClassifierBase(classifierBase);
        if (result == null) result = caseCompartments(classifierBase);
        if (result == null) result = caseGroup(classifierBase);
        if (result == null) result = caseMemberContainer(classifierBase);
        if (result == null) result = caseLabelHolder(classifierBase);
        if (result == null) result = caseElement(classifierBase);
        if (result == null) result = caseModelElement(classifierBase);
        if (result == null) result = caseEModelElement(classifierBase);
        if (result == null) result = caseRenderable(classifierBase);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 31:
      {
        // Namespace2 is handled by caseNamespace. ClassifierBase is tried before Container, and
        // Container before Compartments, so the two lines of ancestry interleave instead of
        // running one after the other.
        Namespace2 namespace2 = (Namespace2)theEObject;
        T result = caseNamespace(namespace2);
        if (result == null) result = caseClassifierBase(namespace2);
        if (result == null) result = caseContainer(namespace2);
        if (result == null) result = caseCompartments(namespace2);
        if (result == null) result = caseGroup(namespace2);
        if (result == null) result = caseMemberContainer(namespace2);
        if (result == null) result = caseLabelHolder(namespace2);
        if (result == null) result = caseElement(namespace2);
        if (result == null) result = caseModelElement(namespace2);
        if (result == null) result = caseEModelElement(namespace2);
        if (result == null) result = caseRenderable(namespace2);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 32:
      {
        // Link has the longest chain: fourteen case methods, from caseLink through caseRenderable,
        // are tried before defaultCase.
        Link link = (Link)theEObject;
        T result = caseLink(link);
        if (result == null) result = caseConnector(link);
        if (result == null) result = caseClassifier(link);
        if (result == null) result = caseAttribute(link);
        if (result == null) result = caseBox(link);
        if (result == null) result = caseClassifierBase(link);
        if (result == null) result = caseCompartments(link);
        if (result == null) result = caseGroup(link);
        if (result == null) result = caseMemberContainer(link);
        if (result == null) result = caseLabelHolder(link);
        if (result == null) result = caseElement(link);
        if (result == null) result = caseModelElement(link);
        if (result == null) result = caseEModelElement(link);
        if (result == null) result = caseRenderable(link);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 33:
      {
        // On its own, LabelHolder continues straight to Element.
        LabelHolder labelHolder = (LabelHolder)theEObject;
        T result = caseLabelHolder(labelHolder);
        if (result == null) result = caseElement(labelHolder);
        if (result == null) result = caseModelElement(labelHolder);
        if (result == null) result = caseEModelElement(labelHolder);
        if (result == null) result = caseRenderable(labelHolder);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 34:
      {
        // LabelledElement and Labeled are separate classes with separate cases, so an override of
        // caseLabeled has no effect here.
        LabelledElement labelledElement = (LabelledElement)theEObject;
        T result = caseLabelledElement(labelledElement);
        if (result == null) result = caseClassifierBase(labelledElement);
        if (result == null) result = caseCompartments(labelledElement);
        if (result == null) result = caseGroup(labelledElement);
        if (result == null) result = caseMemberContainer(labelledElement);
        if (result == null) result = caseLabelHolder(labelledElement);
        if (result == null) result = caseElement(labelledElement);
        if (result == null) result = caseModelElement(labelledElement);
        if (result == null) result = caseEModelElement(labelledElement);
        if (result == null) result = caseRenderable(labelledElement);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 35:
      {
        // Decoration lies outside the Element hierarchy and goes through StyledElement straight to
        // Renderable. Decorations are also the value type of the map entries in case 0.
        Decoration decoration = (Decoration)theEObject;
        T result = caseDecoration(decoration);
        if (result == null) result = caseStyledElement(decoration);
        if (result == null) result = caseRenderable(decoration);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      case 36:
      {
        // StyledElement reaches only Renderable, so styled objects never hit caseElement or
        // caseEModelElement.
        StyledElement styledElement = (StyledElement)theEObject;
        T result = caseStyledElement(styledElement);
        if (result == null) result = caseRenderable(styledElement);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      // An ID with no case above goes straight to defaultCase without trying any model case.
      default: return defaultCase(theEObject);
    }
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Entry</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Entry</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseEntry(Map.Entry<String, Decoration> object)
  {
    // The entry has no other model cases, so a non-null result here is the only way to handle it
    // before defaultCase.
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Nesting</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Nesting</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseNesting(Nesting object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Named Namespace</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Named Namespace</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseNamedNamespace(NamedNamespace object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Connector</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Connector</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseConnector(Connector object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Graph</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Graph</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseGraph(Graph object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Box</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Box</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseBox(Box object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseElement(Element2 object)
  {
    // Receives Element2 objects. An override here catches most classes whose more specific cases
    // returned null.
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Container</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Container</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseContainer(Container object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Message</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Message</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseMessage(Message object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Group</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Group</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseGroup(Group object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Group Item</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Group Item</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseGroupItem(GroupItem object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Model Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Model Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseModelElement(ModelElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Attribute</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Attribute</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseAttribute(Attribute2 object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Attribute Label</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Attribute Label</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseAttributeLabel(AttributeLabel object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Renderable</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Renderable</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseRenderable(Renderable object)
  {
    // Every case except the entry ends with this call once all more specific cases have returned
    // null.
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Layout Node</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Layout Node</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLayoutNode(LayoutNode object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Member</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Member</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseMember(Member object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Member Container</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Member Container</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseMemberContainer(MemberContainer object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Association End</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Association End</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseAssociationEnd(AssociationEnd object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Association</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Association</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseAssociation(Association object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Classifier</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Classifier</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseClassifier(Classifier2 object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Classifier Base</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Classifier Base</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseClassifierBase(ClassifierBase object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Namespace</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Namespace</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseNamespace(Namespace2 object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Link</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Link</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLink(Link object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Label Holder</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Label Holder</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLabelHolder(LabelHolder object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Labelled Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Labelled Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLabelledElement(LabelledElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Decoration</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Decoration</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseDecoration(Decoration object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Styled Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Styled Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseStyledElement(StyledElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Bounds</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Bounds</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseBounds(Bounds object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Diagram</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Diagram</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseDiagram(Diagram object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Diagram Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Diagram Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseDiagramElement(DiagramElement object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Label Node</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Label Node</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLabelNode(LabelNode object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Labeled</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Labeled</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseLabeled(Labeled object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Compartments</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Compartments</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseCompartments(Compartments object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Text Node</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Text Node</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseTextNode(TextNode object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Property</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Property</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseProperty(Property2 object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>Divider</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>Divider</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseDivider(Divider object)
  {
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>EModel Element</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>EModel Element</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject) doSwitch(EObject)
   */
  public T caseEModelElement(EModelElement object)
  {
    // Every model object except entries, Renderable, Decoration and StyledElement reaches this
    // call. An override here therefore acts as a catch-all just above Renderable.
    return null;
  }

  /**
   * Returns the result of interpreting the object as an instance of '<em>EObject</em>'.
   * <!-- begin-user-doc -->
   * This implementation returns null;
   * returning a non-null result will terminate the switch, but this is the last case anyway.
   * <!-- end-user-doc -->
   * @param object the target of the switch.
   * @return the result of interpreting the object as an instance of '<em>EObject</em>'.
   * @see #doSwitch(org.eclipse.emf.ecore.EObject)
   */
  public T defaultCase(EObject object)
  {
    // Reached in three ways: when every case of a chain returns null, when the ID has no case, or
    // when a class from another package has no supertypes. Its result is returned unchanged, so
    // null here makes doSwitch return null.
    return null;
  }

} //DiagramsSwitch
