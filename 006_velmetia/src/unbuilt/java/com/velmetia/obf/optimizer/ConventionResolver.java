/*
 * Rebuilds, one connection group at a time, the per-literal convention table in the attached
 * MappingSet's state and hands those conventions to the variables waiting on each literal.
 * assignTo first resolves every recorded binding through the resolver and merges results that
 * share a literal. It then binds each pending variable and copies the outcome to that variable's
 * dependents. The order matters because the second step reads what the first stored. The
 * MappingSet and the resolver are both held as two-way links, set through accepts and setResolver,
 * and isEnabled always reports false.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.ConventionBinder;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.composite.CompositeConvention2;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.mapping.ConventionState;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConventionResolver implements ConventionStrategy<VisitContext> {
    /**
     * The MappingSet whose state holds the bindings, the pending variables and the per-literal
     * conventions; it is set only through accepts.
     */
    private MappingSet context;

    private ConventionAssigner resolver;

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public VisitContext createConvention(ErrorReporter log) {
        return new VisitContext(log);
    }

    @Override
    public void assignTo(ConnectionGroup connectionGroup, VisitContext context) {
        // Set.add returns false for a group already recorded, so each group is processed at most
        // once per VisitContext.
        if (!context.getVisited().add(connectionGroup)) {
            return;
        }

        // Clearing first keeps conventions merged for an earlier group from being merged again
        // into this one.
        this.context.getState().getConventions().clear();

        applyBindings(context.getLog());
        processPendingBindings();
    }

    /**
     * Applies the collected conventions to the pending variables and their dependents.
     */
    private void processPendingBindings() {
        ConventionState state = this.context.getState();
        Map<String, Map<Expressible, Set<Variable>>> pendingMaps = state.getPendingMaps();
        Set<String> pendingKeys = state.getPendingKeys();

        // Binding problems go to the default reporter, not to the log of the VisitContext passed
        // to assignTo.
        ErrorReporter log = ErrorReporter.getDefault();

        for (Iterator<String> ki = pendingKeys.iterator(); ki.hasNext();) {
            String key = ki.next();
            Map<Expressible, Set<Variable>> elementMap = pendingMaps.get(key);
            // A pending key with no map of waiting elements is skipped, but the final clear still
            // removes it.
            if (elementMap == null) {
                continue;
            }

            // Null when no binding for this key resolved to a convention; it is passed on as is.
            ContentConvention2 convention = (ContentConvention2) state.getConventions().get(key);

            Iterator<Set<Variable>> vi = elementMap.values().iterator();
            while (vi.hasNext()) {
                Set<Variable> variables = vi.next();

                for (Iterator<Variable> i = variables.iterator(); i.hasNext();) {
                    Variable variable = i.next();
                    ConventionBinder.apply(this.context, variable, convention, log);

                    // Dependents copy the convention and filter the variable holds after binding,
                    // so they end up matching it in both properties.
                    for (Iterator<Variable> di = variable.dependentIterator(); di.hasNext();) {
                        Variable var2 = di.next();
                        var2.setConvention(variable.getConvention());
                        var2.setFilter(variable.getFilter());
                    }
                }
            }
        }

        // Only the keys are cleared; the pending maps stay in the state.
        pendingKeys.clear();
    }

    private void applyBindings(ErrorReporter log) {
        ConventionState state = this.context.getState();
        if (state == null) {
            return;
        }

        Set<Map.Entry<ConnectionGroup, Map<String, Set<Expressible>>>> entries = state.getBindings().entrySet();
        for (Iterator<Map.Entry<ConnectionGroup, Map<String, Set<Expressible>>>> ei = entries.iterator(); ei.hasNext();) {
            Map.Entry<ConnectionGroup, Map<String, Set<Expressible>>> entry = ei.next();
            ConnectionGroup group = entry.getKey();

            Map<String, Set<Expressible>> pairs = entry.getValue();
            Set<Map.Entry<String, Set<Expressible>>> pei = pairs.entrySet();
            for (Iterator<Map.Entry<String, Set<Expressible>>> i = pei.iterator(); i.hasNext();) {
                Map.Entry<String, Set<Expressible>> en = i.next();
                final String literal = en.getKey();
                Set<Expressible> vals = en.getValue();
                for (Iterator<Expressible> vi = vals.iterator(); vi.hasNext();) {
                    // Each expressible is resolved against the group it was recorded under, not
                    // against the group passed to assignTo.
                    putConvention(literal, vi.next(), group, log);
                }
            }
        }
    }

    /**
     * Resolves the convention of the given expressible and merges it with the one already stored for the literal.
     */
    private void putConvention(String literal, Expressible expressible, ConnectionGroup group, ErrorReporter log) {
        // Every recorded expressible must also be a Node, otherwise this cast throws
        // ClassCastException.
        Node node = (Node) expressible;
        ContentConvention2 convention = getResolver().resolveConvention(node, group, log);
        if (convention == null) {
            // A null result leaves the stored convention for the literal untouched.
            return;
        }

        ConventionState state = this.context.getState();
        ContentConvention2 cur = (ContentConvention2) state.getConventions().get(literal);
        // Merge rules, traced for one literal. Resolving abs{a} stores it as is. A later abs{b}
        // merges its values into that same object, giving abs{a,b}. A non-absolute C then wraps
        // both into a new composite [abs{a,b}, C]. A later abs{c} merges into the composite's
        // first absolute child, giving abs{a,b,c} without adding a child.
        if (cur != null) {
            if (convention instanceof AbsoluteValueConvention) {
                if (cur instanceof CompositeConvention2) {
                    boolean merged = false;
                    for (Iterator<ContentConvention2> i = ((CompositeConvention2) cur).getConventions().iterator(); i.hasNext();) {
                        ContentConvention2 cc = i.next();
                        if (cc instanceof AbsoluteValueConvention) {
                            mergeValues((AbsoluteValueConvention) cc, (AbsoluteValueConvention) convention);
                            merged = true;
                            break;
                        }
                    }
                    // An absolute convention is appended as a new child only when the composite
                    // has none to merge into.
                    if (!merged) {
                        ((CompositeConvention2) cur).addConvention(convention);
                    }
                    convention = cur;
                }
                else if (cur instanceof AbsoluteValueConvention) {
                    mergeValues((AbsoluteValueConvention) cur, (AbsoluteValueConvention) convention);
                    convention = cur;
                }
                else {
                    // A stored convention that is neither composite nor absolute is wrapped
                    // together with the new one, with the stored one kept first.
                    CompositeConvention2 cct = new CompositeConvention2();
                    cct.addConvention(cur);
                    cct.addConvention(convention);
                    convention = cct;
                }
            }
            else {
                if (cur instanceof CompositeConvention2) {
                    ((CompositeConvention2) cur).addConvention(convention);
                    convention = cur;
                }
                else {
                    CompositeConvention2 cct = new CompositeConvention2();
                    cct.addConvention(cur);
                    cct.addConvention(convention);
                    convention = cct;
                }
            }
        }
        // Stores the merged result; when cur was updated in place, this puts back the same object.
        state.getConventions().put(literal, convention);
    }

    private void mergeValues(AbsoluteValueConvention convention, AbsoluteValueConvention absconv) {
        // Values are held as char arrays and are added back as strings.
        for (char[] val : absconv.getValues()) {
            convention.addValue(String.valueOf(val));
        }
    }

    @Override
    public Class getStrategyType() {
        return null;
    }

    /**
     * Setter for the MappingSet link: the old set unregisters this strategy, the new one registers
     * it, and the result tells whether the link changed.
     */
    @Override
    public boolean accepts(MappingSet tab) {
        boolean changed = false;
        if (this.context != tab) {
            MappingSet cur = this.context;
            if (this.context != null) {
                this.context = null;

                // The field is cleared before unregistering, so during that call this strategy no
                // longer refers to the old set.
                cur.unregister(this);
            }

            this.context = tab;
            if (tab != null) {
                tab.register(this);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public MappingSet getMappingTable() {
        return this.context;
    }

    @Override
    public void removeYou() {
        // Only the MappingSet link is dropped here; the resolver stays set.
        accepts(null);
    }

    /**
     * Sets the <i>resolver</i> property.
     * 
     * @param resolver
     *            the resolver to set
     */
    public boolean setResolver(ConventionAssigner resolver) {
        boolean changed = false;
        // Same pattern as accepts, through setObserver: passing the resolver already held returns
        // false and changes nothing.
        if (this.resolver != resolver) {
            ConventionAssigner cur = this.resolver;
            if (this.resolver != null) {
                this.resolver = null;

                cur.setObserver(null);
            }

            this.resolver = resolver;
            if (resolver != null) {
                resolver.setObserver(this);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Returns the <i>resolver</i> property.
     * 
     * @return the resolver
     */
    public ConventionAssigner getResolver() {
        return this.resolver;
    }
}
