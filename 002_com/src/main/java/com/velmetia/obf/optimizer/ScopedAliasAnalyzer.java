package com.velmetia.obf.optimizer;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expression;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.util.ContentEntry;
import com.velmetia.obf.util.ChainedIterator;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.ast.Template;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Tracks the bindings and references of the variables of a template per
 * scope and marks variables that are read or written through other
 * expressions.
 */
public class ScopedAliasAnalyzer extends LayoutVisitor<ScopedAliasAnalyzer.State>
{
	/**
	 * A rule recorded in a scope so that variables visited later, or in other indexed branches,
	 * can still be matched against it. location is the name a candidate must contain to match.
	 */
	class PendingRule
	{
		final Literal location;
		final Expressible target;
		final RuleDefinition pattern;
		final List<Transform> arguments;
		
		PendingRule(
				Literal name, 
				Expressible node, 
				RuleDefinition pattern,
				List<Transform> arguments)
		{
			this.location = name;
			this.target = node;
			this.pattern = pattern;
			this.arguments = arguments;
		}
	}
	
	/**
	 * Scopes form a tree, and a child registers with its parent when created. Every visitor that
	 * opens child scopes folds their lists into the parent and clears its children before
	 * returning. The asserts in visitBlock and visitFunction rely on this.
	 */
	class Scope
	{
		final Scope parent;
		final List<Scope> children = new ArrayList<Scope>();
		final List<Variable> bindings = new ArrayList<Variable>();
		final List<Expressible> refs = new ArrayList<Expressible>();
		final List<PendingRule> rules = new ArrayList<PendingRule>();
		
		Scope(Scope parent)
		{
			this.parent = parent; 
			if (this.parent != null)
			{
				this.parent.children.add(this);
			}
		}
	}
	
	/**
	 * Per-visit state. visitTemplate saves and restores all four fields around each template.
	 */
	class State
		extends BaseSetContainer
	{
        /**
         * The outer-scope
         */
        Scope outerScope;
        
        /**
         * The currently active scope:
         */
        Scope currentScope;
        
        /**
         * The block that heads the current scope
         */
        Loop currentBlock;
        
        /**
         * True if we're in a statement:
         */
        boolean inStatement;
        
		State(ErrorReporter reporter)
		{
			super(reporter);
		}
	}
	
	@Override
	public BaseSetContainer createContainer(ErrorReporter reporter)
	{
		return new State(reporter);
	}

	@Override
	public void assign(
							     Template page,
							     State context)
	{
		//
		// Create a new scope and set it as current:
		//
		Scope saveOuter = context.outerScope;
		// The old values are saved so that a nested template does not leave its scopes in the
		// enclosing visit.
		Scope saveCurrent = context.currentScope;
		Loop saveLoop = context.currentBlock;
		boolean saveStatement = context.inStatement;
		
		// Each template starts from a fresh root scope, outside any block and outside any
		// statement.
		context.outerScope = new Scope(null);
		context.currentScope = context.outerScope;
		context.currentBlock = null;
		context.inStatement = false;
		
		//
		// Visit the page:
		//
		super.assign(page, context);
		
		//
		// Revert the outer/current scopes:
		//
		context.outerScope = saveOuter;
		context.currentScope = saveCurrent;
		context.currentBlock = saveLoop;
		context.inStatement = saveStatement;
	}
	
	@Override
	public void visit(
								 MacroInvocation pageCall,
								 State context)
	{
		// Macro invocations are not descended into. visitVariable and visitAssignment also return
		// early for direct macro parameters.
		return;
	}
	
