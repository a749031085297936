/*
 * Moves listed members into a classifier during evaluation, and destroys model elements that are
 * no longer needed. apply resolves each listed value through the registry's identity resolver and
 * moves resolved elements into a non-derived containment of the classifier. Values that do not
 * resolve have their child node's builder pointed at the classifier instead. removeGeneralizations
 * resolves the obsolete objects the same way and destroys them, along with the operations'
 * behaviors, the properties' associations and multi-declaration siblings.
 */
package com.velmetia.uml.handlers;

import com.velmetia.codegen.util.ElementIdentity;
import com.velmetia.codegen.util.ElementIdentityResolver;
import com.velmetia.codegen.util.ModelMembers;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.values.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class ElementDeleter extends AbstractUmlOperation implements GeneralizationOperation {

    @Override
    public Set<OperationResult> apply(    Object object,
                                          List<Node> arguments,
                                          Value argumentValue,
                                          Variable variable,
                                          InfoNode infoNode,
                                          EvaluationOptions options,
                                          Diagnostics diagnostics) {
        // The first argument's literal names the classifier in the node's values.
        Expressible expressible = (Expressible) arguments.get(0);
        Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());

        // Every combination other than a Classifier with an ObjectValue value is consumed by
        // returning an empty set.
        if (element instanceof Classifier && argumentValue instanceof ObjectValue) {
            Object value = ((ObjectValue) argumentValue).getValue();

            // Only a collection value is processed. A single object leaves the model unchanged but
            // still returns an empty set.
            if (value instanceof Collection) {
                Collection members = (Collection) value;
                // Stays true while every member resolves, and a single unresolved member makes the
                // method return null.
                Boolean analyzed = true;
                Set<Element> toKeep = new LinkedHashSet<Element>();

                for (Object p : members) {
                    // Each member is mapped through the registry's identity resolver to the model
                    // element behind it.
                    ElementIdentity identity = ModelRegistry.getInstance().getIdentityResolver().getIdentity(p);
                    EObject umlElement = identity.getElement();

                    if (umlElement instanceof Element) {
                        Element member = (Element) umlElement;

                        toKeep.add(member);

                        // A member is moved only when it is not the classifier itself, not
                        // directly contained by it, and not among its model members.
                        if (member != element && member.eContainer() != element &&
                                !ModelMembers.getMembers((Classifier) element).contains(member)) { // moving around
                            // Adds the member to the first non-derived containment reference whose
                            // type accepts it, then stops looking.
                            for (EReference reference : ((Classifier) element).eClass().getEAllContainments()) {
                                if (!reference.isDerived()) {
                                    if (reference.getEReferenceType().isInstance(member)) {
                                        ((Collection) ((Classifier) element).eGet(reference)).add(member);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (umlElement == null) {
                        // An unresolved member whose status is anything other than -42 marks the
                        // run as not analyzed and is searched for among the child nodes.
                        if (identity.getStatus() != (-42)) {
                            analyzed = false;
                            // Finds the child node for this value and gives the builder it stores
                            // under "${name.element}" the classifier as container. For a child
                            // named foo the key is "${foo.element}".
                            for (Iterator i = infoNode.childIterator(); i.hasNext(); ) {
                                InfoNode child = (InfoNode) i.next();
                                if (p.equals(child.getElement())) {
                                    Object value1 = child.getValues()
                                                         .get("${" + child.getElementName() + ".element}");
                                    if (value1 instanceof ParameterizedBuilder) {
                                        ((ParameterizedBuilder) value1).putParameter("eContainer", new
                                            ObjectValue(element));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Returns null once any member failed to resolve, even though the resolved members
                // were already moved.
                if (!analyzed)
                    return null;
            }
        }

        return Collections.emptySet();
    }

    /**
     * Resolves every obsolete object to its element first. The LinkedHashSet drops duplicates, so
     * an element reached twice is destroyed once.
     */
    @Override
    public void removeGeneralizations(EObject element, Set<Object> obsolete) {
        ElementIdentityResolver resolver = ModelRegistry.getInstance().getIdentityResolver();
        Set<EObject> obsoleteElements = new LinkedHashSet<EObject>();
        for (Object o : obsolete) {
            obsoleteElements.add(resolver.getIdentity(o).getElement());
        }

        for (EObject obsoleteElement : obsoleteElements) {
            if (obsoleteElement instanceof Operation) {
                Operation operation = (Operation) obsoleteElement;
                // The methods list is copied before the loop because destroying a behavior changes
                // the operation's list.
                for (Behavior behavior : new ArrayList<Behavior>(operation.getMethods())) {
                    behavior.destroy();
                }
                operation.destroy();
            } else if (obsoleteElement instanceof Property) {
                Property property = (Property) obsoleteElement;
                Association association = property.getAssociation();
                // The property's association is destroyed before the property itself.
                if (association != null) {
                    association.destroy();
                }
                // properties declared together with this one are removed as well
                Stereotype appliedStereotype = property.getAppliedStereotype("UMLLabProfile::MultiDeclaration");
                if (appliedStereotype != null) {
                    EObject stereotypeApplication = property.getStereotypeApplication(appliedStereotype);
                    Object siblings = stereotypeApplication.eGet(stereotypeApplication.eClass()
                                                                                      .getEStructuralFeature("siblings"));
                    if (siblings instanceof Collection) {
                        // The siblings are copied before destroying them, since each destroy can
                        // change the live collection.
                        for (Object sibling : new ArrayList<Object>((Collection) siblings)) {
                            ((Property) sibling).destroy();
                        }
                    }
                }
                property.destroy();
            } else if (obsoleteElement instanceof Element && obsoleteElement != element) {
                ((Element) obsoleteElement).destroy();
            }
        }
    }

}
