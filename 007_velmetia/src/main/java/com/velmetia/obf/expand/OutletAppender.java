package com.velmetia.obf.expand;

import com.velmetia.obf.calls.CallSite;
import com.velmetia.obf.calls.ExpansionEdge;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.expression.ApplyNode;
import com.velmetia.obf.expression.BlockNode;
import com.velmetia.obf.expression.DataType;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.ResultSink;
import com.velmetia.obf.expression.TerminatorStatement;
import com.velmetia.obf.collections.IntPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Outlet target that collects call sites and builds an outlet body
 * that calls each of them.
 */
public class OutletAppender extends OutletTarget {
	
	private static final String OUTLET_PREFIX = "AppenderOutlets_";
	private static final String ARG_PREFIX = "arg_";
	private static final String ITER_PREFIX = "iter_";
	private static final String TEMP_NAME = "temp";
	
	private final LocalNameRegistry nameGenerator;
	private final List<Entry<String, CallSite>> entries;
	private final String outletName;
	
	public OutletAppender(String name, CallSite owner, LocalNameRegistry nameGenerator) {
		super(owner);
		this.nameGenerator = nameGenerator;
		this.entries = new ArrayList<Entry<String, CallSite>>();
		// The name is made unique through the registry once, at construction.
		this.outletName = nameGenerator.uniqueName(OUTLET_PREFIX, name);
	}
	
	/**
	 * Adds and entry to the Appenders-list.
	 * 
	 * @param statement  Outlet statement that adds the call-site as an entry
	 * @param callSite  Call-site to be added as an entry to the appender
	 * @param iteration  Value of the iteration at which the entry needs to be evaluated
	 */
	public void addEntry(String statement, CallSite callSite, long iteration) {
	    // Drops earlier entries for the same statement recorded at a different iteration. Entries
	    // with the same statement and the same iteration are kept, so they accumulate.
	    Iterator<Entry<String, CallSite>> it = entries.iterator();
	    while(it.hasNext()) {
	        Entry<String, CallSite> entry = it.next();
	        if (entry.getKey().equals(statement) && entry.getValue().getIteration() != iteration)
	            it.remove();
	    }
	    
		// Mutates the passed call site so its iteration matches the entry.
		callSite.setIteration(iteration);
		entries.add(new IntPair<String, CallSite>(statement, callSite));
	}
	
	/**
	 * Matches by identity and removes only the first match; an absent call site is ignored.
	 */
	public void removeEntry(CallSite callSite) {
		int index = -1;
		int counter = 0;
		for (Entry<String, CallSite> entry : entries) {
			if (entry.getValue() == callSite) {
				index = counter;
				break;
			}
			counter++;
		}
		if (index == -1)
			return;
		
		entries.remove(index);
	}
	
	/**
	 * Builds a new body on every call. It adds one edge and one call per entry, in entry order,
	 * and ends the block with a terminator.
	 */
	public CallSite createOutletBody() {
		CallSite outlet = new OawSingleLineStatement();
		outlet.setSynthetic(true);
		outlet.setOutlet(true);
		outlet.setName(this.outletName);
	    
	    ResultSink root = new ResultSink();
	    outlet.setRoot(root);
		
		DataType execution = new DataType();
		root.addChild(execution);
		
		// define file-local variables
		ExpressionNode iterationVar = nameGenerator.createNamedLocal(ITER_PREFIX, TEMP_NAME);
		ExpressionNode argNode = nameGenerator.createNamedLocal(ARG_PREFIX, TEMP_NAME);
		execution.setIteratorVariable(iterationVar);
		execution.setArgumentVariable(argNode);
		
		// outlet parameters
		execution.addChild(iterationVar);
		execution.addChild(argNode);
		
		// outlet block
		BlockNode block = new BlockNode();
		execution.setBody(block);
		
		// Added after the two locals, so the child order is iteration variable, argument variable,
		// block.
		execution.addChild(block);
		
		for (Entry<String, CallSite> entry : entries) {
			CallSite callSite = entry.getValue();
			ExpansionEdge edge = new ExpansionEdge();
			edge.setName(callSite.getName());
			edge.setTarget(callSite);
			outlet.addEdge(edge);
			
			ApplyNode callExpr = new ApplyNode();
			callExpr.setCallSite(callSite);
			callExpr.setEdge(edge);
			ExpressionNode innerExpr = new ExpressionNode();
			innerExpr.setName(callSite.getName());
			callExpr.setExpression(innerExpr);
			block.addChild(callExpr);
		}
		
		block.addChild(new TerminatorStatement());
		return outlet;
	}
	
	/**
	 * Returns the live list.
	 */
	public List<Entry<String, CallSite>> getEntries() {
		return this.entries;
	}

	@Override
	public Object evaluate() {
		// Each evaluation yields a new outlet body object.
		return createOutletBody();
	}

}