	@Override
	public void visit(
    								IfStatement node,
    								State context)
    {
		// checkIndex turns on the constant-index pass. Only then are branches paired with the
		// number their condition compares against.
		boolean checkIndex = node.isElseIfAllowed();
		
	 	//
  		// Pairs of a constant index and the scope of the branch
  		// it selects:
  		//
  		List<Map.Entry> list = new ArrayList<Map.Entry>();
  		
  		//
        // The outer-scope for the statement:
        //
        Scope outerScope = context.currentScope;
        
		//
		// Visit the condition of the if statement in the outer scope:
		//
		this.visit(node.getTerm(), context);	
	        
        //
        // The body gets its own scope:
        //
        context.currentScope = new Scope(outerScope);
	        
        Integer index;
        if (checkIndex)
		{
			//
			// The condition compares a variable with a constant, so
			// we add that as a 'candidate':
			//
        	index = getConstantIndex(node.getTerm());
        	if (index != null)
        	{
				// Only a condition of the form variable == number gives an entry. Other branches
				// still get a scope but take no part in the cross-index pass.
				list.add(
                                   new ContentEntry(
                                           index,
                                           context.currentScope));
        	}
		}
	        
		//
		// Visit the body:
		//
		this.visit(node.getCondition(), context);	
        
        //
        // Iterate through the else-if branches and visit them:
        //
        int statementCount = 1;
        // Each else-if condition is visited back in the outer scope, and its body in a new sibling
        // scope. statementCount counts the scopes created under outerScope, which the assert below
        // compares with its children.
        for(Iterator iter = node.elseIfStatementIterator(); iter.hasNext(); )
        {
    	    PairNode pair = (PairNode) iter.next();
            
    	    //
    	    // The condition is visited in the outer scope:
    	    //
    	    context.currentScope = outerScope;
    	    this.visit(pair.getSecond(), context);
            
    	    statementCount++;

            //
            // Create a new scope for the branch:
            //
            context.currentScope = new Scope(outerScope);
    	    
    	    //
    	    // Do we have a constant index? If so, then add the constant 
    	    // and the current scope to the list keeping track of all the indices:
    	    //
    	    if (checkIndex)
    		{
    			index = getConstantIndex(pair.getSecond());
            	if (index != null)
            	{
                    list.add(new ContentEntry(
                                                        index, 
                                                        context.currentScope));
            	}
    		}
            
            //
            // Now visit the body:
            //
            this.visit(pair.getFirst(), context);
        }
        
        //
        // If we have an else-statement then visit it:
        //
    	LinkedPair pair = node.getElseStatement();
        if (pair != null)
    	{
            statementCount++;
            
    		//
    		// Add another scope for the else part.
    		//
    		context.currentScope = new Scope(outerScope);
            this.visit(pair.getFirst(), context);
    	}
		
    	if (checkIndex)
    	{
            //
            // Apply the rules of each indexed branch to the bindings and
            // references of the branches with another index:
            //
    		Iterator<Map.Entry> iterator = list.iterator();
    		
            for(; iterator.hasNext(); )
            {
            	// Cross-index pass: each rule from the branch with index A is matched against the
            	// bindings and references of every branch with another index B. A rule built from
            	// the matches is added to the rule's target, tagged with B. Example: branches for
            	// 1 and 2, where a rule from branch 1 matches a reference in branch 2, give that
            	// target a rule for index 2.
            	Map.Entry me = iterator.next();
            	Integer myIndex = (Integer) me.getKey();
            	
            	Scope myRules = (Scope) me.getValue();
            	List<PendingRule> mine = myRules.rules;
            	
            	if (mine.isEmpty())
            	{
            		continue;
            	}
            	
            	for(Iterator<Map.Entry> it = list.iterator(); 
            		it.hasNext(); )
            	{
            		Map.Entry otherEntry = it.next();
            		Integer otherIndex = (Integer) otherEntry.getKey();
					if (myIndex.equals(otherIndex))
            		{
            			continue;
            		}
					
					Scope other = (Scope) otherEntry.getValue();
            		
            		for (Iterator<PendingRule> i = mine.iterator(); i.hasNext(); )
            		{
            			PendingRule rule = i.next();

						List<Expressible> expressions = new ArrayList<Expressible>();
                        
                        //
                        // Iterate through all the bindings of the other scope:
                        //
						this.collectMatches(rule, other.bindings.iterator(), false, expressions);
						
                        //
                        // Iterate through all references of the other scope:
                        //
                        this.collectMatches(rule, other.refs.iterator(), true, expressions);
                        
                        // Bindings are matched with the binding flag false and references with
                        // true, the same split that matchesRule makes between single and multiple
                        // targets.
                        if (expressions.size() == 0)
                        {
                        	continue;
                        }
                        
                        //
                        // Create a new rule using the definition type
                        //
                        Rule rule2 = 
			                rule.pattern.createRule(
									        expressions,
									        rule.location,
									        rule.arguments);
                        
                        //
                        // Add the rule for the other index to the target:
                        //
                        rule.target.addIndexedCitation(rule2, otherIndex);                            	
            		}
            	}
            }
    	}
		
		//
		// Now merge all the scopes of the if-statement into the outer scope:
		//
		assert(outerScope.children.size() == statementCount);

		// The branches' refs, bindings and rules move into the outer scope and the children are
		// dropped, so later code sees the whole if statement as one scope. outerScope must have
		// had no children before the statement, and no branch may leave a child behind.
		for(Iterator<Scope> iter = outerScope.children.iterator(); iter.hasNext(); )
		{
			Scope child = iter.next();
			
			//
			// Children do not have grandchildren
			//
			assert(child.children.size() == 0);
			
			outerScope.refs.addAll(child.refs);
			outerScope.bindings.addAll(child.bindings);
			outerScope.rules.addAll(child.rules);
		}
		
		//
		// Remove all the children:
		//
		outerScope.children.clear();
		
		//
		// Set the current scope:
		//
		context.currentScope = outerScope;
    }
	
