/*
 * Makes a classifier the container of every builder affected by the current operation, and leaves
 * them unchanged when the target is anything else. The return value is null in both cases.
 */
package com.velmetia.uml.handlers;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.operations.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.values.Value;

import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;

public class ClassifierContainerLinker extends NoOpHandler implements ActionHandler {

    @Override
    public Set<OperationResult> apply(Object target, List<Node> arguments, Value argumentValue, Set<ParameterizedBuilder> affectedBuilders, Variable variable, InfoNode infoNode, EvaluationOptions options, Diagnostics diagnostics) {

        // Only a Classifier target is used as container. For other targets the builders are left
        // as they are.
        if (target instanceof Classifier) {
            Classifier container = (Classifier) target;

            for (ParameterizedBuilder builder : affectedBuilders) {
                // Each builder gets its own ObjectValue to the same classifier.
                builder.putParameter("eContainer", new ObjectValue(container));
            }

            // Nothing is reported back after linking, so the result matches the non-classifier
            // case.
            return null;
        }

        return null;
    }

}
