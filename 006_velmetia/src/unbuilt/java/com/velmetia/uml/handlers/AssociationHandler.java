/*
 * Wires UML associations between properties while model values are evaluated, either by collecting
 * member ends on a pending association builder or by adding them to an existing Association. The
 * first apply finds the association stored under a key derived from the variable's literal and,
 * depending on the evaluation options, creates a builder, extends one, or updates a real
 * Association. That key is shared state in the InfoNode: the first call for a variable can
 * register a builder, and later calls for the same variable find it and append ends. The second
 * apply fills in namespace, container, name and type on the first affected builder.
 */
package com.velmetia.uml.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.modelmapping.ObjectList;
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.umlelements.AssociationBuilder;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.PropertyFeature;
import com.velmetia.obf.umlelements.ValueMapping;
import com.velmetia.values.NullState;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class AssociationHandler extends AbstractUmlOperation implements ActionHandler, StereotypeMarker {

    @Override
    public Set<OperationResult> apply(    Object object,
                                          List<Node> arguments,
                                          Value argumentValue,
                                          Variable variable,
                                          InfoNode infoNode,
                                          EvaluationOptions options,
                                          Diagnostics diagnostics) {

        // The variable's parent literal is the placeholder text, such as "${a}", from which the
        // association key is derived.
        String name = variable.getParentNode().getStringLiteral().getLiteral();
        // Replaces the closing brace with a suffix: "${a}" loses its last character to give "${a",
        // then becomes "${a.association}".
        String variableName = name.substring(0, name.length() - 1) + ".association}";
        // The stored value may be a ParameterizedBuilder, an Association or null, and that type
        // chooses the branch further down.
        Object associate = infoNode.getValues().get(variableName);

        Object associationEnd = null;

        if (argumentValue instanceof NullState) {
            // A state that is null, or an association already known for this variable, is consumed
            // with an empty set and nothing changes.
            if (((NullState) argumentValue).isNull() || associate != null) {
                return Collections.emptySet();
            } else if (options.isActive(EvaluationOptions.CREATE_UNI_ASSOCS)) {
                if (object instanceof Property) {
                    Property otherEnd = ((Property) object).getOtherEnd();
                    if (otherEnd == null) {
                        otherEnd = UMLFactory.eINSTANCE.createProperty();
                    }
                    otherEnd.setName("");
                    // The opposite end is typed by the element that owns this property, so it
                    // points back at the owning classifier.
                    otherEnd.setType((Type) ((Element) object).eContainer());
                    associationEnd = otherEnd;
                } else {
                    // Anything other than a Property cannot get a made-up opposite end, so null is
                    // returned instead of an empty set.
                    return null;
                }
            } else {
                return null;
            }
        } else {
            // Any non-null value must be an ObjectValue.
            associationEnd = ((ObjectValue) argumentValue).getValue();
        }

        // A pending builder collects member ends in its MEMBER_END_NAME parameter, and the
        // contains check keeps the same end from being added twice.
        if (associate instanceof ParameterizedBuilder) {
            Object memberEndsValue = ((ParameterizedBuilder) associate).getParameters()
                                                                       .get(AssociationBuilder.MEMBER_END_NAME);

            // Without an ObjectValue under MEMBER_END_NAME there is no collection to extend, so
            // the call returns null.
            if (!(memberEndsValue instanceof ObjectValue)) {
                return null;
            }

            Collection memberEnds = (Collection) ((ObjectValue) memberEndsValue).getValue();
            if (!memberEnds.contains(associationEnd)) {
                memberEnds.add(associationEnd);
            }

            return Collections.emptySet();
        } else if (options.isEnabled(EvaluationOptions.CREATE_ASSOCS) && associate == null) {
            try {
                FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
                ClassHandler handler = fam.getClassHandlerForType(UMLPackage.Literals.ASSOCIATION);
                ParameterizedBuilder associationBuilder = (ParameterizedBuilder) getFactory().createBuilder(handler, null, infoNode);
                // Storing the builder under variableName sends later calls for the same variable
                // into the ParameterizedBuilder branch, so they add to its ends and do not build a
                // second association.
                infoNode.getValues().put(variableName, associationBuilder);
                ObjectList memberEnds = new ObjectList();
                memberEnds.add(object);
                // The member ends start as this object followed by the resolved association end.
                memberEnds.add(associationEnd);
                associationBuilder.putParameter(AssociationBuilder.MEMBER_END_NAME, new ObjectValue(memberEnds));
                return Collections.emptySet();
            } catch (ClassNotFoundException e) {
                // ClassNotFoundException from the handler lookup is wrapped in an unchecked
                // exception, so callers of apply need not handle it.
                throw new RuntimeException("Classloader problems.", e);
            }
        } else if (associate instanceof Association && object instanceof Property && associationEnd instanceof Property) {
            EList<Property> memberEnds = ((Association) associate).getMemberEnds();

            if (!memberEnds.contains(object)) {
                memberEnds.add((Property) object);
            }
            if (!memberEnds.contains(associationEnd)) {
                memberEnds.add((Property) associationEnd);
            }

            // Built from the same literal: "${a}" becomes "${a.association.memberEnd}".
            String memberEndVariableReference = name.substring(0, name.length() - 1) + ".association.memberEnd}";
            Object memberEndsBuilder = infoNode.getValues().get(memberEndVariableReference);
            if (memberEndsBuilder instanceof ParameterizedBuilder) {
                ObjectValue ref = ((ParameterizedBuilder) memberEndsBuilder).getHolder();
                // Only a holder that still points at the builder itself is replaced, by a copy of
                // the Association's current member ends.
                if (ref.getValue() == memberEndsBuilder) {
                    ObjectList list = new ObjectList();
                    list.addAll(memberEnds);
                    ref.setObject(list);
                }
            }

            return Collections.emptySet();
        }
        return null;
    }


    @Override
    public Set<OperationResult> apply(    Object object,
                                          List<Node> arguments,
                                          Value argumentValue,
                                          Set<ParameterizedBuilder> affectedBuilders,
                                          Variable variable,
                                          InfoNode infoNode,
                                          EvaluationOptions options,
                                          Diagnostics diagnostics) {
        {
            if (object instanceof Property) {
                Property believer = (Property) object;

                // Only the first builder of affectedBuilders is used, so the set must hold at
                // least one.
                ParameterizedBuilder association = affectedBuilders.iterator().next();
                association.putParameter("@namespace", new ObjectValue(believer.eContainer()));
                Map parameters = association.getParameters();
                // The builder counts as a bidirectional association when it carries more than one
                // parameter and CREATE_ASSOCS is enabled.
                boolean isAssociation = parameters.size() > 1 && options.isEnabled(EvaluationOptions.CREATE_ASSOCS);

                if (isAssociation || options.isEnabled(EvaluationOptions.CREATE_UNI_ASSOCS)) {

                    Property afterThought = believer.getOtherEnd();

                    // The container is the opposite end's owner when that end exists and the
                    // association is not bidirectional, and otherwise the type of believer.
                    Object believed = afterThought != null && !isAssociation ? afterThought.eContainer() : believer.getType();
                    // A primitive type cannot own the end, so the property's association is used
                    // instead, and one is created in the nearest package when there is none.
                    if (believed instanceof PrimitiveType) {
                        believed = believer.getAssociation();
                        if (believed == null) {
                            Association associationElement = UMLFactory.eINSTANCE.createAssociation();
                            associationElement.getMemberEnds().add(believer);
                            associationElement.setPackage(believer.getNearestPackage());
                            believed = associationElement;
                        }
                    }
                    association.putParameter("eContainer", new ObjectValue(believed));
                    // Name and type are only defaults: values already in the builder are kept.
                    // Name comes from the opposite end or is empty, and type comes from the
                    // opposite end or is believer's owner.
                    if (!parameters.containsKey(ValueMapping.NAME_KEY)) {
                        association.putParameter(ValueMapping.NAME_KEY, new StringValue(afterThought == null ? "" : afterThought.getName()));
                    }
                    if (!parameters.containsKey(PropertyFeature.TYPE_KEY)) {
                        association.putParameter(PropertyFeature.TYPE_KEY, new ObjectValue(afterThought == null ? believer.eContainer() : afterThought.getType()));
                    }
                }
            }
            // Returns null whether or not the builder was changed.
            return null;
        }
    }

}