    /**
     * Collects matches between a rule and expressions.
     * 
     * @param rule The rule that will be used to find matches
     * @param iterator The expressions that might be matched
     * @param binding
     * 		  <code>true</code> if the expressions are references,
     * 		  <code>false</code> if they are bindings.
     * @param list
     * 		  The list of targets that have matched the rule.
     * 
     * @return The list of targets that have matched the rule.
     */
    private List<Expressible> collectMatches(
    										 PendingRule rule,
											 Iterator<? extends Expressible> iterator,
											 boolean binding,
											 List<Expressible> list)
	{
		// Matches are stored as the root of their expression, so a rule points at the whole
		// top-level expression, not at the matched sub-node. The list passed in is filled and also
		// returned.
		while (iterator.hasNext())
		{
			//
			// See if the expression matches the rule:
			//
			Expressible node = iterator.next();
			if (!this.matchesRule(rule, node, binding))
			{
				continue;
			}
			
			node = this.rootOf(node);
			list.add(node);
		}
		
		return list;
	}
    

	@Override
	public void visit(Loop node, State context)
	{
		//
		// Create a scope for the block of code:
		//
        Loop saveBlock = context.currentBlock;
		Scope current = context.currentScope;
		// The block scope becomes the last child of the current scope; earlier branch scopes of an
		// enclosing if statement may precede it.
		Scope local = new Scope(current);

		//
        // Set the node as the current block:
        //
        context.currentScope = local;
        context.currentBlock = node;
        
		//
		// Now visit the label and the body of the node and scan for
		// expressions and bindings.
		//
        StringValueNode label = node.getTail();
        if (label != null)
        {
        	this.visit(label, context);
        }
        
		this.visit(node.getInfo(), context);
		
		assert current.children.size() >= 1;
		assert current.children.get(current.children.size() - 1) == local;
		
		//
		// The local scope should have no children:
		//
		assert(local.children.size() == 0);
		
		//
		// Now iterate through all the references and see if some of
		// the variables from outside the block are linked:
		//
		Iterator<Expressible> list = this.collectDescendants(local);
		
		// Each variable in the block whose root lies outside the block is paired with every other
		// such variable that contains it. collectDescendants is called again for the inner loop
		// because a chained iterator is used up after one pass. The work grows with the square of
		// the references in the block.
		for(Iterator<Expressible> iter = list; iter.hasNext(); )
		{
			Expressible ref = iter.next();
			
			Variable binding = null;
			
			//
			// Is the node a variable?
			//
			if (ref instanceof Variable)
			{
				//
				// Only variables whose root is outside the block
				// are of interest:
				//
				binding = (Variable) ref;
				
				// A variable whose root belongs to this block is local to it and is not linked
				// here.
				if (this.rootOf(ref).getAttribute() == node)
				{
					continue;
				}
			}
			else
			{
				continue;
			}
			
			//
			// Now search for references within the local scope that
			// refer to the binding:
			//
			Iterator<Expressible> refs = this.collectDescendants(local);
			for(Iterator<Expressible> i = refs; i.hasNext(); )
			{
				Expressible n = i.next();
				if (binding == n)
				{
					continue;
				}
				
				//
				// Is the expression a variable?
				//
				if (!(n instanceof Variable))
				{
					continue;
				}
				
				//
				// Skip references whose root lies in the block
				// we are processing:
				//
				Expressible root = this.rootOf(n);
				if (root.getAttribute() == node)
				{
					continue;
				}
				
				//
				// Does the reference link to the binding?
				//
				if (!TreeUtils.containsNode(n, binding, false))
				{
					continue;
				}
				
				// The binding gets an alias only when the containing root is an Expression, but it
				// is made required either way.
				setAliasIfAssign(binding, root);
				
				binding.setFlagK(true);
			}
		}
		
		//
		// Flush the references from the local scope into this one:
		//
		current.refs.addAll(local.refs);
		
		//
		// Flush the binding as well:
		//
		current.bindings.addAll(local.bindings);
		
		//
		// Finally, flush out the rules.
		//
		current.rules.addAll(local.rules);
		
		//
		// Remove the block scope and reset the current scope:
		//
		current.children.remove(local);
        // local was flushed into current and removed from its children; other child scopes stay.
        context.currentScope = current;
        context.currentBlock = saveBlock;
	}

