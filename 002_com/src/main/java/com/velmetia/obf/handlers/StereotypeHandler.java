/*
 * Applies or removes a stereotype on a model element according to a NullValue flag. The stereotype
 * is named by the first argument's literal text.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeHandler
    extends AbstractHandler
implements MarkerHandler2
{
    public Set<Assignment> handle(Object match, List<TreeNode> context, Value value, Variable var,
            InfoNode info, LoadState loadState, ResolverContext context2)
    {
        if (match instanceof Element) {
            Element el = (Element)match;
            if (value instanceof NullValue) {
                NullValue nv = (NullValue)value;
                // A true flag removes the stereotype if it is applied, and a false flag applies it
                // if it is not already present. Returns null when the match is not an Element, the
                // value is not a NullValue, or the stereotype is neither applied nor applicable.
                // Otherwise it returns an empty set.
                boolean add = nv.isNull();
                String name = ((StringValueNode)context.get(0)).getLiteralText();
                Stereotype se = el.getAppliedStereotype(name);
                if (add) {
                    if (se != null) {
                        el.unapplyStereotype(se);
                    }
                } else if (se == null) {
                    se = el.getApplicableStereotype(name);
                    if (se != null) {
                        el.applyStereotype(se);
                    } else {
                        return null;
                    }
                }
                return Collections.emptySet();
            }
        }
        return null;
    }
}
