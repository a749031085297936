/*
 * Maps implemented interfaces onto either interface realizations or generalizations, depending on
 * whether the owner is a class. The constructor resolves four class handlers that the
 * builder-based apply assigns. Builders get the owner as source and container and become
 * realizations for classes or generalizations otherwise, and their target builders become
 * interfaces. The value-based apply prunes and reorders a class's realizations or an interface's
 * or enumeration's generalizations to follow the given list, and removeGeneralizations destroys
 * obsolete directed relationships.
 */
package com.velmetia.uml.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.modelmapping.ObjectList;
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.umlelements.ElementWrapper;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.RelationMapper;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

public class InterfaceRealizationHandler extends AbstractUmlOperation implements GeneralizationOperation,
    ActionHandler {

    /**
     * All four handlers are resolved in the constructor and reused for every call.
     */
    private final ClassHandler interfaceRealizationHandler;
    private final ClassHandler generalizationHandler;
    private final ClassHandler classHandler;
    private final ClassHandler interfaceHandler;

    /**
     * A ClassNotFoundException from any lookup fails construction with an unchecked exception.
     */
    public InterfaceRealizationHandler() {
        FeatureAccessModule fam = getFeatureAccessModule();
        try {
            interfaceRealizationHandler = fam.getClassHandler(InterfaceRealization.class.getName());
            generalizationHandler = fam.getClassHandler(Generalization.class.getName());
            classHandler = fam.getClassHandler(org.eclipse.uml2.uml.Class.class.getName());
            interfaceHandler = fam.getClassHandler(Interface.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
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
        Expressible expressible = (Expressible) arguments.get(0);
        Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());

        // A missing element leaves every builder untouched.
        if (element != null) {
            boolean allowSetContainer = true;
            boolean isClass = (element instanceof org.eclipse.uml2.uml.Class);

            // When the owner is still a builder, an abstract handler prevents setting the
            // container, and "is a class" means its handler equals the Class handler.
            if (element instanceof ParameterizedBuilder) {
                ClassHandler handler = ((ParameterizedBuilder) element).getHandler();
                allowSetContainer = !(handler.isAbstract());
                if (allowSetContainer)
                    isClass = classHandler.equals(handler);
            }

            for (ParameterizedBuilder builder : affectedBuilders) {
                // ElementWrapper builders are skipped completely, including the target handling
                // below.
                if (builder instanceof ElementWrapper) {
                    continue;
                }

                if (allowSetContainer) {
                    ObjectValue generalRef = new ObjectValue(element);
                    builder.putParameter(RelationMapper.SOURCE_KEY, generalRef);
                    builder.putParameter("eContainer", generalRef);

                    // Classes realize interfaces, and any other owner generalizes them.
                    if (isClass)
                        builder.setHandler(interfaceRealizationHandler);
                    else
                        builder.setHandler(generalizationHandler);
                }

                // Target builders are switched to the Interface handler even when the container
                // could not be set.
                Object target = builder.getParameters().get(RelationMapper.TARGET_KEY);

                if (target instanceof ObjectValue) {

                    Object targetObj = ((ObjectValue) target).getValue();

                    if (targetObj instanceof List) {
                        for (Object t : (List) targetObj) {
                            if (t instanceof ParameterizedBuilder) {
                                ((ParameterizedBuilder) t).setHandler(interfaceHandler);
                            }
                        }
                    }
                }

            }

            return null;
        }
        return null;
    }

    @Override
    public Set<OperationResult> apply(    Object object,
                                          List<Node> arguments,
                                          Value argumentValue,
                                          Variable variable,
                                          InfoNode infoNode,
                                          EvaluationOptions options,
                                          Diagnostics diagnostics) {
        if (argumentValue instanceof ObjectValue) {
            Object value = ((ObjectValue) argumentValue).getValue();

            // Only a list value is handled. Any other value returns null.
            if (value instanceof List) {

                List interfaces = (List) value;
                Expressible expressible = (Expressible) arguments.get(0);
                Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());

                EList list;

                // A Class uses its interface realizations, an Interface or Enumeration uses its
                // generalizations, and other elements return null.
                if (element instanceof org.eclipse.uml2.uml.Class) {
                    list = ((org.eclipse.uml2.uml.Class) element).getInterfaceRealizations();
                } else if (element instanceof Interface || element instanceof Enumeration) {
                    list = ((Classifier) element).getGeneralizations();
                } else {
                    return null;
                }

                // Only a complete ObjectList removes the relationships that are not in it. A
                // partial list only reorders.
                if (interfaces instanceof ObjectList && ((ObjectList) interfaces).isComplete()) {
                    list.retainAll(interfaces);
                }

                // reorder the existing relationships to follow the order of the given list
                if (interfaces.size() > 1) {
                    // position is the highest index seen so far. An item found before it is moved
                    // there. For example, list [A,B,C] with interfaces [C,A]: C is at 2, so
                    // position becomes 2, then A at 0 is moved to 2, giving [B,C,A].
                    int position = 0;
                    for (Object i : interfaces) {
                        int current = list.indexOf(i);
                        if (current >= position) {
                            position = current;
                        } else if (current >= 0) {
                            list.move(position, current);
                        }
                    }
                    // Both the reordering path and the short-list path return an empty set.
                    return Collections.emptySet();
                }
                return Collections.emptySet();
            }
        }

        return null;
    }

    /**
     * The element is not used. Every obsolete DirectedRelationship is destroyed, and other objects
     * are ignored.
     */
    @Override
    public void removeGeneralizations(EObject element, Set<Object> obsolete) {
        for (Object o : obsolete) {
            if (o instanceof DirectedRelationship)
                ((DirectedRelationship) o).destroy();
        }
    }

}