	@Override
	public void visit(
									   Expression node,
									   State context)
	{
		//
		// Visit the children node:
		//
		super.visit(node, context);
		
		//
		// An assignment that is a macro-call parameter is not processed
		// further:
		//
		TreeNode parent = node.getParent();
		// Assignments passed directly as macro parameters are not tracked.
		if (parent instanceof MacroInvocation)
		{
			return;
		}
		
		
		// Assignments are expected only while a statement is being visited; anywhere else this
		// throws.
		if (!context.inStatement)
		{
			throw new IllegalStateException();
		}
		
		//
		// Iterate through all the references in the scope that the
		// assignment cannot reach:
		//
		Iterator<Expressible> iterator = this.allReferences(context.currentScope);
		for(; iterator.hasNext(); )
		{
			Expressible ref = iterator.next();
			
			// Visible references reachable from the assignment are skipped. For the rest, one
			// contained in the assignment is marked modified, and a variable records the
			// assignment's name. An assignment not yet required becomes required when such a
			// reference contains it.
			if (TreeUtils.isReachable((TreeNode) ref, node))
			{
				continue;
			}
			
			if (TreeUtils.containsNode(node, ref, false))
			{
				ref.setFlagJ(true);
				
				if (ref instanceof Variable)
				{
					((Variable)ref).addDirectReference(node.getCache());
				}
			}
			
			if (!node.isFlagJ())
			{
				//
				// Does the reference node contain the assignment?
				//
				boolean contains = TreeUtils.containsNode(ref, node, false);
				if (contains)
				{
					node.setFlagJ(true);
				}
			}
		}
		
		//
		// Also find any variable bindings that are in scope with this
		// assignment:
		//
		Iterator<Variable> bindings = this.allBindings(context.currentScope);
		for(; bindings.hasNext(); )
		{
			Variable binding = bindings.next();
			
			// Visible bindings reachable from the assignment are skipped. The rest are marked
			// modified when the assignment contains them.
			if(TreeUtils.isReachable(binding, node))
			{
				continue;
			}
			
			//
			// Does the assignment contain the binding?
			//
			boolean contains = TreeUtils.containsNode(node, binding, false);
			if (contains)
			{
				binding.setFlagJ(true);
			}
		}
		
		//
		// We have to add the assignment as a reference:
		//
		context.currentScope.refs.add(node);
	}

