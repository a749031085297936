/*
 * Chooses, among several candidate results for a name, the one whose assignments best agree with
 * the element just created, then binds and renames that element. handle walks every ResultNode of
 * a NamedListValue. For each one it asks findBest for the path-prefix assignment and the set of
 * disagreeing assignments, and it keeps the candidate with the fewest disagreements. The winner
 * replaces all items of the list, and its disagreeing assignments are returned. The path-prefix
 * method handler is looked up once and cached for findBest.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.util.Utility;
import com.velmetia.features.MethodHandler;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentHelper;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.evaluator.EvaluationException;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.obf.stereotypes.StereotypeUtil;
import com.velmetia.obf.lattice.NamedListValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.naming.NameAccess;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.util.ContentEntry;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class NameSelectionHandler
    extends AbstractHandler
{
    /**
     * Filled lazily by getPathPrefixHandler and compared by identity against each variable's
     * feature handler.
     */
    private MethodHandler pathPrefixHandler;

    public Set<Assignment> handle(
        Object o, List<TreeNode> pList, Value value, Variable v,
        InfoNode info, LoadState ls, ResolverContext context
    )
    {
        EObject eo = info.getCreated();
        // Only a NamedElement has a name to compare, so anything else yields null.
        if (!(eo instanceof NamedElement))
            return null;
        NamedElement ne = (NamedElement)eo;
        if (value instanceof NamedListValue) {
            ErrorReporter reporter = context.getReporter();
            Map.Entry<SingleAssignment, Set<Assignment>> bestCandidate = null;
            ResultNode realNode = null;
            NamedListValue nlv = (NamedListValue)value;
            for (ResultNode rn : nlv.getItems()) {
                AssignmentMap am = AssignmentHelper.getOrCreateMap(rn);
                // The value set holds the SingleAssignments
                // which do not match the original name value
                Map.Entry<SingleAssignment, Set<Assignment>> curEntry = findBest(
                    ne, am, info,
                    reporter
                );
                if (curEntry != null) {
                    // A strictly smaller count of disagreeing assignments is needed to replace the
                    // current best, so on a tie the earlier node wins. A count of zero cannot be
                    // beaten and ends the search. Example: counts 2, 1, 1, 0 pick the second node,
                    // then the fourth, and stop.
                    if (bestCandidate == null || bestCandidate.getValue().size() > curEntry.getValue().size()) {
                        bestCandidate = curEntry;
                        realNode = rn;
                        if (bestCandidate.getValue().size() == 0)
                            break;
                    }
                }
            }
            if (bestCandidate != null) {
                // Any others we can just drop.
                nlv.getItems().clear();
                nlv.getItems().add(realNode);
                SingleAssignment sa = bestCandidate.getKey();
                // Create binding for name
                {
                    // The element is bound to the template node of the path-prefix variable's
                    // parent, together with the list's string form.
                    info.bind(
                        ReversePlugin.getInstance().getTemplateEngine().getNodeFor(((TreeNode)sa.getTarget()).getParent()),
                        ne, nlv.asString()
                    );
                    String name = stripTrailingSlash(sa);
                    String name2 = NameAccess.getName(ne, true);
                    // With no current name, the name is written through StereotypeUtil.getNamed
                    // rather than on the element itself. A different existing name is overwritten
                    // on the element, and an equal one is left alone.
                    if (name2 == null) {
                        NameAccess.setName(StereotypeUtil.getNamed(ne), name);
                    } else if (!name2.equals(name)) {
                        NameAccess.setName(ne, name);
                    }
                }
                // The winner's disagreeing assignments are returned. When no item had a
                // path-prefix assignment, an empty set is returned below instead.
                return bestCandidate.getValue();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Removes one trailing slash but keeps a lone "/", because the length must exceed 1. Example:
     * "pkg/" becomes "pkg", while "/" stays "/".
     */
    private String stripTrailingSlash(SingleAssignment sa)
    {
        String name = sa.firstAssignment().asString();
        int nl = name.length();
        if ((nl > 1) && (name.endsWith("/")))
            name = name.substring(0, nl - 1);
        return name ;
    }

    /**
     * Scans every single assignment of one result. A path-prefix assignment with a string value
     * becomes the candidate, and the last such assignment wins. It counts as bad when its stripped
     * value differs from the element's current name. Any other single assignment is re-evaluated
     * against the info node and counts as bad if the result differs from its assigned string or if
     * evaluation throws; a throw is also reported. Returns null when there is no path-prefix
     * assignment, otherwise the candidate paired with the bad set.
     */
    private Map.Entry<SingleAssignment, Set<Assignment>> findBest(
        NamedElement ne, AssignmentMap curElement, InfoNode info,
        ErrorReporter reporter
    )
    {
        SingleAssignment bestCandidate = null;
        Set<Assignment> badCandidates = new LinkedHashSet<Assignment>();
        EvaluatorRegistry er = getHelper().getRegistry();
        Iterator<Assignment> it2 = curElement.assignmentIterator();
        while (it2.hasNext()) {
            Assignment ass = it2.next();
            // Only single assignments are considered
            if (!(ass instanceof SingleAssignment))
                continue;
            SingleAssignment cand = (SingleAssignment)ass;
            // Take the last sa whose target is a path prefix....
            if ((ass.getTarget() instanceof Variable) &&
                (
                    (((Variable)ass.getTarget()).getKind() != null) &&
                    ((((Variable)ass.getTarget()).getKind().getFeatureHandler()) == getPathPrefixHandler()) &&
                    (cand.firstAssignment() instanceof StringValue)
                )
            ) {
                bestCandidate = cand;
                String name = stripTrailingSlash(bestCandidate);
                String name2 = NameAccess.getName(ne, true);
                // A missing current name counts as a mismatch.
                if ((name2 == null) || (!name2.equals(name))) {
                    badCandidates.add(cand);
                }
            } else {
                try {
                    Object name = er.evaluate(ass.getTarget(), info);
                    String name2 = stripTrailingSlash(cand);
                    // A null string agrees only with a null result. Otherwise String.equals is
                    // used, so an evaluated result that is not a String always disagrees.
                    if (name2 == null) {
                        if (name != null) {
                            badCandidates.add(cand);
                        }
                    } else if (!name2.equals(name)) {
                        badCandidates.add(cand);
                    }
                } catch (EvaluationException e) {
                    badCandidates.add(cand);
                    reporter.report(
                        ReverseMessage.EVALUATION_EXCEPTION,
                        new Object[]
                        {e.getMessage(), e.getNode()}
                    );
                }
            }
        }
        if (bestCandidate == null)
            return null;
        return new ContentEntry(bestCandidate, badCandidates);
    }

    /**
     * Resolved on first use from the Utility class handler's parameterless method and cached
     * afterwards. A missing class or method becomes a RuntimeException.
     */
    private MethodHandler getPathPrefixHandler()
    {
        if (pathPrefixHandler == null) {
            try {
                pathPrefixHandler = getFeatureAccessModule().getClassHandler(Utility.class.getName()).getMethod(
                    "$internalPathPrefix$", new String[0]
                );
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Classloader Problems? ", e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Error accessing method '$internalPathPrefix$'.", e);
            }
        }
        return pathPrefixHandler;
    }
}
