package com.velmetia.obf.upto;

import com.velmetia.obf.lattice.StringValue;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.ast.Template;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.expression.Expression;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.expression.SingleVariableAccess;
import java.util.AbstractMap.SimpleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolver for an IfStatement that compares a part expression with fixed numbers. The constructor
 * extracts the compared variable and copies the part numbers. createEntries builds one criterion
 * per part for matching. applyResults ranks each match by its part, binds it and collects its
 * binding names before adding it to the parser's shared result nodes.
 */
public class PartSwitchResolver extends AbstractListResolver {

	private static final long serialVersionUID = 1L;

	private final Template site;

	private final IfStatement assignment;

	private final Variable partExpression;

	private final int[] parts;


	public PartSwitchResolver ( Template source, IfStatement assignment, List<Integer> parts ) {
		this.site = source;
		this.assignment = assignment;
		
		// Only a condition that is an EqualsOperator is accepted, and its left operand must be a
		// Variable.
		final Expressible value = this.assignment.getTerm().getOperand(); 
		if ( value instanceof EqualsOperator ) {
			this.partExpression = (Variable) ( (EqualsOperator) value).getLeftOperand();
		} else {
			throw new IllegalArgumentException( "IfStatement with something like '$fragment.part == n' required!" );
		}
		
		this.parts = new int[parts.size()];
		int i = 0;
		for ( Integer nextPart: parts ) {
			// Unboxing here means a null element in parts throws NullPointerException; duplicate
			// parts are kept and later yield duplicate criteria.
			this.parts[i++] = nextPart;
		}
	}

	@Override
	public List<Map.Entry<Integer, SingleVariableAccess>> createEntries () {
		List<Map.Entry<Integer, SingleVariableAccess>> criterias = new ArrayList<Map.Entry<Integer, SingleVariableAccess>>();
		
		// For parts [1, 2], this yields the entries (1, access with value "1") and (2, access with
		// value "2"), both targeting the part expression.
		for ( int nextPart: this.parts ) {
			final SingleVariableAccess criteria = new SingleVariableAccess();
			criteria.setTarget( this.partExpression );
			criteria.setValue( new StringValue( String.valueOf( nextPart ) ) );
			criterias.add( new SimpleEntry( Integer.valueOf( nextPart ), criteria ) );
		}
		
		return criterias;
	}

	@Override
	protected void applyResults ( Map<Integer, List<ThreadLocalIndex>> results ) {
		final ReverseFrontendParser resultCollector = ReversePlugin.getInstance().getOperationRunner();
		
		for ( Iterator<Map.Entry<Integer, List<ThreadLocalIndex>>> resultSet = results.entrySet().iterator(); resultSet.hasNext(); ) {
			final Map.Entry<Integer, List<ThreadLocalIndex>> nextParts = resultSet.next();
			final Integer partIndex = nextParts.getKey();
			final List<ThreadLocalIndex> nextResultEntryList = nextParts.getValue();
			
			// A part that had no matches maps to null and is skipped.
			if (nextResultEntryList == null) {
				continue;
			}
			
			for (Iterator<ThreadLocalIndex> resultIter = nextResultEntryList.iterator(); resultIter.hasNext();) {
				final ThreadLocalIndex els = resultIter.next();
				
				// The rank is the part number that the match was found for.
				els.setRank( partIndex );

				// Matches bind to the template's parent when there is one, and otherwise to the
				// template itself.
				if ( this.site.getParent() != null ) {
					els.setBinding( this.site.getParent() );
				} else {
					els.setBinding( this.site );
				}

				Set<Literal> features = els.getMarkers();
				com.velmetia.obf.cfg.TreeNode conditionChain = els.getProcessor();

				// Climbs from the match's processor node through every parent, adding the name of
				// each binding it meets to the match's marker set.
				while (conditionChain != null) {
					final Iterator<Expression> chainIter = conditionChain.bindingIterator();
					while (chainIter.hasNext()) {
						final Expression bocme = chainIter.next();
						features.add( bocme.getName() );
					}

					conditionChain = conditionChain.getParent();
				}				
				
				// Results go into the parser's result node collection rather than being returned.
				resultCollector.getResultNodes().add( els );
			}
		}		

	}

	@Override
	protected TreeNode getSecondExpression () {
		// This resolver matches only against the if statement, so it has no second expression.
		return null;
	}

	@Override
	protected TreeNode getExpression () {
		return assignment;
	}

	@Override
	protected Template getSourceStatement () {
		return this.site;
	}
}