	@Override
	public void visit(
									Assignment node,
									State context)
	{
		//
		// Visit the binding:
		//
		this.visit(node.getVariable(), context);		

		//
		// Now visit the value
		//
		this.visit(node.getValue(), context);
	}

	/**
	 * inStatement decides whether visited variables count as references or as bindings. It is
	 * restored afterwards, so a nested statement keeps the flag of the enclosing one.
	 */
	@Override
	public void visit(TermWrapper node,
									   State context)
	{
		//
		// Set that we are visiting a statement:
		//
		boolean saveStatement = context.inStatement;
		context.inStatement = true;
		
			//
			// Now visit the actual statement:
			//
			super.visit(node, context);	
	
		context.inStatement = saveStatement;
	}
	
	/**
	 * Provides an iterator over the references of a scope and its parents.
	 * 
	 * @param scope The scope for which we are looking for expressions.
	 * 
	 * @return The iterator.
	 */
	private final Iterator<Expressible> allReferences(Scope scope)
    {
    	ChainedIterator result = 
    		new ChainedIterator(
    				new Iterator[0]);
    	
    	//
    	// Iterate up until there is no parent:
    	//
    	while(scope != null)
    	{
    		// The current scope's refs are chained first, then each parent's refs up to the root.
    		// The lists are iterated live, so the loops that use this iterator must not add to
    		// them.
    		Iterator<Expressible> iter = scope.refs.iterator(); 
    		result.append(iter);
    		
    		scope = scope.parent;
    	}
    	
    	return result;
    }
	
	/**
	 * Provides an iterator over the bindings of a scope and its parents.
	 * 
	 * @param scope The scope for which we are looking for bindings.
	 * 
	 * @return The iterator.
	 */
	private final Iterator<Variable> allBindings(Scope scope)
    {
    	ChainedIterator result = 
    		new ChainedIterator(
    				new Iterator[0]);
    	
    	//
    	// Iterate up until there is no parent:
    	//
    	while(scope != null)
    	{
    		Iterator<Variable> iter = scope.bindings.iterator(); 
    		result.append(iter);
    		scope = scope.parent;
    	}
    	
    	return result;
    }
    
	/**
	 * Collects the references of a scope and all its descendants.
	 * 
	 * @param scope The scope itself.
	 * 
	 * @return An iterator over the references.
	 */
	private final Iterator<Expressible> collectDescendants(Scope scope)
	{
    	ChainedIterator result = 
    		new ChainedIterator(
    				new Iterator[0]);
    	Stack<Scope> scopes = new Stack<Scope>();
    	
    	//
    	// Push the scope on:
    	//
    	scopes.add(scope);
    	
    	while(!scopes.isEmpty())
    	{
    		// Depth-first over the scope tree, starting with the scope itself. The order is not
    		// the source order.
    		scope = scopes.pop();
        			
    		Iterator<Expressible> iter = scope.refs.iterator(); 
    		result.append(iter);

    		//
    		// Add all the children:
    		//
    		scopes.addAll(scope.children);
    	}
    	
    	return result;	
	}

	/**
	 * Provides an iterator over the pending rules of a scope and its parents.
	 * 
	 * @param scope The scope for which we are looking for rules.
	 * 
	 * @return The iterator.
	 */
	private final Iterator<PendingRule> allRules(Scope scope)
    {
    	ChainedIterator result = 
    		new ChainedIterator(
    				new Iterator[0]);
    	
    	//
    	// Iterate up until there is no parent:
    	//
    	while(scope != null)
    	{
    		Iterator<PendingRule> iter = scope.rules.iterator(); 
    		result.append(iter);
    		
    		scope = scope.parent;
    	}
    	
    	return result;
    }

