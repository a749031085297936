/*
 * Writes a string value into the object bound to the first argument's variable. That object is
 * either a pending ElementBinding or an existing LiteralString.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.ValueSpecificationHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.LiteralString;

public class LiteralStringHandler
    extends AbstractHandler
{
    public Set<Assignment> handle(
        Object match, List<TreeNode> context, Value avValue,
        Variable var,
        InfoNode info, LoadState ls, ResolverContext reporter)
    {
        Variable v2 = (Variable)context.get(0);
        String context2 = v2.getCache().getLiteral();
        Object v2Obj = info.getValues().get(context2);
        Set<Assignment> set = new LinkedHashSet<Assignment>();
        // When the variable has no value yet, it is evaluated through its kind's class handler.
        // Every assignment that evaluation records in the fresh map is returned along with the
        // result.
        if (v2Obj == null) {
            AssignmentMap am = new AssignmentMap();
            v2Obj = info.evaluate(
                v2.getKind().getClassHandler(), v2, am
            );
            for (Iterator<Assignment> it = am.assignmentIterator(); it.hasNext();) {
                set.add(
                    it.next()
                );
            }
        }
        // A value that is still null after evaluation means nothing can be set, so null is
        // returned and the collected assignments are dropped.
        if (v2Obj == null) {
            return null;
        } else if (v2Obj instanceof ElementBinding) {
            ElementBinding installer = (ElementBinding)v2Obj;
            // A pending binding stores the value under the value feature. It is then switched to
            // the LiteralString class handler, so it will be built as a LiteralString.
            installer.putValue(
                ValueSpecificationHandler.VALUE_FEATURE_NAME, avValue
            );
            try {
                installer.setHandler(getFeatureAccessModule().getClassHandler(LiteralString.class.getName()));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Classloader problems.", e);
            }
        } else if (v2Obj instanceof LiteralString) {
            LiteralString ls2 = (LiteralString)v2Obj;
            // The value must be a StringValue; any other Value type fails this cast.
            ls2.setValue(((StringValue)avValue).asString());
        } else {
            // Any other object already bound to the variable is treated as an error rather than
            // overwritten.
            throw new RuntimeException("Literal already created: "+v2Obj+".");
        }
        return set;
    }
}
