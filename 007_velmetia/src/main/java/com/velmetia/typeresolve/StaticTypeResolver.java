package com.velmetia.typeresolve;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.expand.TemplateNodeBuilder.CopyableIntegerNode;
import com.velmetia.ast.Method;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.ecore.EcoreClassHandler;
import com.velmetia.obf.evaluator.EvaluationException;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.obf.evaluator.FeatureEvaluator;
import com.velmetia.obf.jw.OperationMethodHandler;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xtend.expression.Variable;

/**
 * Resolver that looks at Xpand global variables first. For static Xtend features, it resolves the
 * target to a type instead of a value.
 */
public class StaticTypeResolver
        extends FeatureEvaluator {
    private final XpandExecutionContextImpl context;

    public StaticTypeResolver(
            EvaluatorRegistry resolverContext) {
        super(resolverContext);
        // The execution context (the engine's globals) is created once, here. A context the engine
        // creates later is not picked up by this resolver.
        this.context = OawPlugin.getInstance().getCore().createExecutionContext("", null, ErrorReporter.create());
    }

    @Override
    public Object evaluate(
            com.velmetia.ast.Variable node,
            InfoNode environment)
            throws EvaluationException {
        // It is possible that the toplevel variable is a codegen-variable, so resolve it first so we can ask for any feature
        if (node.getReceiver() == null) {
            // Only nodes without a target are checked against globals. A registered global wins
            // over normal resolution, and its value is returned even if that value is null.
            Variable variable = context.getGlobalVariables().get(node.getName());

            if (variable != null) {
                return variable.getValue();
            }
        }
        return super.evaluate(node,
                environment);
    }

    @Override
    protected Object[] evaluateArguments(
            com.velmetia.ast.Variable arguments,
            InfoNode environment)
            throws EvaluationException {
        // Index nodes are skipped, so the array can be shorter than the argument list.
        List list = new ArrayList();
        ListIterator iter = ((Method) arguments).parameterIterator();

        while (iter.hasNext()) {
            Expressible op = (Expressible) iter.next();

            if (op instanceof CopyableIntegerNode) {
                continue; // index nodes are not evaluated as arguments
            }
            Object o = evaluator.evaluate(op,
                    environment);
            list.add(o);
        }
        return list.toArray();
    }

    @Override
    protected Object resolveStaticTarget(
            Expressible target,
            FeatureHandler featureHandler) {
        // If we have a static feature, we must return the type, not the value!
        if ((featureHandler instanceof OperationMethodHandler)) {
            OperationMethodHandler featHandler = (OperationMethodHandler) featureHandler;

            if (featHandler.isStatic()) {
                ClassHandler targetHandler = ((com.velmetia.ast.Variable) target).getKind().getClassHandler();

                // Only Ecore targets are turned into a type. Every other target falls through to
                // the default resolution.
                if (targetHandler instanceof EcoreClassHandler) {
                    // Build the qualified name of the metaclass and look up its type
                    EClassifier staticEClass = ((EcoreClassHandler) targetHandler).getEClass();
                    String qName = staticEClass.getName();
                    // This loop prepends each enclosing package name, walking upwards. For
                    // example, class Foo in package b inside package a gives "a::b::Foo". A null
                    // package name appears as "null".
                    for (EPackage p = staticEClass.getEPackage(); p != null; p = p.getESuperPackage()) {
                        qName = new StringBuilder(String.valueOf(p.getName())).append("::").append(qName).toString();
                    }
                    return TypeSystemPlugin.getInstance().getTypeSystem().getTypeForName(qName);
                }
            }
        }
        return super.resolveStaticTarget(target,
                featureHandler);
    }
}