	@Override
	public void visit(
									  Variable node,
									  State context)
	{
		//
		// A variable that is a macro-call parameter is not processed
		// further:
		//
		TreeNode parent = node.getParent();
		if (parent instanceof MacroInvocation)
		{
			return;
		}
		
		Literal name = node.getCache();
		
		//
		// Iterate through the references and see if any of them has
		// the variable:
		//
		Iterator<Expressible> iterator = 
				this.allReferences(context.currentScope); 
		for(; iterator.hasNext(); )
		{
			Expressible param = iterator.next();
			
			//
			// The variable is contained in the reference:
			//
			if (TreeUtils.containsNode(param, node, false))
			{
				// A visible reference containing this variable makes it required. If that
				// reference's root is an Expression, the variable also gets an alias for the
				// root's name.
				this.bindAlias(node, param);
				node.setFlagK(true);
			}
			

			//
			// A variable reference with the same name:
			//
			if (name == param.getCache())
			{
				// An earlier reference with the same name object is marked modified when the new
				// occurrence is in a statement, and redefined when it is a binding.
				if (param instanceof Variable)
				{
					Variable var = (Variable)param; 
					
					if (context.inStatement)
					{
						var.setFlagJ(true);
					}
					else
					{
						var.setNested(true);
					}
				}
			}
		}
		
		//
		// Iterate through the bindings and see if any of them has
		// the same name as the variable:
		//
		Iterator<Variable> bindings = this.allBindings(context.currentScope);
		for(; bindings.hasNext(); )
		{
			Variable param = bindings.next();
			
			if (name == param.getCache())
			{
				// The same rule applies to earlier bindings with this name, and the new variable
				// is marked bound.
				node.setCyclicFlag(true);
			
				if (context.inStatement)
				{
					param.setFlagJ(true);
				}
				else
				{
					param.setNested(true);
				}
			}
		}
		
		//
		// Add the reference:
		//
		if (context.inStatement)
		{
			// Inside a statement the variable is stored as a reference, outside it as a binding.
			// This choice also decides which pending rules can match it.
			context.currentScope.refs.add(node);
		}
		else
		{
			context.currentScope.bindings.add(node);
		}
		
		//
		// Is the variable from outside the current block?
		//
		if (node.getAttribute() != context.currentBlock)
		{
			// At template level currentBlock is null, so there any variable that has a block
			// counts as external.
			if (context.inStatement)
			{
				node.setReadOnly(true);
			}
			else
			{
				node.setFlagged(true);
			}
		}
		
		//
		// See if the variable needs to participate in any of the rules
		// that have already been processed:
		//
		this.applyRules(node, context);
		
		//
		// Now process the rule pattern of the variable, if any
		//
		this.applyPattern(node, context);
	}
	
	private void bindAlias(
								   Variable factor,
								   Expressible param)
	{
		param = this.rootOf(param);
		setAliasIfAssign(factor, param);
	}

	private void setAliasIfAssign(
									 	  Variable var,
									 	  Expressible param)
	{
		if (param instanceof Expression)
		{
			var.addIndirectReference(param.getCache());
		}
	}
		
	/**
	 * Applies the pending rules of the current scope and its parents to
	 * a variable.
	 * 
	 * @param ref The variable.
	 * @param context The state holding the current scope.
	 */
	private void applyRules(
									Variable ref,
									State context)
	{
        // Pending rules from this scope and its parents whose location the variable contains each
        // produce a new rule. It is built from the pending rule's target and added to the
        // variable's root.
        Iterator<PendingRule> iter = this.allRules(context.currentScope);
        
        boolean inStatement = context.inStatement;
        for(; iter.hasNext(); )
        {
        	PendingRule rule1 = iter.next();
        	
        	//
        	// Is the rule applicable:
        	//
        	if (!this.matchesRule(rule1, ref, inStatement))
        	{
        		continue;
        	}
        	
  	        //
 	           // Create a new rule using the definition type
 	           //
 	           Rule rule2 = 
 	               rule1.pattern.createRule(
 							        rule1.target,
 							        rule1.location,
 							        rule1.arguments);
 	           
 	           //
 	           // Add the rule to the root of the variable:
 	           //
 	           Expressible root = this.rootOf(ref); 	           
 	           root.addCitation(rule2);  
        }
	}

