/*
 * Collects pairs of statement and call site, and turns them into a generated outlet whose body
 * invokes each collected call site in list order. The outlet name is made unique once, in the
 * constructor, through the LocalNameRegistry, which also creates the loop locals when the body is
 * built. addEntry and removeEntry change the list between builds. Each evaluate() call builds the
 * whole outlet tree again from the current entries.
 */
package com.velmetia.obf.expand;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Block2;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Reference;
import com.velmetia.ast.DefaultNode;
import java.util.AbstractMap.SimpleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Outlet target that collects call sites and builds an outlet body
 * that calls each of them.
 */
public class OutletAppender extends OutletTarget {
	
	/**
	 * Prefixes passed to the name registry, one for each kind of generated name; TEMP_NAME is the
	 * base name for both loop locals.
	 */
	private static final String OUTLET_PREFIX = "AppenderOutlets_";
	private static final String ARG_PREFIX = "arg_";
	private static final String ITER_PREFIX = "iter_";
	private static final String TEMP_NAME = "temp";
	
	private final LocalNameRegistry nameGenerator;
	/**
	 * Kept as an ordered list rather than a map, because one statement can hold several call sites
	 * at once when they were added in the same iteration.
	 */
	private final List<Entry<String, Template>> entries;
	private final String outletName;
	
	public OutletAppender(String name, Template owner, LocalNameRegistry nameGenerator) {
		super(owner);
		this.nameGenerator = nameGenerator;
		this.entries = new ArrayList<Entry<String, Template>>();
		this.outletName = nameGenerator.uniqueName(OUTLET_PREFIX, name);
	}
	
	/**
	 * Adds and entry to the Appenders-list.
	 * 
	 * @param statement  Outlet statement that adds the call-site as an entry
	 * @param callSite  Call-site to be added as an entry to the appender
	 * @param iteration  Value of the iteration at which the entry needs to be evaluated
	 */
	public void addEntry(String statement, Template callSite, long iteration) {
	    // Before adding, this drops every entry of the same statement whose call site carries a
	    // different iteration. Each statement therefore keeps only the call sites of its latest
	    // iteration. Example: with (s, A@1) and (s, B@1), addEntry(s, C, 2) removes A and B and
	    // leaves (s, C@2); a following addEntry(s, D, 2) keeps C and adds D. Removal goes through
	    // the iterator so that the list can change during the traversal.
	    Iterator<Entry<String, Template>> it = entries.iterator();
	    while(it.hasNext()) {
	        Entry<String, Template> entry = it.next();
	        if (entry.getKey().equals(statement) && entry.getValue().getTimestamp() != iteration)
	            it.remove();
	    }
	    
		// Stamping the call site is what lets a later addEntry for the same statement find stale
		// entries; the timestamp lives on the Template, so it is overwritten even if that call
		// site sits under another statement.
		callSite.setTimestamp(iteration);
		entries.add(new SimpleEntry<String, Template>(statement, callSite));
	}
	
	/**
	 * Removes only the first entry whose call site is this exact object (identity, not equals), so
	 * later duplicates stay; a call site that is not in the list is ignored.
	 */
	public void removeEntry(Template callSite) {
		int index = -1;
		int counter = 0;
		for (Entry<String, Template> entry : entries) {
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
	 * Builds a new tree: an outlet statement whose layout root holds one loop. The loop has an
	 * iteration local as head, an argument local as back, and a block of invocations.
	 */
	public Template createOutletBody() {
		OawSingleLineStatement outlet = new OawSingleLineStatement();
		outlet.setGenerated(true);
		outlet.setOutlet(true);
		outlet.setName(this.outletName);
	    
	    Reference root = new Reference();
	    outlet.setLayout(root);
		
		Loop execution = new Loop();
		root.addChild(execution);
		
		// define file-local variables
		Variable iterationVar = nameGenerator.createNamedLocal(ITER_PREFIX, TEMP_NAME);
		Variable argNode = nameGenerator.createNamedLocal(ARG_PREFIX, TEMP_NAME);
		// The two locals are both set as the loop's head and back and added as its first two
		// children, before the block.
		execution.setHead(iterationVar);
		execution.setBack(argNode);
		
		// outlet parameters
		execution.addChild(iterationVar);
		execution.addChild(argNode);
		
		// outlet block
		Block2 block = new Block2();
		// The block is both the loop's info and its third child.
		execution.setInfo(block);
		
		execution.addChild(block);
		
		// Produces one tag and one invocation per entry, in list order; a call site listed twice
		// yields two tags and two calls with the same name.
		for (Entry<String, Template> entry : entries) {
			Template callSite = entry.getValue();
			NamedItemSet edge = new NamedItemSet();
			edge.setName(callSite.getName());
			edge.addItem(callSite);
			outlet.addTag(edge);
			
			MacroInvocation callExpr = new MacroInvocation();
			callExpr.setExpansion(callSite);
			callExpr.setCallee(edge);
			Variable innerExpr = new Variable();
			innerExpr.setName(callSite.getName());
			// The invocation declares a plain variable named after the call site, the same name
			// the tag carries.
			callExpr.setDeclaration(innerExpr);
			block.addChild(callExpr);
		}
		
		// A default node always closes the block, so even with no entries the block has one child.
		block.addChild(new DefaultNode());
		return outlet;
	}
	
	/**
	 * Returns the live list; changes made through it skip the timestamp pruning done in addEntry.
	 */
	public List<Entry<String, Template>> getEntries() {
		return this.entries;
	}

	@Override
	public Object evaluate() {
		return createOutletBody();
	}

}
