/*
 * Removes template assignments by inlining the assigned value into each variable that depends on
 * the assigned variable; it runs as a visitor pass and only when a boolean service setting is on.
 * visit drives the pass. For each dependent it either collapses a matching if-statement, when the
 * value is literal true, or checks isRemovable and then calls rewriteAssignment, removing the
 * dependent after a successful rewrite. rewriteAssignment chooses a splice by the kind of value,
 * links the substituted node into the dependent's siblings and parent, and ends in propagate.
 * propagate invalidates the new node and its enclosing expressions and adds them to the assigned
 * variable's Block2 references. The assignment is removed when no dependent had to keep it or
 * every dependent has its own assignment; otherwise the dependents are marked cyclic.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.Composite;
import com.velmetia.ast.AbstractNode;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.Method;
import com.velmetia.ast.Not;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.visitor.LayoutVisitor;

import de.upb.tools.fca.FHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AssignmentRemover extends LayoutVisitor<BaseSetContainer>
{

	/**
	 * Tries to replace a {@link Variable} by the value of an {@link Assignment}
	 * 
	 * @param assignment
	 * 		The {@code Assignment} to start with
	 * @param variable
	 * 		The {@code Variable} to rewrite
	 * @return {@code true} if successful
	 */
	public boolean rewriteAssignment(Assignment assignment, Variable variable)
	{
		// All surroundings start as null and are filled only while each nested guard below passes,
		// so a failed guard leaves the later ones null; the branches treat a null parent, prev or
		// next as a link to skip.
		Template t = null;
		TermWrapper term = null;
		TreeNode parent = null;
		Variable var = null;
		TreeNode prev = null;
		TreeNode next = null;

		// If the cache is null, nothing is collected, term and value stay null, and the method
		// falls through every type check to return false without changing the tree.
		ExpressionCache exprCache = ExpressionCache.getInstance();

		// collect the surroundings of the Variable
		if (exprCache != null && assignment != null && variable != null)
		{
			t = assignment.findLanguage();
			if (t != null)
			{
				term = assignment.getValue();
				if (term != null)
				{
					parent = variable.getParent();
					// The parent must differ from the assignment, the dependent and the value
					// wrapper, so no later splice can make a node its own parent or sibling.
					if (parent != null && !parent.equals(assignment) && !parent.equals(variable) && !term.equals(parent))
					{
						var = assignment.getVariable();
						if (var != null && !variable.equals(var) && !parent.equals(var))
						{
							prev = variable.getPreviousSibling();
							if (prev == null || (!prev.equals(assignment) && !prev.equals(var) && !prev.equals(variable)
								&& !prev.equals(parent) && !prev.equals(term)))
							{
								// next is read only when prev is absent or distinct from every
								// related node; otherwise next stays null and later splices use a
								// null anchor.
								next = variable.getNextSibling();
							}
						}
					}
				}
			}
		}

		// Value kinds are tested in the order Variable, Composite, AbstractNode and then text, so
		// a value matching several kinds takes the first branch; a null or other value returns
		// false.
		Expressible value = null;
		if (term != null)
		{
			value = term.getOperand();
		}

		// the value is a Variable
		if (value instanceof Variable)
		{
			Variable term2 = (Variable)value;
			Variable fresh = null;
			// Only a Variable result is spliced in; otherwise fresh stays null, every update below
			// is skipped, propagate(null, var) does nothing, and the method still returns true.
			Expressible substituted = exprCache.substitute(variable, var, term2);
			if (substituted instanceof Variable)
			{
				fresh = (Variable)substituted;

				// put the new Variable in place of the old one
				if (parent != null && !fresh.equals(parent)
					&& (next == null || (!next.equals(fresh) && !next.equals(parent)))
					&& (prev == null || (!prev.equals(fresh) && !prev.equals(parent)))
					&& (next == null || parent.hasChild(next))
					&& (prev == null || parent.hasChild(prev)))
				{
					// prev points forward to fresh, the parent inserts fresh using next as the
					// anchor, and next points back, in that order.
					if (prev != null)
					{
						prev.setNextSibling(fresh);
					}
					parent.insertAfter(next, fresh);

					// next exists?
					if (next != null)
					{
						next.setPreviousSibling(fresh);
					}
				}
			}

			// TermWrapper?
			if (parent instanceof TermWrapper)
			{
				TermWrapper wrapper = (TermWrapper)parent;

				// new Operand available?
				if (fresh != null)
				{
					wrapper.setOperand(fresh);
				}
			}

			// For used in Loop
			if (parent instanceof Loop)
			{
				Loop loop = (Loop)parent;
				if (fresh != null)
				{
					fresh.setAttribute(loop);
				}
			}

			// Variable used as parameter of a Method?
			if (parent instanceof Method)
			{
				Method casted = (Method)parent;
				Expressible expr = null;

				// next sibling is an Expressible?
				if (next instanceof Expressible)
				{
					expr = (Expressible)next;
				}

				// overwrite Parameters. We need to fetch the position!
				boolean rename = variable != null && fresh != null && !casted.equals(variable) && !fresh.equals(variable)
					&& !fresh.equals(casted);
				if (rename)
				{
					if (expr != null)
					{
						rename = !expr.equals(casted);
					}
					if (rename && casted.hasParameter((Expressible)variable))
					{
						if (expr == null || (!expr.equals(variable) && !expr.equals(fresh) && casted.hasParameter(expr)))
						{
							casted.removeParameter((Expressible)variable);
							casted.insertParameterAfter(expr, fresh);
						}
					}
				}
			}

			if (parent instanceof CallNode)
			{
				CallNode cn = (CallNode)parent;
				if (fresh != null)
				{
					fresh.setExtra(cn);
				}
			}

			// Variable is an operand of a BinaryExpression?
			if (parent instanceof BinaryExpression)
			{
				BinaryExpression binary = (BinaryExpression)parent;
				// Identity comparison finds which operand slot of the BinaryExpression now holds
				// fresh, and only that side's back link is set.
				if (fresh != null && fresh == binary.getLeftOperand())
				{
					fresh.setLeft(binary);
				}
				else if (fresh != null && fresh == binary.getRightOperand())
				{
					fresh.setRight(binary);
				}
			}

			// propagate receives var, the assigned variable, not the dependent, so the Block2
			// refresh follows var's references.
			propagate(fresh, var);
			return true;
		}

		// the value is a Composite
		if (value instanceof Composite)
		{
			TreeNode result = null;
			// Composite attempts run in order: method parameter, TermWrapper operand,
			// BinaryExpression, and then either the CallNode owner or inlining the composite's
			// children; each branch that succeeds returns true.
			Expressible substituted = exprCache.substitute(variable, var, (Composite)value);
			if (substituted instanceof TreeNode)
			{
				result = (TreeNode)substituted;
			}

			// replace the Variable in the parameters of a Method
			Method method = null;
			boolean replaced = false;
			if (parent instanceof Method)
			{
				method = (Method)parent;
				Expressible expr = null;
				if (next instanceof Expressible)
				{
					expr = (Expressible)next;
				}
				// ok and replaced accumulate the checks: the dependent must be a method parameter,
				// and next, the expr anchor and prev must still belong to the method.
				boolean ok = result != null && variable != null && !variable.equals(result) && !method.equals(result)
					&& !method.equals(variable);
				if (ok && (next == null || (!next.equals(method) && !next.equals(result)))
					&& (expr == null || !expr.equals(method)) && (prev == null || !prev.equals(method)))
				{
					if (prev != null)
					{
						ok = !prev.equals(result);
					}
					replaced = ok && method.hasParameter((Expressible)variable);
					if (replaced && next != null)
					{
						replaced = !next.equals(variable) && method.hasChild(next);
					}
					if (replaced && expr != null)
					{
						replaced = !expr.equals(variable) && method.hasParameter(expr);
					}
					if (replaced && prev != null)
					{
						replaced = !prev.equals(variable) && method.hasChild(prev);
					}
					if (replaced)
					{
						// The method is invalidated before the edits, and the old parameter is
						// removed before the result is linked in and added as a parameter after
						// expr.
						method.invalidate();
						method.removeParameter((Expressible)variable);
						if (prev != null)
						{
							prev.setNextSibling(result);
						}
						method.insertAfter(next, result);
						if (next != null)
						{
							next.setPreviousSibling(result);
						}
						method.insertParameterAfter(expr, (Expressible)result);
					}
				}
			}
			if (replaced)
			{
				// propagate starts at the method rather than at result, so invalidation climbs
				// from the method through its Expressible ancestors.
				propagate(method, var);
				return true;
			}

			// set the result as Operand of the TermWrapper
			if (parent instanceof TermWrapper)
			{
				TermWrapper wrapper = (TermWrapper)parent;
				// A null result or one equal to the wrapper falls through to the later parent
				// checks instead of returning.
				if (result != null && !wrapper.equals(result))
				{
					result.setParent(wrapper);
					wrapper.setOperand((Expressible)result);
					propagate((Expressible)result, var);
					return true;
				}
			}

			// Variable is an operand of a BinaryExpression?
			if (parent instanceof BinaryExpression)
			{
				BinaryExpression binary = (BinaryExpression)parent;
				// The side is read from the old dependent's left or right link to the binary, not
				// from the binary's operands; the result then takes that same side.
				binary.invalidate();
				if (result instanceof Expressible)
				{
					Expressible expression = (Expressible)result;
					if (variable != null && !variable.equals(expression) && !binary.equals(expression))
					{
						if (binary == variable.getLeft())
						{
							expression.setLeft(binary);
						}
						else if (binary == variable.getRight())
						{
							expression.setRight(binary);
						}
					}
				}
				if (result != null && !parent.equals(result)
					&& (prev == null || (!prev.equals(parent) && !prev.equals(result) && parent.hasChild(prev)))
					&& (next == null || (!next.equals(result) && !next.equals(parent) && parent.hasChild(next))))
				{
					if (next != null)
					{
						result.setNextSibling(next);
					}
					if (prev != null)
					{
						result.setPreviousSibling(prev);
					}
					parent.insertAfter(next, result);
				}
				// Returns true even when the splice guard fails or result is null; in the null
				// case propagate does nothing.
				propagate((Expressible)result, var);
				return true;
			}

			CallNode call = null;
			if (parent instanceof CallNode)
			{
				call = (CallNode)parent;
				call.invalidate();
			}
			// Without a CallNode parent, the composite's children are spliced in one by one, each
			// anchored on the child placed before it: for children A then B, A is anchored on the
			// original next, and next then becomes A for B.
			if (call == null)
			{
				// insert the children of the result in place of the Variable
				TreeNode last = null;
				if (result instanceof Composite)
				{
					Composite composite = (Composite)result;
					for (Iterator iterator = composite.childIterator(); iterator.hasNext();)
					{
						TreeNode child = (TreeNode)iterator.next();
						// The composite itself is skipped if its iterator yields it, so it is
						// never inserted into its own place.
						if (!composite.equals(child))
						{
							if (child != null && parent != null && !parent.equals(child)
								&& (prev == null || (!prev.equals(child) && !prev.equals(parent) && parent.hasChild(prev)))
								&& (next == null || (!next.equals(child) && !next.equals(parent) && parent.hasChild(next))))
							{
								if (next != null)
								{
									child.setNextSibling(next);
								}
								if (prev != null)
								{
									prev.setNextSibling(child);
								}
								parent.insertAfter(next, child);
							}
							next = child;
						}
						// last keeps the final child iterated, even one whose splice guard failed.
						last = child;
					}
				}

				// This final step only sets last's backward link to prev. It returns early when
				// prev is last, is not a child, or is not last's previous sibling in parent; every
				// path out returns true.
				if (last != null && parent != null && !parent.equals(last) && (prev == null || !prev.equals(parent))
					&& parent.hasChild(last))
				{
					if (prev != null && (prev.equals(last) || !parent.hasChild(prev) || prev != parent.getPreviousSiblingOf(last)))
					{
						return true;
					}
					if (prev != null)
					{
						last.setPreviousSibling(prev);
					}
				}
				return true;
			}

			// With a CallNode parent, the result's parent becomes the call and the call's owner
			// becomes the result.
			if (result != null && !call.equals(result))
			{
				result.setParent(call);
				call.setOwner((Expressible)result);
			}
			propagate((Expressible)result, var);
			return true;
		}

		// the value is a AbstractNode
		if (value instanceof AbstractNode)
		{
			// only Variables inside of a TermWrapper are replaced
			boolean inTerm = false;
			// The walk starts at the dependent and climbs through every ancestor; without a
			// TermWrapper anywhere on that path the method returns false before any change.
			for (TreeNode node = variable; node != null; node = node.getParent())
			{
				if (node instanceof TermWrapper)
				{
					inTerm = true;
					break;
				}
			}
			if (!inTerm)
			{
				return false;
			}

			TreeNode result = null;
			// The same guarded splice as in the Variable branch; then the wrapper operand, the
			// binary side links or the call's extra link are updated.
			Expressible substituted = exprCache.substitute(variable, var, (AbstractNode)value);
			if (substituted instanceof TreeNode)
			{
				result = (TreeNode)substituted;
				if (parent != null && !result.equals(parent)
					&& (next == null || (!next.equals(result) && !next.equals(parent)))
					&& (prev == null || (!prev.equals(result) && !prev.equals(parent)))
					&& (next == null || parent.hasChild(next))
					&& (prev == null || parent.hasChild(prev)))
				{
					if (prev != null)
					{
						prev.setNextSibling(result);
					}
					parent.insertAfter(next, result);
					if (next != null)
					{
						next.setPreviousSibling(result);
					}
				}
			}

			Expressible expression = null;
			if (result instanceof Expressible)
			{
				expression = (Expressible)result;
			}

			if (parent instanceof TermWrapper)
			{
				TermWrapper wrapper = (TermWrapper)parent;
				if (expression != null)
				{
					wrapper.setOperand(expression);
				}
			}

			if (parent instanceof BinaryExpression)
			{
				BinaryExpression binary = (BinaryExpression)parent;
				// Both sides are checked independently, so a dependent linked to the binary as
				// both left and right sets both links on the expression.
				if (variable != null && expression != null && !expression.equals(binary) && !expression.equals(variable)
					&& binary == variable.getLeft())
				{
					expression.setLeft(binary);
				}
				if (variable != null && expression != null && !expression.equals(binary) && !expression.equals(variable)
					&& binary == variable.getRight())
				{
					expression.setRight(binary);
				}
			}
			else if (parent instanceof CallNode)
			{
				CallNode call = (CallNode)parent;
				if (expression != null && !call.equals(expression))
				{
					expression.setExtra(call);
				}
			}

			propagate(expression, var);
			return true;
		}

		// the value is a text
		if (!(value instanceof StringValueNode))
		{
			return false;
		}
		StringValueNode text = (StringValueNode)value;

		// binary is read from the dependent's current parent directly, so it is found even when
		// the earlier surroundings guards left parent null.
		BinaryExpression binary = null;
		if (variable != null && variable.getParent() instanceof BinaryExpression)
		{
			binary = (BinaryExpression)variable.getParent();
		}

		if (binary == null)
		{
			// replace the Variable by a placeholder for the text
			boolean replaced = false;
			// Outside a binary, text is placed only into a LoopNode parent: a new TextNode is
			// linked between prev and next, and the literal is recorded for it in the generator's
			// settings; any missing piece returns false.
			if (parent instanceof LoopNode)
			{
				LoopNode node = (LoopNode)parent;
				if ((next == null || !next.equals(node)) && (prev == null || !prev.equals(node)))
				{
					OptimizingGenerator generator = getConfiguration();
					if (generator != null)
					{
						TextNodeOptimizer registry = generator.getSettings();
						if (registry != null && (next == null || node.hasChild(next)) && (prev == null || node.hasChild(prev)))
						{
							TextNode placeholder = new TextNode();
							if (next != null)
							{
								placeholder.setNextSibling(next);
							}
							if (prev != null)
							{
								placeholder.setPreviousSibling(prev);
							}
							node.insertAfter(next, placeholder);
							registry.appendText(placeholder, text.getLiteralText());
							replaced = true;
						}
					}
				}
			}
			return replaced;
		}

		// Variable is the left operand
		StringValueNode leftCopy = text.duplicateStringNode();
		// A separate duplicate is requested for each side; the left one is used only when the
		// dependent is the binary's left operand and has a previous sibling inside the binary.
		if (leftCopy != null && binary == variable.getLeft())
		{
			TreeNode before = variable.getPreviousSibling();
			if (before != null && !before.equals(binary) && !before.equals(leftCopy) && !before.equals(variable)
				&& binary.hasChild(before))
			{
				// The dependent's left link is cleared and handed to the copy before the sibling
				// links change; the copy is then inserted with before as the anchor.
				variable.setLeft((BinaryExpression)null);
				leftCopy.setLeft(binary);
				before.setNextSibling(leftCopy);
				binary.insertAfter(before, leftCopy);
				propagate(leftCopy, var);
				return true;
			}
		}

		// Variable is the right operand
		StringValueNode rightCopy = text.duplicateStringNode();
		if (rightCopy != null && binary == variable.getRight())
		{
			TreeNode after = variable.getNextSibling();
			if (after != null && !after.equals(binary) && !after.equals(rightCopy) && !after.equals(variable)
				&& binary.hasChild(after))
			{
				// This mirrors the left case: it needs a next sibling inside the binary, clears
				// the right link, inserts the copy with after as the anchor and back-links after.
				variable.setRight((BinaryExpression)null);
				binary.insertAfter(after, rightCopy);
				after.setPreviousSibling(rightCopy);
				rightCopy.setRight(binary);
				propagate(rightCopy, var);
				return true;
			}
		}

		// Reached when the dependent sits in a binary but neither side case applies; visit then
		// counts the assignment as kept.
		return false;
	}

	/**
	 * Checks if the {@link Assignment} is removable
	 * 
	 * @param assignment
	 * 		The {@code Assignment} to start with
	 * @param variable
	 * 		The {@code Variable} to rewrite
	 * @return {@code true} if removable
	 */
	private boolean isRemovable(Assignment assignment, Variable variable)
	{
		// variable has other Assignments with a different kind of value?
		if (assignment != null)
		{
			// The first rule keeps the assignment when another assignment of a dependent holds an
			// operand of a different class, for example a BooleanLiteral here and a
			// StringValueNode there.
			TermWrapper termWrapper = assignment.getValue();
			if (termWrapper != null)
			{
				Variable assigned = assignment.getVariable();
				if (assigned != null)
				{
					for (Iterator varsIter = assigned.dependentIterator(); varsIter.hasNext();)
					{
						Variable next = (Variable)varsIter.next();
						if (!next.equals(assigned))
						{
							Assignment a = next.getAssignment();
							if (a != null && !a.equals(assignment))
							{
								TermWrapper tt = a.getValue();
								if (tt != null && !termWrapper.equals(tt)
									&& termWrapper.getOperand().getClass() != tt.getOperand().getClass())
								{
									return false;
								}
							}
						}
					}
				}
			}
		}

		// Variable is used by a placeholder of the Template?
		if (assignment != null && variable != null)
		{
			Template t = assignment.findLanguage();
			if (t != null)
			{
				// The second rule keeps the assignment when a template placeholder has the name
				// "${" + name + "}"; for a variable named x, a placeholder ${x} blocks removal.
				for (Iterator nlpVars = t.placeholderIterator(); nlpVars.hasNext();)
				{
					NamedItemSet nin = (NamedItemSet)nlpVars.next();
					if (nin.getName() == ("${" + variable.getName() + "}") ||
						(nin.getName() != null && nin.getName().equals("${" + variable.getName() + "}")))
					{
						return false;
					}
				}
			}
		}

		// Variable is the target of an Assignment?
		if (variable != null)
		{
			// The third rule never rewrites a variable that is itself the target of an assignment.
			TreeNode parentVar = variable.getParent();
			if (parentVar instanceof Assignment && variable == ((Assignment)parentVar).getVariable())
			{
				return false;
			}
		}

		// The fourth rule keeps the assignment when isReachable(variable, assignment) returns
		// true.
		if (TreeUtils.isReachable(variable, assignment))
		{
			return false;
		}

		// the Assignment has to follow the Variable
		TreeNode parentNode = variable;
		// The walk goes forward through next siblings or parents from the variable, which must be
		// non-null here; the assignment is removable only if the walk reaches it before reaching
		// null.
		do
		{
			parentNode = parentNode.getNextSiblingOrParent();
			if (parentNode == assignment)
			{
				return true;
			}
		}
		while (parentNode != null);

		return false;
	}

	/**
	 * Propagates the effect of the {@code Assignment}
	 * 
	 * @param expr
	 * 		The new value
	 * @param variable
	 * 		The {@code Variable} to rewrite
	 */
	private void propagate(Expressible expr, Variable variable)
	{
		// A null expr does nothing. Otherwise each call invalidates one node and recurses to its
		// parent while that parent is Expressible, so the whole enclosing expression chain is
		// invalidated.
		if (expr != null)
		{
			expr.invalidate();
		}

		// register a changed Variable with its Template
		if (expr instanceof Variable)
		{
			Variable wrapper = (Variable)expr;
			Template tech = wrapper.findLanguage();
			if (tech != null)
			{
				// The dependency from variable to the new node is dropped only when the node no
				// longer contains variable; the node is then registered with its template.
				if (variable != null && !wrapper.equals(variable) && variable.hasDependent(wrapper)
					&& !TreeUtils.containsNode(expr, variable, true))
				{
					variable.removeDependent(wrapper);
				}

				TextJoinVisitor.registerNode(wrapper, tech);
			}
		}

		// The parent is captured before the Block2 update, so recursion follows the node's parent
		// as it is at this point.
		TreeNode hidden = null;
		if (expr instanceof TreeNode)
		{
			hidden = ((TreeNode)expr).getParent();
		}

		// update the blocks of the variable
		if (expr != null && variable != null && !variable.equals(expr))
		{
			// The set removes duplicates, so each Block2 is refreshed once. childIterator4 must
			// yield LoopNodes or the cast fails.
			FHashSet parents = new FHashSet();
			for (Iterator parentsIter = variable.iterateReferences(); parentsIter.hasNext();)
			{
				LoopNode next = (LoopNode)parentsIter.next();
				if (next instanceof Block2)
				{
					parents.add((Block2)next);
				}
			}

			// This runs at every recursion level, so each Block2 referenced by variable receives
			// the new node and each of its Expressible ancestors.
			for (Iterator i = parents.iterator(); i.hasNext();)
			{
				Block2 blockNode = (Block2)i.next();
				blockNode.addNode(expr);
			}
		}

		// continue with the enclosing expression
		if (hidden instanceof Expressible)
		{
			propagate((Expressible)hidden, variable);
		}
	}

	/**
	 * Handles {@link Assignment Assignments}.
	 */
	@Override
	public void visit(Assignment assignment, BaseSetContainer arg)
	{
		// refactor becomes true only when a value exists and differs from the assigned variable;
		// it gates the self-reference branch below.
		Variable var = null;
		TermWrapper wrapper = null;
		Expressible value = null;
		boolean refactor = false;
		boolean kept = false;

		// optimization enabled?
		if (!services.getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.RemoveAssignments", false))
		{
			// The setting defaults to false, so the pass changes nothing unless it is enabled.
			return;
		}

		if (assignment != null)
		{
			var = assignment.getVariable();
			if (var != null)
			{
				wrapper = assignment.getValue();
				if (wrapper != null)
				{
					value = wrapper.getOperand();
					if (value != null && !value.equals(var))
					{
						refactor = true;
					}
				}
			}
		}

		// This branch handles a value that does not contain the assigned variable; the
		// self-referencing case is handled after it.
		if (!TreeUtils.containsNode(value, var, true))
		{
			if (var != null)
			{
				for (Iterator dependent1 = var.dependentIterator(); dependent1.hasNext();)
				{
					Variable next = (Variable)dependent1.next();
					if (next.equals(var))
					{
						continue;
					}

					// If-statement with a negated Variable as condition?
					Block2 dependent = null;
					IfStatement first = null;
					// The special case applies when the dependent sits under a Not whose parent is
					// a condition TermWrapper other than the assignment's and the assigned value
					// is literal true.
					if (assignment != null && next != null && wrapper != null && next.getParent() instanceof Not)
					{
						TreeNode notParent = ((Not)next.getParent()).getParent();
						if (notParent instanceof TermWrapper)
						{
							TermWrapper condition = (TermWrapper)notParent;
							if (!wrapper.equals(condition))
							{
								Expressible operand = wrapper.getOperand();
								if (operand instanceof BooleanLiteral && ((BooleanLiteral)operand).isValue())
								{
									// It searches the assignment's Block2 nodes for one whose
									// IfStatement owns that condition, has no else or else-if
									// branch, and where var has exactly one dependent.
									for (Iterator ts = assignment.childIterator4(); ts.hasNext();)
									{
										LoopNode node = (LoopNode)ts.next();
										if (node instanceof Block2)
										{
											dependent = (Block2)node;
											first = dependent.getThird();
											if (first != null && first == condition.getParent() && condition == first.getTerm()
												&& first.getElseStatement() == null && first.getElseIfStatementCount() == 0
												&& var.dependentCount() == 1)
											{
												break;
											}
										}
										// dependent is reset after each non-matching node, and
										// break skips the reset, so only a Block2 passing every
										// test survives the loop.
										dependent = null;
									}
								}
							}
						}
					}

					// The assignment is removed first; the if's block children are moved to the
					// if's place, the if is removed and its parent is visited again, and the
					// method returns without handling the remaining dependents.
					if (dependent != null)
					{
						// make sure Assignment will be removed
						TreeUtils.removeSubtree(assignment);

						TreeNode parent = null;
						TreeNode prev = null;
						TreeNode firstChild = null;
						TreeNode last = null;

						// move the children of the IfStatement's block to the IfStatement's place
						Block2 ifStmnt = first.getCondition();
						if (ifStmnt != null)
						{
							parent = first.getParent();
							if (parent != null && !parent.equals(ifStmnt) && !parent.equals(first))
							{
								prev = first.getPreviousSibling();
								if (prev == null || (!prev.equals(ifStmnt) && !prev.equals(first) && !prev.equals(parent)))
								{
									firstChild = ifStmnt.getFirstChild();
									if (firstChild == null || (!firstChild.equals(ifStmnt) && !firstChild.equals(first)
										&& !firstChild.equals(parent)))
									{
										last = ifStmnt.getLastChild();
										if (last == null || (!last.equals(ifStmnt) && !last.equals(first) && !last.equals(parent)))
										{
											TreeNode following = first.getNextSibling();
											if (following == null || (!following.equals(ifStmnt) && !following.equals(first)
												&& !following.equals(parent) && parent.hasChild(following)))
											{
												// firstChild is anchored on the if's following
												// sibling, and last is back-linked to the if's
												// previous sibling, before the parent inserts
												// firstChild.
												if (following != null && firstChild != null)
												{
													firstChild.setNextSibling(following);
												}
												if (prev != null && last != null)
												{
													last.setPreviousSibling(prev);
												}
												if (firstChild != null)
												{
													parent.insertAfter(following, firstChild);
												}
											}
										}
									}
								}
							}
						}

						// last is then inserted after prev when prev is still a distinct child of
						// the parent; otherwise it is only reparented.
						if (last != null && parent != null && prev != null && !parent.equals(last) && !prev.equals(last)
							&& !prev.equals(parent) && parent.hasChild(prev))
						{
							parent.insertAfter(prev, last);
						}
						else if (last != null && parent != null && !parent.equals(last))
						{
							last.setParent(parent);
						}

						// move the remaining children as well
						if (ifStmnt != null && firstChild != null && !firstChild.equals(ifStmnt))
						{
							// The remaining block children are inserted in iteration order, each
							// after the child moved before it.
							TreeNode previousChild = firstChild;
							for (Iterator children = ifStmnt.childIterator(); children.hasNext();)
							{
								TreeNode child2 = (TreeNode)children.next();
								if (!child2.equals(ifStmnt) && !child2.equals(previousChild))
								{
									if (parent != null && !parent.equals(previousChild) && !parent.equals(child2)
										&& parent.hasChild(previousChild))
									{
										parent.insertAfter(previousChild, child2);
									}
									previousChild = child2;
								}
							}
						}

						TreeUtils.removeSubtree(first);

						if (parent != null)
						{
							visit(parent, arg);
						}
						return;
					}

					// kept records any dependent that isRemovable rejects or that
					// rewriteAssignment cannot rewrite.
					boolean removable = isRemovable(assignment, next);
					if (!removable)
					{
						kept = true;
					}
					if (removable)
					{
						boolean rewritten = rewriteAssignment(assignment, next);
						if (!rewritten)
						{
							kept = true;
						}
						if (rewritten)
						{
							TreeUtils.removeSubtree(next);
						}
					}
				}
			}

			// When every dependent was inlined, the assignment is removed.
			if (!kept)
			{
				TreeUtils.removeSubtree(assignment);
				return;
			}

			// every dependent Variable has its own Assignment?
			boolean assigned = true;
			// Even with some dependents kept, the assignment is removed when every dependent other
			// than var has an assignment of its own.
			if (var != null)
			{
				for (Iterator dependent1 = var.dependentIterator(); dependent1.hasNext();)
				{
					Variable next = (Variable)dependent1.next();
					if (!next.equals(var) && next.getAssignment() == null)
					{
						assigned = false;
					}
				}
			}
			if (assigned)
			{
				TreeUtils.removeSubtree(assignment);
				return;
			}

			// keep the Assignment
			if (var != null)
			{
				// Otherwise the assignment stays, and every dependent other than var is marked
				// cyclic.
				for (Iterator dependent1 = var.dependentIterator(); dependent1.hasNext();)
				{
					Variable next = (Variable)dependent1.next();
					if (!next.equals(var))
					{
						next.setCyclic(true);
					}
				}
			}
			return;
		}

		// the value references the Variable itself
		Set<Variable> referenced = new HashSet<>();
		// For a self-referencing value such as x = x + 1, dependents that are not reachable are
		// checked; the first rejected one sets refactor false, which stops collection and skips
		// the rewrite step.
		if (var != null)
		{
			for (Iterator dependent1 = var.dependentIterator(); dependent1.hasNext();)
			{
				Variable next = (Variable)dependent1.next();
				if (!next.equals(var) && refactor)
				{
					if (!TreeUtils.isReachable(next, assignment))
					{
						refactor = isRemovable(assignment, next);
						if (refactor)
						{
							referenced.add(next);
						}
					}
				}
			}
		}

		// Collected dependents are rewritten and removed. The Assignment is removed only if every
		// rewrite succeeded.
		if (refactor)
		{
			for (Variable next : referenced)
			{
				if (rewriteAssignment(assignment, next))
				{
					TreeUtils.removeSubtree(next);
				}
				else
				{
					kept = true;
				}
			}
			if (!kept)
			{
				TreeUtils.removeSubtree(assignment);
				return;
			}
		}

		// keep the Assignment
		if (var != null)
		{
			// Reached when refactor is false or some rewrite failed; the assignment stays and the
			// dependents are marked cyclic.
			for (Iterator dependent1 = var.dependentIterator(); dependent1.hasNext();)
			{
				Variable next = (Variable)dependent1.next();
				if (!next.equals(var))
				{
					next.setCyclic(true);
				}
			}
		}
	}
}
