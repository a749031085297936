/*
 * Collects import statements for a model element from a resolved list and records that list
 * against the element through the binder. The single-value handle needs a layout key and an
 * ObjectValue wrapping a List. It turns the entries into qualified-name strings, caches them under
 * "imports" in the node's properties, and hands the raw list to the binder at the position given
 * by params[4]. The set handle runs the single-value handle only while no "imports" entry is
 * cached, and always returns null.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.MarkerHandler2;
import com.velmetia.obf.handlers.SetHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.codegen.util.Utility;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.layout.LayoutKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class ImportsCollector extends AbstractHandler implements MarkerHandler2, SetHandler {

    /**
     * Returns an empty set once the element is found, even when the strings could not be built,
     * and null otherwise.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {

        LayoutKey resource = env.getReference();
        if (resource == null) {
            return null;
        }

        if (value instanceof ObjectValue) {
            Object imports = ((ObjectValue) value).getValue();
            // A value that is not a List leaves nothing to collect, so the command does not apply.
            if (!(imports instanceof List)) {
                return null;
            }

            Expressible param0 = (Expressible) params.get(0);

            // params[0] names the variable whose bound value must be an EObject.
            Object object = env.getValues().get(param0.getCache().getLiteral());
            if (object instanceof EObject) {

                List<String> importStatements = collectImports((List<Object>) imports, scope, object);
                // A null list is not cached, so the set handle will try again.
                if (importStatements != null) {
                    env.getProperties().put("imports", importStatements);
                }

                EObject modelElement = (EObject) object;

                // params[4] must be a number literal. The raw imports list is recorded, not the
                // strings.
                NumberLiteral nth = (NumberLiteral) params.get(4);

                // The binder is called whether or not the strings were cached.
                env.getBinder().applyValue(resource, modelElement, nth.getNumber().intValue(),
                        imports, context.getReporter());
                // The list is recorded whole, so its layout needs no feature of its own.
                if (imports instanceof ModelMapper.TrackedList) {
                    ((ModelMapper.TrackedList<?>) imports).setCollected(true);
                }

                return Collections.emptySet();
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Set<ElementBinding> rset, Variable call,
                                           InfoNode env, LoadState scope, ResolverContext context) {

        // if required imports are not collected yet, do it
        Object imports = env.getProperties().get("imports");
        // Once imports are cached, later set calls do nothing.
        if (imports == null) {
            handle(collection, params, value, call, env, scope, context);
        }

        // don't change the values here, it is done through the single value handle only
        return null;
    }

    /**
     * ElementBinding entries use importedElement, EObjects use their handler's element, and Strings
     * are kept as is. Any other entry throws.
     */
    private List<String> collectImports(List<Object> value, LoadState scope, Object astObject) {

        // Entries are processed in list order, and each gives at most one string.
        List<String> result = new ArrayList<String>();
        for (Object obj: value) {
            if (obj instanceof ElementBinding) {
                Map objData = ((ElementBinding) obj).getValues();
                Object importedElementObj = objData.get("importedElement");
                if (importedElementObj instanceof ObjectValue) {
                    Object importedElementValue = ((ObjectValue) importedElementObj).getValue();
                    // A importedElement whose value is not a ElementBinding is skipped without
                    // adding anything.
                    if (importedElementValue instanceof ElementBinding) {
                        ElementBinding importedElement = (ElementBinding) importedElementValue;
                        Map importedElementData = importedElement.getValues();
                        Object containerObject = importedElementData.get("eContainer");
                        Object name = importedElementData.get(HandlerFactory.NAME_FEATURE);
                        // The namespace marker is stored before the container and name are
                        // checked, so it is set even when no string is produced.
                        importedElement.putValue("@namespace", new ObjectValue(astObject));
                        if ((containerObject instanceof ObjectValue) && (name instanceof StringValue)) {
                            NamedElement container = (NamedElement) ((ObjectValue) containerObject).getValue();
                            // For example, a container whose qualified name is "a.b" and a name
                            // "C" give "a.b.C".
                            result.add(Utility.getQualifiedName(container, ".") + "." + ((StringValue) name).asString());
                        }
                    }
                } else {
                    // A ElementBinding without a ObjectValue importedElement discards the whole list.
                    return null;
                }
            } else {
                if (obj instanceof EObject) {
                    // The entry is mapped to its element through the codegen plugin's generation
                    // helper. That element must be a NamedElement, or the cast throws.
                    NamedElement element = (NamedElement) CodegenPlugin.getDefault().getGenerationHelper().asTuple(obj).getElement();
                    String name = Utility.getQualifiedName(element, ".");
                    if (element instanceof org.eclipse.uml2.uml.Package) {
                        // Packages import all their members; for example, "a.b" becomes "a.b.*".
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
