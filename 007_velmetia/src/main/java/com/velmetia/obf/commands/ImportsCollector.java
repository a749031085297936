package com.velmetia.obf.commands;

import com.velmetia.codegen.util.Utility;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.IntLiteralNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Resolver;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.ConstantValue;
import com.velmetia.obf.results.Result;
import com.velmetia.collections.HandlerBase;
import com.velmetia.collections.FeatureValidator;
import com.velmetia.obf.registry.HandlerRegistry;
import com.velmetia.obf.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Turns the imports value into qualified import strings, caches them as global "imports" and
 * records the raw list as a modification.
 */
public class ImportsCollector extends BaseFunction implements RangeCapable, ContainmentCapable {

    @Override
    @SuppressWarnings({"unchecked"})
    public Set<Result> resolveValue(Object collection, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {

        Resource resource = env.getResource();
        // Nothing is done without a resource.
        if (resource == null) {
            return null;
        }

        if (value instanceof Resolver) {
            Object imports = ((Resolver) value).getValue();
            // The value must resolve to a List.
            if (!(imports instanceof List)) {
                return null;
            }

            Operand param0 = (Operand) params.get(0);

            Object object = env.getVariables().get(param0.getSymbol().getLiteral());
            if (object instanceof EObject) {

                List<String> importStatements = collectImports((List<Object>) imports, scope, object);
                // A null list is not cached, so resolveValueWithSet will try again.
                if (importStatements != null) {
                    env.getGlobals().put("imports", importStatements);
                }

                EObject modelElement = (EObject) object;

                // params[4] must be an IntLiteralNode. The raw imports list is recorded, not the
                // strings.
                IntLiteralNode nth = (IntLiteralNode) params.get(4);

                env.getModifications().record(resource, modelElement, nth.getValue().intValue(),
                        imports, context.getProblems());

                return Collections.emptySet();
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Set<Result> resolveValueWithSet(Object collection, List<Argument> params, EvalResult value, Set<HandlerBase> rset, ExpressionNode call,
                                           Environment env, Scope scope, Context context) {

        // if required imports are not collected yet, do it
        Object imports = env.getGlobals().get("imports");
        // Collects only while "imports" is not yet cached. It always returns null, even after
        // collecting.
        if (imports == null) {
            resolveValue(collection, params, value, call, env, scope, context);
        }

        // don't change the values here, it is done through resolveValue only
        return null;
    }

    /**
     * HandlerBase entries use importedElement, EObjects use their handler's element, and Strings
     * are kept as is. Any other entry throws.
     */
    private List<String> collectImports(List<Object> value, Scope scope, Object astObject) {

        List<String> result = new ArrayList<String>();
        for (Object obj: value) {
            if (obj instanceof HandlerBase) {
                Map objData = ((HandlerBase) obj).getProperties();
                Object importedElementObj = objData.get("importedElement");
                if (importedElementObj instanceof Resolver) {
                    Object importedElementValue = ((Resolver) importedElementObj).getValue();
                    if (importedElementValue instanceof HandlerBase) {
                        HandlerBase importedElement = (HandlerBase) importedElementValue;
                        Map importedElementData = importedElement.getProperties();
                        Object containerObject = importedElementData.get("eContainer");
                        Object name = importedElementData.get(FeatureValidator.NAME_FEATURE);
                        // Every imported element gets "@namespace" set to astObject, even when no
                        // name can be built.
                        importedElement.setProperty("@namespace", new Resolver(astObject));
                        if ((containerObject instanceof Resolver) && (name instanceof ConstantValue)) {
                            NamedElement container = (NamedElement) ((Resolver) containerObject).getValue();
                            // Container "a.b" and name "C" give "a.b.C".
                            result.add(Utility.getQualifiedName(container, ".") + "." + ((ConstantValue) name).asString());
                        }
                    }
                } else {
                    // A HandlerBase without a Resolver importedElement discards the whole list.
                    return null;
                }
            } else {
                if (obj instanceof EObject) {
                    NamedElement element = HandlerRegistry.getInstance().getHandlerFactory().getHandler((EObject) obj).getElement();
                    String name = Utility.getQualifiedName(element, ".");
                    if (element instanceof org.eclipse.uml2.uml.Package) {
                        // Packages become wildcards, e.g. "a.b" becomes "a.b.*".
                        name = name + ".*";
                    }
                    result.add(name);
                } else if (obj instanceof String) {
                    result.add((String) obj);
                } else {
                    throw new UnsupportedOperationException();
                }
            }
        }
        return result;
    }
}
