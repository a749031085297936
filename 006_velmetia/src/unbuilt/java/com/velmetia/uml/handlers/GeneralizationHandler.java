/*
 * Turns affected builders into generalizations of a classifier, and keeps a class's
 * generalizations in line with an evaluated value. The handler for Generalization is looked up
 * once in the constructor. The builder-based apply gives each builder that classifier as source
 * and container and switches it to that handler. The value-based apply either consumes the value,
 * reduces the class's generalizations, or clears them.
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
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.RelationMapper;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.NullState;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;

public class GeneralizationHandler extends AbstractUmlOperation implements ActionHandler, StereotypeMarker {

    /**
     * Resolved once at construction and given to every builder that becomes a generalization.
     */
    private final ClassHandler generalizationHandler;

    /**
     * A failed lookup throws at construction, so an instance never exists without the handler.
     */
    public GeneralizationHandler() {
        FeatureAccessModule fam = getFeatureAccessModule();
        try {
            generalizationHandler = fam.getClassHandler(Generalization.class.getName());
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
        // The first argument's literal is the key of the general classifier in the node's values.
        Expressible expressible = (Expressible) arguments.get(0);
        Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());

        // When no Classifier is found, the builders are left untouched.
        if (element instanceof Classifier) {
            Classifier general = (Classifier) element;

            // Every affected builder gets the same classifier as both source and "eContainer",
            // wrapped in its own ObjectValue, and is switched to the generalization handler.
            for (ParameterizedBuilder builder : affectedBuilders) {
                ObjectValue generalRef = new ObjectValue(general);
                builder.putParameter(RelationMapper.SOURCE_KEY, generalRef);
                builder.putParameter("eContainer", generalRef);
                builder.setHandler(generalizationHandler);
            }

            // Returns null whether or not builders were changed.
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
        // An assignment state is consumed with no change to the model.
        if (argumentValue instanceof AssignmentState) {
            return Collections.emptySet();
        }
        if (argumentValue instanceof ObjectValue) {
            Expressible expressible = (Expressible) arguments.get(0);
            Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());
            Object value = ((ObjectValue) argumentValue).getValue();

            // The stored element must be a UML Class and the value a Generalization, or the call
            // falls through to null.
            if (element instanceof org.eclipse.uml2.uml.Class && value instanceof Generalization) {
                org.eclipse.uml2.uml.Class classn = (org.eclipse.uml2.uml.Class) element;
                Generalization generalization = (Generalization) value;
                // Keeps only the given generalization. If the class does not already hold it, its
                // list ends up empty.
                classn.getGeneralizations().retainAll(Collections.singleton(generalization));
                return Collections.emptySet();
            }
        } else if (argumentValue instanceof NullState) {
            // A NullState that is not null is consumed without change.
            if (!((NullState) argumentValue).isNull())
                return Collections.emptySet();
            Expressible expressible = (Expressible) arguments.get(0);
            Object element = infoNode.getValues().get(expressible.getStringLiteral().getLiteral());
            // A null value clears every generalization of the class.
            if (element instanceof org.eclipse.uml2.uml.Class) {
                ((org.eclipse.uml2.uml.Class) element).getGeneralizations().clear();
                return Collections.emptySet();
            } else if (element != null && !(element instanceof ParameterizedBuilder)) {
                return Collections.emptySet();
            }
        }
        return null;
    }

}
