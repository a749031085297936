/*
 * Stores a text value as the body of an OpaqueBehavior found under the first argument's literal.
 * The behavior's body and language lists are kept aligned by index. Returns an empty set after
 * storing, or null when the looked-up object is not an OpaqueBehavior.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.OpaqueBehavior;

public class OpaqueBodyHandler
    extends AbstractHandler
{
    public Set<Assignment> handle(
        Object abhTarget, List<TreeNode> context, Value avValue,
        Variable var, InfoNode info, LoadState loadState, ResolverContext reporter)
    {
        Expressible ex = (Expressible)context.get(0);
        Object o2 = info.getValues().get(
            ex.getCache().getLiteral()
        );
        if (o2 instanceof OpaqueBehavior) {
            OpaqueBehavior ob = (OpaqueBehavior)o2;
            setBody(ob, avValue.asString(), info);
            return Collections.emptySet();
        } else {
            return null;
        }
    }

    /**
     * The info node's label serves as the language. With no languages, all bodies are cleared
     * first. A new language is appended after bodies are padded with empty strings up to the
     * language count. A known language has the body at its index replaced, after padding if bodies
     * are short. Example: languages [A, B], one body, new language C gives bodies [body, "",
     * value].
     */
    protected void setBody(OpaqueBehavior ob, String bodyValue, InfoNode info)
    {
        EList<String> bodies = ob.getBodies();
        final String language = info.getLabel();
        EList<String> languages = ob.getLanguages();
        int idx;
        if ((languages == null) || (languages.size() == 0)) {
            bodies.clear();
        }
        if (languages != null) {
            idx = languages.indexOf(language);
        } else {
            idx = -1;
        }
        if (idx < 0) {
            while (bodies.size() < languages.size())
                bodies.add("");
            languages.add(language);
            bodies.add(bodyValue);
        } else {
            while (bodies.size() <= idx)
                bodies.add("");
            bodies.set(idx, bodyValue);
        }
    }
}
