/*
 * Turns a condition expression into a SingleAssignment and files it either in the branch for the
 * condition's local variable or directly in the given map. putAssignment picks the target and a
 * NullValue or BooleanValue from the condition's shape. getOrCreateMap makes sure a ResultNode has
 * an assignment map, computing it through the FragmentLayout helper if needed. It then replaces
 * that map with a flat one holding only the SingleAssignments, lifted out of any nested
 * ListAssignment items.
 */
package com.velmetia.obf.assignment;

import com.velmetia.adapters.FragmentLayout;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.Variable;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;

import java.util.Collections;
import java.util.ListIterator;

public class AssignmentHelper {

	public static void putAssignment(AssignmentMap map, ConditionExpression condExpr, Propagator propagator) {
        // Workspace: Search for Assignments on '!= null' & '== null'
        Expressible path = condExpr.getVariable();
        boolean truth = condExpr.isTruthValue();

        Expressible target;
        Value value;
        // For x == null or null == x, the variable alone becomes the target and
        // NullValue.of(truth) records whether it holds null. Any other equality is kept whole as a
        // boolean fact.
        if (path instanceof EqualsOperator) {
            EqualsOperator binary = (EqualsOperator) path;

            Expressible left = binary.getLeftOperand();
            Expressible right = binary.getRightOperand();
            
            if ((left instanceof Variable) && (right instanceof NullLiteral)) {
                target = left;
                value = NullValue.of(truth);
            } else if ((left instanceof NullLiteral) && (right instanceof Variable)) {
                target = right;
                value = NullValue.of(truth);
            } else {
                target = path;
                value = BooleanValue.of(truth);
            }
        } else if (path instanceof Variable) {
            target = path;
            value = BooleanValue.of(truth);
        } else if ((truth && !(path instanceof Or)) ||
                   (!truth && !(path instanceof Conjunction))) {
            return;
        } else {
            target = path;
            value = BooleanValue.of(truth);
        }
        
        SingleAssignment assignment = new SingleAssignment();
        assignment.addAssignment(value);
        assignment.setTarget(target);

        LocalVariableAccess expr = condExpr.getLocalVariable();

        // The key is the target's cache taken through Assignment.getValue, not the NullValue or
        // BooleanValue chosen above. Two conditions on the same target therefore share a key.
        Object key = assignment.getValue();
        if (expr != null) {
        	// The propagator resolves which CompositeAssignment in the map belongs to this local
        	// variable access. The assignment goes there instead of into the top-level map.
        	CompositeAssignment branch = propagator.findBranch(map, expr);

            // If the key already exists and value is a NullValue or BooleanValue, the existing
            // assignment is kept and the new one is dropped. Otherwise add replaces whatever sits
            // under the key.
            if (branch.getAssignment(key) == null || (!(value instanceof NullValue) && !(value instanceof BooleanValue))) {
                branch.add(assignment);
            }
        } else {
            if (map.getAssignment(key) == null || (!(value instanceof NullValue) && !(value instanceof BooleanValue))) {
                map.add(assignment);
            }
        }
    }

    public static AssignmentMap getOrCreateMap(ResultNode node) {
    	AssignmentMap map = node.getSource();

    	// A node without a source is first run through propagate with an empty list, which is
    	// expected to leave the root assignments in node.getSource.
    	if (map == null) { // Just in case
    		FragmentLayout.getHelper().propagate(node, Collections.emptyList()); // compute all root Assignments
    		map = node.getSource();
    	}
    	// A map that is already a DefaultAssignmentMap was flattened by an earlier call, so it is
    	// returned without rebuilding.
    	if (map instanceof DefaultAssignmentMap) return map;
    	DefaultAssignmentMap flattened = new DefaultAssignmentMap();
    	// Entries are read through the old map's view and written to a new map, so the old map is
    	// not changed while it is walked. The node's source is then swapped for the flat map.
    	for (Assignment assignment : map.unmodifiableAssignments()) addEntry(flattened, assignment);
    	node.setSource(flattened);
		return flattened;// flatten ListAssignments
    }
    /**
     * Recurses through each item of a ListAssignment, so SingleAssignments nested at any depth are
     * collected. Any other Assignment kind is dropped. Because add keys by value, a later entry
     * with the same key replaces an earlier one.
     */
    private static void addEntry(DefaultAssignmentMap result, Assignment assignment) {
    	if (assignment instanceof ListAssignment) {
    		for (ListIterator<CompositeAssignment> iter = ((ListAssignment)assignment).itemIterator(); iter.hasNext();) {
    			CompositeAssignment item = iter.next();
    			for (Assignment entry : item.unmodifiableAssignments()) addEntry(result, entry);
    		}
    	} else if (assignment instanceof SingleAssignment) {
    		result.add((SingleAssignment)assignment);
    	}
    }
	/**
	 * Marker type that lets getOrCreateMap recognise a map it has already flattened.
	 */
	private static class DefaultAssignmentMap extends AssignmentMap {}

}