	/**
	 * Applies the rule pattern of a variable, if any, to the matching
	 * variables in the current or any parent scope.
	 * 
	 * @param ref
	 *             The variable that will participate in the rule application.
	 */
	private void applyPattern(
									  Variable ref,
									  State context)
	{
        //
        // Get the pattern for a reference.  If none is 
        // found, then no rule applies
        //
        RuleDefinition pattern = this.getPatternFor(ref);
        // A rule definition for the variable, an expression to attach rules to, and a target are
        // all needed. If any is missing, nothing is applied.
        if (pattern == null)
        {
            return;
        }
        
        //
        // The expression the rules will be added to:
        //
        Expressible adjusted = pattern.adjust(ref, context.inStatement);
         
        //
        // Nothing? Nowhere to go
        //
        if (adjusted == null)
        {
            return;
        }
        
        //
        // The target of the pattern:
        //
        Expressible target = pattern.targetOf(ref);
        if (target == null)
        {
            return;
        }
                
        this.propagatePattern(
										 adjusted,
										 target,
										 pattern,
										 new ArrayList<Transform>(),
										 ref,
										 context);
		
	}
	
	/**
	 * @return
	 * 		The rule pattern of the variable, if any is present.
	 */
	private RuleDefinition getPatternFor(Expressible var)
	{
		if (!(var instanceof Variable))
		{
			return null;
		}
		
		FeatureBinding features = 
						((Variable)var).getKind();
		
		if (features == null)
		{
			return null;
		}
		
		FeatureHandler handlers = 
							features.getFeatureHandler();
		// Definitions are looked up by the variable's feature handler. A handler without an entry
		// yields null and so no pattern.
		return ReversePlugin.getInstance().getReverseEvaluators().getFeatureHandlers().get(handlers);
	}
	
	/**
	 * @param adjusted
	 * 		The expression the created rules are added to.
	 * @param target
	 * 		The current target
	 * @param pattern
	 * 		The rule definition.
	 * @param transforms
	 * 		The transforms collected along the chain of targets.
	 * @param var
	 * 		The variable reference that is affected by the pattern
	 * 		if applied.
	 */
	private void propagatePattern(
										  Expressible adjusted,
										  Expressible target,
										  RuleDefinition pattern,
										  List<Transform> transforms,
										  Variable var,
										  State context)
	{
        //
        // If the target has a pattern with a transform, follow its target:
        //
        RuleDefinition handler2 = this.getPatternFor(target);
        // When the target has its own pattern with a transform, the chain is followed first to
        // that pattern's target with the transform appended. It ends at a target lacking a
        // pattern, a transform or a next target. Each transform is put at the front of the copy:
        // t1, t2, t3 give [t1], then [t2, t1], then [t3, t2, t1].
        if (handler2 != null)
        {
        	Transform transform = handler2.getTransform();
            if ( transform != null)
            {
                Expressible target2 = handler2.targetOf((Variable) target);
                if (target2 != null)
                {
                	List<Transform> chained = 
														new ArrayList<Transform>(transforms);
                	chained.add(0, transform);
                
			        this.propagatePattern(
												 adjusted,
												 target2,
												 pattern,
												 chained,
												 var,
												 context);
                }
             }
        }        
        
        List<Expressible> matches = new ArrayList<Expressible>();
        
        //
        // Search the references that contain the target:
        //
        if (pattern.allowsMultipleTargets())
        {
            // References are searched only for patterns that allow multiple targets, and bindings
            // only for patterns that allow a single target. The variable itself is excluded, and
            // matches are stored as their expression roots.
            Iterator<Expressible> iterator = this.allReferences(context.currentScope);
            for(; iterator.hasNext(); )
            {
                Expressible ref2 = iterator.next();
            
                //
                // The variable itself is skipped:
                //
                if (ref2 == var)
                {
                    continue;
                }
                
                //
                // See if the reference contains the target:
                //
                boolean found = TreeUtils.containsNode(
                                        ref2,
                                        target,
                                        true);
                if (!found)
                {
                    continue;
                }
                
                ref2 = this.rootOf(ref2);
                matches.add(ref2);
            }
        }
        
        //
        // Search the bindings that contain the target:
        //
        if (pattern.allowsSingleTarget())
        {
            Iterator<Variable> iterator = this.allBindings(context.currentScope);
            for(; iterator.hasNext(); )
            {
                Variable ref2 = iterator.next();

                if (ref2 == var)
                {
                    continue;
                }
                
                //
                // See if the binding contains the target:
                //
                boolean found = TreeUtils.containsNode(
                									ref2,
                									target,
                									true);
                if (!found)
                {
                    continue;
                }
                
                matches.add(this.rootOf(ref2));
            }
        }
        
        //
        // Create a new rule:
        //
        Literal location = target.getCache();
        // A rule is attached to the adjusted expression only when something matched.
        if (matches.size() > 0)
        {
    	    Rule rule = 
    	        pattern.createRule(
    						        matches,
    						        location,
    						        transforms);
    	    
    	    adjusted.addCitation(rule);            
        }
        
        // The pending rule is recorded even with no matches, so later variables (applyRules) and
        // sibling indexed branches can still match it.
        PendingRule r = new PendingRule(location, adjusted, pattern, transforms);
        context.currentScope.rules.add(r);
	}
	
