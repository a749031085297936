/*
 * Walks a tree, finds where the left-hand side of an assignment is used again later, and records
 * those uses as mutable. Each visit override casts the shared container to NodeSet and hands off
 * to a check method. That NodeSet is the shared state: it tracks which templates have been seen
 * and collects variables that act as aliases. Assignments and template conventions add variables
 * to the set, and later term wrappers that read any of them are flagged and marked. Findings go
 * onto the assignment as MutableWarning annotations, as temporary flags, or as flagQ on term
 * wrappers.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.MutableAssignmentConvention;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Block2;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.VariableTerm;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.cache2.NodeSet;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.mapping.StrategyLoader;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.visitor.LayoutVisitor;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.warning.MutableWarning;
import com.velmetia.obf.warning.Warning;

import java.util.Iterator;

/**
 * Lets handle assignments here and enliste them as mutable lhs assignments in a scope
 */

public class MutabilityChecker extends LayoutVisitor
{

	/**
	 * Adds a message-less MutableWarning to the assignment for each child of the block that
	 * contains the assignment's lhs. A null block returns at once, and a null assignment leaves
	 * every child non-mutable.
	 */
	private void checkMutableChildren(Block2 block, Assignment assignment)
	{

		Variable lhs = null;

		if(assignment != null)
		{
			lhs = assignment.getVariable();
		}

		if(block == null)
		{
			return;
		}

		Iterator children = block.nodeIterator();

		Expressible child = null;

		boolean isMutable = false;

		while(children.hasNext())
		{
			child = (Expressible)children.next();

			// The assignment != null test short-circuits first, so TreeUtils.contains only runs
			// with the lhs of a real assignment.
			isMutable = assignment != null && child != null &&
				TreeUtils.contains(child,lhs);

			if(isMutable)
			{
				MutableWarning warning = new MutableWarning();

				warning.setOwner(child);

				assignment.addAnnotation(warning);

			}

			// Only term wrappers are flagged and have their operand tree marked; other mutable
			// children get just the warning.
			if(isMutable && child instanceof TermWrapper)
			{
				((TermWrapper)child).setFlagQ(true);

				markNodeTree(((TermWrapper)child).getOperand());

			}
		}

	}

	/**
	 * Every visit method casts its container to NodeSet, so this factory must keep handing out
	 * that type.
	 */
	@Override
	public BaseSetContainer createContainer(ErrorReporter er)
	{
		return new NodeSet(er);
	}