	private boolean matchesRule(
								  		PendingRule rule, 
								  		Expressible param,
								  		boolean inStatement)
	{
		//
		// Is the rule applicable:
		//
		boolean valid = false;

        // A reference needs a pattern that allows multiple targets, and a binding one that allows
        // a single target. After that, the parameter must contain the rule's location.
        if (inStatement)
        {
            //
            // Can the rule be applied to a reference?
            //
            valid = rule.pattern.allowsMultipleTargets();
        }
        else
        {
            //
            // Can the rule be applied to a binding?
            //
            valid = rule.pattern.allowsSingleTarget();
        }
        if (!valid)
        {
        	return false;
        }
        
		//
		// Is the rule within the location?
		//
		return TreeUtils.containsKey(param, rule.location, true);
	}
    
	/**
	 * @return the root of an expression: the topmost node up the hierarchy
	 * whose parents are all expressions.
	 */
	private Expressible rootOf(Expressible node)
	{
		// Climbs while the parent is still Expressible. The first node whose parent is not
		// Expressible, or is null, is the root.
		TreeNode current = (TreeNode) node;
		
		while (true)
		{
			TreeNode parent = current.getParent();
			if (!(parent instanceof Expressible))
			{
				return (Expressible) current;
			}
			current = parent;
		}
	}
	
	public static Integer getConstantIndex(TermWrapper node)
	{
		// Only the form variable == number, with the variable on the left, gives an index; swapped
		// operands give null. A number with a fraction is truncated by intValue, for example 2.7
		// gives 2.
		Expressible operand = node.getOperand();
		if (!(operand instanceof EqualsOperator))
		{
			return null;
		}
		
		EqualsOperator comparison = (EqualsOperator) operand;
		
		//
		// See if the left node is a variable reference
		// and the right a number:
		//
		Expressible left = comparison.getLeftOperand();
		Expressible right = comparison.getRightOperand();
		
		if (!(left instanceof Variable) || 
				!(right  instanceof NumberLiteral))
		{
			return null;
		}
		
		Variable var = (Variable)left;
		FeatureBinding features = var.getKind();
		if (features == null)
		{
			return null;
		}
		
		//
		// Only variables bound to the state handler are indexed:
		//
		MemberFragmentTupleAccessor naming = CodegenPlugin.getDefault().getGenerationHelper();
		
		// Only variables bound to the state handler count; handlers are compared by identity.
		if (features.getFeatureHandler() != naming.getPartIdField())
		{
			return null;
		}

		
		return ((NumberLiteral)right).getNumber().intValue();
	}
}