	public void markConventionLhs(Template node, NodeSet ns)
	{

		// add returns false when the template is already among the elements, so a template reached
		// a second time is skipped.
		if(!ns.getElements().add(node))
			//each template is processed only once
		{
			return;
		}

		// This setting is off by default. When it is off, the template is recorded as seen, but
		// its conventions and layout are left alone.
		if(!services.getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates",false))
		{
			return;
		}

		NodeSet target = null;

		Convention cv = null;

		Variable var = null;

		if(ns instanceof NodeSet)
		{
			target = ns;

			if(node != null)
			{
				// Each attribute value is cast to Convention. Only MutableAssignmentConvention
				// entries add their non-null variable, which then counts as an alias for the rest
				// of the walk.
				for(Iterator states = node.attributeValues(); states.hasNext();)
				{
					cv = (Convention)states.next();

					if(cv instanceof MutableAssignmentConvention)
					{
						var = ((MutableAssignmentConvention)cv).getAssignment();

						if(var != null)
						{
							target.addItem(var);

						}

					}
				}
			}
		}

		if(node != null)
		{
			Reference layout = node.getLayout();

			// The layout is visited with the same set, so the variables just collected are visible
			// while it is walked.
			if(layout != null) visit(layout,target);
		}

	}

	/**
	 * Tests each node reached after the assignment against its lhs (lhs0), branching on node type:
	 * Variable, Assignment, IfStatement, PairNode, Loop. Every branch that applies ends in
	 * continue, so at most one of them handles a node. When the walk ends, lhs0 becomes an alias
	 * only if the assignment carries any MutableWarning, including one added by an earlier call.
	 */
	private void checkAssignmentChain(Assignment node,NodeSet aliases)
	{

		boolean isMutable = false;

		boolean isPermitted = false;

		Variable lhs0 = null;

		Variable var = null;

		Variable lhs1 = null;

		Expressible expr = null;

		TreeNode next = node;

		TermWrapper tw = null;

		Expressible cond = null;

		Block2 body = null;

		Loop loop = null;

		Variable head = null;

		Expressible graph = null;

		if(next != null && node != null)
		{
			lhs0 = node.getVariable();
		}

		// Moves to the next sibling, or climbs to the parent when there is none. The walk ends
		// when null comes back.
		while((next = next.getNextSiblingOrParent()) != null)
		{
			isMutable = false;

			if(next instanceof Variable)
			{
				var = (Variable)next;

				// A later variable that contains lhs0 makes the assignment temporary and adds a
				// definite warning.
				if(node != null && var != null && TreeUtils.contains(var,lhs0))
				{
					MutableWarning warning = new MutableWarning();

					node.setTemporary(true);

					warning.setMessage("The lhs is mutable");

					warning.setOwner(var);

					node.addAnnotation(warning);

				}

				continue;
			}

			isPermitted = false;

			if(next instanceof Assignment)
			{
				Assignment a = (Assignment)next;

				lhs1 = a.getVariable();

				if(lhs1 != null)
				{
					TermWrapper value = a.getValue();

					if(value != null)
					{
						expr = value.getOperand();

						// Self-assignments such as x = x are skipped.
						isPermitted = expr != null && !expr.equals(lhs1);
					}
				}

			}

			if(isPermitted)
			{
				// The target and the value are checked separately. With lhs0 = a, the later line b
				// = a + 1 adds a warning owned by a + 1, and a = c adds one owned by a.
				if(node != null && lhs1 != null && TreeUtils.contains(lhs1,lhs0))
				{
					MutableWarning warning = new MutableWarning();

					node.setTemporary(true);

					warning.setMessage("The lhs is mutable");

					warning.setOwner(lhs1);

					node.addAnnotation(warning);
				}

				if(node != null && expr != null && TreeUtils.contains(expr,lhs0))
				{
					MutableWarning warning = new MutableWarning();

					node.setTemporary(true);

					warning.setMessage("The lhs is mutable");

					warning.setOwner(expr);

					node.addAnnotation(warning);

				}

				continue;
			}

			isPermitted = false;

			if(next instanceof IfStatement)
			{
				IfStatement c = (IfStatement)next;

				body = c.getCondition();

				if(body != null)
				{
					tw = c.getTerm();

					if(tw != null)
					{
						cond = tw.getOperand();

						isPermitted = cond != null;
					}
				}
			}

			if(isPermitted)
			{
				// When the condition body is itself a child of the assignment, the case counts as
				// mutable. Only then does a match make the assignment temporary, and the body's
				// children are not scanned.
				if(node != null && body != null && node.hasChild(body))
				{
					isMutable = true;
				}

				// A condition that reads lhs0 gets the weaker "Maybe" warning. The wrapper is
				// flagged and the condition tree marked whether or not isMutable is set.
				if(node != null && tw != null &&
					cond != null && TreeUtils.contains(cond,lhs0))
				{
					MutableWarning warning = new MutableWarning();

					tw.setFlagQ(true);

					warning.setMessage("Maybe the lhs is mutable");

					warning.setOwner(cond);

					node.addAnnotation(warning);

					if(isMutable) node.setTemporary(true);

					markNodeTree(tw.getOperand());

				}

				// Otherwise each child of the body is checked on its own.
				if(!isMutable)
				{
					checkMutableChildren(body,node);
				}

				continue;
			}

			isPermitted = false;

			// PairNode follows the IfStatement rules, with getFirst as the body and getSecond as
			// the term.
			if(next instanceof PairNode)
			{
				PairNode pair = (PairNode)next;

				body = pair.getFirst();

				if(body != null)
				{
					tw = pair.getSecond();

					if(tw != null)
					{
						cond = tw.getOperand();

						isPermitted = cond != null;
					}
				}
			}

			if(isPermitted)
			{
				if(node != null && body != null && node.hasChild(body))
				{
					isMutable = true;
				}

				if(node != null && tw != null &&
					cond != null && TreeUtils.contains(cond,lhs0))
				{
					MutableWarning warning = new MutableWarning();

					warning.setMessage("Maybe the lhs is mutable");

					tw.setFlagQ(true);

					warning.setOwner(cond);

					node.addAnnotation(warning);

					if(isMutable) node.setTemporary(true);

					markNodeTree(tw.getOperand());
				}

				if(!isMutable)
				{
					checkMutableChildren(body,node);
				}

				continue;
			}

			if(next instanceof Loop)
			{
				loop = (Loop)next;

				head = loop.getHead();

				// A loop whose head has no cache is skipped, and so is one whose info block is a
				// child of the assignment.
				isPermitted = head != null && head.getCache() != null;

				if(isPermitted)
				{
					boolean isChild = false;

					if(node != null && loop != null)
					{
						Block2 info = loop.getInfo();

						isChild = info != null && node.hasChild(info);
					}

					if(!isChild)
					{
						graph = null;

						if(loop != null)
						{
							body = loop.getInfo();

							if(body != null)
							{
								// Matches on the head or the graph add warnings with no message
								// and never make the assignment temporary.
								graph = loop.getGraph();

								if(graph != null)
								{
									head = loop.getHead();
								}
							}
						}

						if(node != null && head != null &&
							TreeUtils.contains(head,lhs0))
						{
							MutableWarning warning = new MutableWarning();

							warning.setOwner(head);

							node.addAnnotation(warning);
						}

						if(graph != null && node != null &&
							TreeUtils.contains(graph,lhs0))
						{
							MutableWarning warning = new MutableWarning();

							warning.setOwner(graph);

							node.addAnnotation(warning);
						}

						checkMutableChildren(body,node);
					}
				}
			}

		}

		//the lhs becomes an alias once a mutable warning was recorded for it

		isPermitted = node != null && aliases != null && lhs0 != null;

		if(isPermitted)
		{
			MutableWarning found = null;

			// The first MutableWarning is enough. Every annotation is cast to Warning along the
			// way.
			for(Iterator annotations = node.annotationIterator();
			annotations.hasNext();)
			{
				Warning w1 = (Warning)annotations.next();

				if(w1 instanceof MutableWarning)
				{
					found = (MutableWarning)w1;

					break;
				}

			}

			if(found == null)
			{
				return;
			}

			aliases.addItem(lhs0);

		}
	}

	//Hides the expression and, recursively, its operands

	private void markNodeTree(Expressible expr)
	{

		// Marks expr, then recurses. For a call it follows only the owner. For a binary expression
		// it follows both operands, but only when both are non-null, differ from each other and
		// differ from the expression itself. For example, a + b marks the sum, a and b, while
		// o.f(x) marks the call and o but not x.
		boolean isPermitted = false;

		Expressible left = null;

		Expressible right = null;

		if(expr != null)
		{
			expr.setMarked(true);
		}

		if(expr instanceof CallNode)
			//only the owner of a call is followed
		{
			markNodeTree(((CallNode)expr).getOwner());

			return;
		}

		if(expr instanceof BinaryExpression)
		{
			BinaryExpression bin = (BinaryExpression)expr;

			left = bin.getLeftOperand();

			if(left != null && !left.equals(bin))
			{
				right = bin.getRightOperand();

				isPermitted = right != null && !right.equals(bin) && !right.equals(left);
			}
		}

		if(!isPermitted)
		{
			return;
		}

		markNodeTree(left);

		markNodeTree(right);
	}


	public void processAssignment(final Assignment a, final NodeSet aliases)
	{

		// The chain check runs first, so an lhs that becomes an alias is already in the set when
		// the children's term wrappers are checked.
		checkAssignmentChain(a,aliases);

		visitChildren((TreeNode)a,(Visitable)aliases);

		if(!ReversePreferences.getInstance().getBoolean(StrategyLoader.USE_CONSTRAINTS_KEY,false))
		{
			return;
		}

	}

	/**
	 * Works only when the term sits in a block whose parent is a Loop. A child of that block is
	 * the loop's (its attribute, by which the parser binds it to each iteration) when it uses the
	 * loop head or the back variable. It is also the loop's when it uses the lhs of a block
	 * assignment whose value reads the head.
	 */
	public void checkAliasing(VariableTerm vt,NodeSet aliases)
	{

		Variable lhs = null;

		Variable back = null;

		Loop loop = null;

		Block2 body = null;

		if(vt != null)
		{
			TreeNode parent = vt.getParent();

			if(parent instanceof Block2)
			{
				body = (Block2)parent;
				//We have to check for iteration variables
				parent = body.getParent();

				if(parent instanceof Loop)
				{
					loop = (Loop)parent;
					lhs = loop.getHead();
					back = loop.getBack();

				}
			}

		}

		// body stays null unless vt sits directly in a block, and then nothing is bound.
		if(body != null)
		{
			for(Iterator children = body.nodeIterator(); children.hasNext();)
			{
				Expressible obj = (Expressible)children.next();

				boolean otherLoop = false;

				boolean b = false;

				Loop owner = null;

				if(obj != null)
				{
					// A non-null attribute is the loop the child already belongs to. A different
					// loop marks it as otherLoop.
					owner = obj.getAttribute();

					if(owner != null && owner != loop)
					{
						otherLoop = true;
					}
				}

				if(TreeUtils.contains(obj,lhs))
				{
					b = true;
				}

				// A child that uses the back variable is bound as well, such as an accumulator
				// updated on each pass.
				if(!b && back != null)//accumulator
				{
					if(TreeUtils.contains(obj,back))
					{
						b = true;
					}
				}

				boolean isDirect = TreeUtils.contains(obj,lhs);

				if(isDirect)
				{
					b = true;
				}

				if(!isDirect && body != null)
				{
					Assignment found = null;

					// Each edge is cast to Assignment, and the search stops at the first one whose
					// lhs the child uses and whose value reads the head. In a loop over i, for
					// example, j = i + 1 binds a child that reads j. found is reset after each
					// miss, so it is non-null only after a break.
					for(Iterator edges = body.edgeIterator(); edges.hasNext();)
					{
						found = (Assignment)edges.next();

						Variable lhs0 = found.getVariable();

						if(lhs0 != null)
						{
							TermWrapper tw = found.getValue();

							if(tw != null)
							{
								Expressible expr0 = tw.getOperand();

								//iterator is referenced in other variable initializers
								if(expr0 != null && !expr0.equals(lhs0) &&
									TreeUtils.contains(obj,lhs0) &&
									TreeUtils.contains(expr0,lhs))
								{
									break;
								}
							}
						}

						found = null;
					}

					if(found != null)
					{
						b = true;
					}
				}

				if(b)
				{
					// A child owned by a different loop is taken over only when that loop is
					// reachable from this one.
					if(obj != null && loop != null && (!otherLoop || TreeUtils.isReachable(loop,owner)))
					{
						obj.setAttribute(loop);
					}

					// Only variables that sit directly in this block and belong to no other loop
					// add their cache to the loop's literals.
					if(!otherLoop && obj instanceof Variable)
					{
						Variable v = (Variable)obj;

						if(body != null && loop != null && body == v.getParent())
						{
							loop.addLiteral(v.getCache());
						}
					}

				}
			}
		}
	}

	public void checkExpression(TermWrapper tw, NodeSet aliases)
	{

		Expressible expr = null;

		Expressible state = null;

		if(tw != null)
		{
			expr = tw.getOperand();
		}

		if(aliases != null && tw != null)
		{

			// Stops at the first alias the operand contains. state is cleared on each miss, so it
			// is non-null only after a hit.
			for(Iterator states = aliases.iterateItems();
			states.hasNext();)
			{

				state = (Expressible)states.next();

				if(TreeUtils.contains(expr,state))
				{
					break;
				}

				state = null;
			}

			if(state != null) //it contains aliased expressions
			{
				tw.setFlagQ(true);

				markNodeTree(expr);

			}

		}


		// Children are visited whether or not an alias matched.
		visitChildren(tw,aliases);

	}

	public  void checkReferences(Loop l,NodeSet aliases)
	{

		Variable lhs = null;

		Block2 body = null;

		if(l != null)
		{
			lhs = l.getHead();

			if(lhs != null)
			{
				body = l.getInfo();
			}
		}

		// Runs only when the loop has both a head and an info block. Edges owned by another loop,
		// with no value, or whose value is the head itself are skipped.
		if(body != null)
		{
			for(Iterator states = body.edgeIterator(); states.hasNext();)
			{
				Assignment a = (Assignment)states.next();

				Loop owner = a.getLoop();

				if(owner != null && !owner.equals(l))
				{
					continue;
				}

				TermWrapper tw = a.getValue();

				if(tw == null)
				{
					continue;
				}

				Expressible e = tw.getOperand();

				if(e == null || e.equals(lhs))
				{
					continue;
				}

				boolean isRemoved = a != null && l != null && TreeUtils.contains(e,lhs);

				// A value that reads the head detaches the assignment from the loop.
				if(isRemoved)
				{
					a.setLoop(null);
				}

				if(!isRemoved && a != null && body != null)
				{
					Assignment other = null;

					Loop otherLoop = null;

					// A value that reads the lhs of another assignment still tied to a loop also
					// detaches. The state seen is the current one, so edge order matters. With i
					// as the head, a = i * 2 is detached first, and b = a + 1 checked afterward
					// then stays.
					for(Iterator others = body.edgeIterator(); others.hasNext();)
					{
						other = (Assignment)others.next();

						if(!other.equals(a))
						{
							Variable otherLhs = other.getVariable();

							if(otherLhs != null)
							{
								otherLoop = other.getLoop();

								if(otherLoop != null && TreeUtils.contains(e,otherLhs))
								{
									break;
								}
							}
						}

						other = null;
					}

					if(other != null)
					{
						a.setLoop(null);
					}
				}

			}
		}

		visitChildren(l,aliases);

	}

	/**
	 * Sets var temporary when its template holds a MutableAssignmentConvention whose variable
	 * differs from var and is contained in it. mvt is cleared on each miss, so it survives only
	 * after a break.
	 */
	public void checkMutableConvention(Variable var,NodeSet aliases)
	{

		if(var == null)
		{
			return;
		}

		Template node = var.findLanguage();

		if(node == null)
		{
			return;
		}

		Convention cv = null;

		MutableAssignmentConvention mvt = null;

		Variable obj = null;

		for(Iterator states = node.attributeValues(); states.hasNext();)
		{
			cv = (Convention)states.next();

			if(cv instanceof MutableAssignmentConvention)
			{
				mvt = (MutableAssignmentConvention)cv;

				obj = mvt.getAssignment();

				if(obj != null && !var.equals(obj) && TreeUtils.contains(var,obj))
				{
					break;
				}
			}

			mvt = null;
		}

		if(mvt == null) return;

		var.setTemporary(true);

	}


	/**
	 * This override and those below cast the container to NodeSet, so any other container type
	 * throws ClassCastException.
	 */
	@Override
	public  void visit(Variable var,Visitable aliases)
	{
		checkMutableConvention(var,(NodeSet)aliases);

	}


	@Override
	public void assign(Template js,BaseSetContainer ns)
	{
		// Templates reach markConventionLhs through this hook, where the seen-set check and the
		// setting gate apply.
		markConventionLhs(js,(NodeSet)ns);
	}

	@Override
	public void visit(VariableTerm vt, Visitable aliases)
	{
		checkAliasing(vt,(NodeSet)aliases);
	}

	@Override
	public void visit(Loop l, Visitable aliases)
	{

		// The loop's edges are re-evaluated before its children are visited.
		checkReferences(l,(NodeSet)aliases);

	}

	@Override
	public void visit(TermWrapper tw, Visitable aliases)
	{

		checkExpression(tw,(NodeSet)aliases);
	}

	@Override
	public void visit(Assignment a, Visitable b)
	{
		// The chain check and the alias set are both handled in processAssignment.
		processAssignment(a,(NodeSet)b);
	}


}
