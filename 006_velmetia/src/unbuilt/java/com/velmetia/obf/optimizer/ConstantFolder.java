/*
 * Folds boolean expressions in place once their children are done: assignments, equals operators
 * and AND/OR operations with known truth values are replaced by a literal or by one operand. Each
 * visit method lets the superclass visit the children first, so folding runs bottom-up.
 * replaceNode only changes the child list, so wrappers, assignments and binary expressions copy
 * their current children back into their typed fields and drop stale SymbolCache entries. Truth is
 * known only for a BooleanLiteral, and for a RawTextNode, which is read as the negation of its
 * expression.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.ast.AndOperation;
import com.velmetia.obf.ast.Assignment2;
import com.velmetia.obf.ast.BinaryExpression;
import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.EqualsOperator;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralExpression;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.OrOperation;
import com.velmetia.obf.ast.RawTextNode;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.symbol.SymbolCache;
import com.velmetia.obf.visitor.AbstractVisitor;

public class ConstantFolder extends AbstractVisitor<VisitContext>
	{
	@Override
	public void visitExpressionWrapper
		(	final ExpressionWrapper					wrapper,
			final VisitContext								caContext)
		{
		// A child replaced during the visit exists only in the child list, so the expression field
		// is re-pointed to the current first child.
		super.visitExpressionWrapper (wrapper, caContext);

		final Node								expNode
			= wrapper.getFirstChild ();

		if (expNode != wrapper.getExpression ())
			wrapper.setExpression ((Expressible) expNode);
		}

	@Override
	public void visitAssignment
		(	final Assignment2							expression,
			final VisitContext								caContext)
		{ // Evaluate constant conditions.
		// A node detached by an earlier replacement has no parent, and replaceNode needs one, so
		// the node is skipped.
		if (expression.getParent () == null)
			return;

		super.visitAssignment (expression, caContext);

		// Any definite outcome replaces the whole assignment with a boolean literal, and UNKNOWN
		// falls through to resynchronise the field.
		final ConditionOutcome					outcome
			= evaluateTruth (expression);

		if (outcome == ConditionOutcome.TRUE)
			{
			replaceNode (expression, new BooleanLiteral (true));

			return;
			}

		if (outcome == ConditionOutcome.FALSE)
			{
			replaceNode (expression, new BooleanLiteral (false));

			return;
			}

		final Node expNode = expression.getFirstChild ();

		if (expression.getExpression () != expNode)
			{
			expression.setExpression ((Expressible) expNode);
			// The cached symbol data may still describe the old child.
			SymbolCache.getInstance ().invalidate (expression);
			}
		}

	@Override
	public void visitBinaryExpression
		(	final BinaryExpression					expression,
			final VisitContext								caContext)
		{ // Legal operand size only.
		if (expression.getParent () == null)
			return;

		super.visitBinaryExpression (expression, caContext);

		if (expression.getChildCount () != 2)
			return;

		final Node								lNode
			= expression.getChild (0);
		final Node								rNode
			= expression.getChild (1);
		boolean									baseChanged
			= false;

		// Each field is compared by identity with the current child, and the cache is invalidated
		// once if either one changed.
		if (expression.getLeft () != lNode)
			{
			baseChanged = true;
			expression.setLeft ((Expressible) lNode);
			}

		if (expression.getRight () != rNode)
			{
			baseChanged = true;
			expression.setRight ((Expressible) rNode);
			}

		if (baseChanged)
			SymbolCache.getInstance ().invalidate (expression);
		}

	@Override
	public void visitOrOperation
		(	final OrOperation					condition,
			final VisitContext								caContext)
		{ // Eliminate equal operands or TRUE/FALSE constants.
		if (condition.getParent () == null)
			return;

		super.visitOrOperation (condition, caContext);

		foldBinaryOperands (condition, caContext);
		}

	@Override
	public void visitAndOperation
		(	final AndOperation							condition,
			final VisitContext								caContext)
		{ // Eliminate equal operands or TRUE/FALSE constants.
		if (condition.getParent () == null)
			return;

		super.visitAndOperation (condition, caContext);

		foldBinaryOperands (condition, caContext);
		}

	@Override
	public void visitEqualsOperator
		(	final EqualsOperator						condition,
			final VisitContext								caContext)
		{ // Remove EQUALS and NOTEQUALS operators with binary operands when they are same strings resp. same literal ids.
		if (condition.getParent () == null)
			return;

		super.visitEqualsOperator (condition, caContext);

		final Expressible					left
			= condition.getLeft ();
		final Expressible					right
			= condition.getRight ();

		if	(	left instanceof LiteralExpression
			&&	right instanceof LiteralExpression)
			{
			final LiteralExpression		leftNode
				= (LiteralExpression) left;
			final LiteralExpression		rightNode
				= (LiteralExpression) right;

			// Equal built literals give true. Unequal ones that each hold exactly one Literal
			// child give false. Any other pair of literal expressions falls through.
			if (leftNode.buildLiteral ().equals (rightNode.buildLiteral ()))
				{
				replaceNode (condition, new BooleanLiteral (true));

				return;
				}

			if	(	leftNode.getChildCount () == 1
				&&	leftNode.getFirstChild () instanceof Literal
				&&	rightNode.getChildCount () == 1
				&&	rightNode.getFirstChild () instanceof Literal)
				{
				replaceNode (condition, new BooleanLiteral (false));

				return;
				}
			}

		// If both outcomes are known, the result is true when they match. If one side is TRUE, the
		// result is the other side. If one side is FALSE, the result is the other side negated, so
		// FALSE == x becomes a RawTextNode around x. If both are UNKNOWN, the node is left
		// unchanged.
		final ConditionOutcome					leftOutcome
			= evaluateTruth (left);
		final ConditionOutcome					rightOutcome
			= evaluateTruth (right);

		if (leftOutcome == ConditionOutcome.TRUE)
			{
			if (rightOutcome == ConditionOutcome.TRUE)
				replaceNode (condition, new BooleanLiteral (true));
			else
				if (rightOutcome == ConditionOutcome.FALSE)
					replaceNode (condition, new BooleanLiteral (false));
				else
					replaceNode (condition, (Node)condition.getRight ());
			}
		else
			if (leftOutcome == ConditionOutcome.FALSE)
				{
				if (rightOutcome == ConditionOutcome.TRUE)
					replaceNode (condition, new BooleanLiteral (false));
				else
					if (rightOutcome == ConditionOutcome.FALSE)
						replaceNode (condition, new BooleanLiteral (true));
					else
						{ // left is false => negation of right gives the truth value
						// The operand is both the expression and the only child, so
						// resynchronising from the first child finds it, and evaluateTruth reads
						// it negated.
						final RawTextNode		nNode
							= new RawTextNode ();

						nNode.setExpression (condition.getRight ());
						nNode.appendChild ((Node) nNode.getExpression ());

						replaceNode (condition, nNode);
						}
				}
			else
				if (rightOutcome == ConditionOutcome.TRUE)
					replaceNode (condition, (Node)condition.getLeft ());
				else
					if (rightOutcome == ConditionOutcome.FALSE)
						{ // right is false => negation of left gives the truth value
						final RawTextNode		nNode
							= new RawTextNode ();

						nNode.setExpression (condition.getLeft ());
						nNode.appendChild ((Node) nNode.getExpression ());

						replaceNode (condition, nNode);
						}
		}

	/**
	 * Operands with the same getLiteral3 reference collapse to the left one, so x OR x becomes x.
	 * Otherwise each side is tried as the survivor, left first, until one of them folds.
	 */
	private void foldBinaryOperands
		(	final BinaryExpression					condition,
			final VisitContext								caContext)
		{
		final Expressible					leftOperand
			= condition.getLeft ();
		final Expressible					rightOperand
			= condition.getRight ();

		if (leftOperand.getLiteral3 () == rightOperand.getLiteral3 ())
			{
			replaceNode (condition, (Node)leftOperand);

			return;
			}

		final Node								left
			= (Node)leftOperand;
		final Node								right
			= (Node)rightOperand;

		if (foldConstantOperand (condition, left, right))
			return;

		foldConstantOperand (condition, right, left);
		}

	/**
	 * Returns false and changes nothing when other is UNKNOWN. For AND, a TRUE other keeps
	 * operand, and a FALSE other replaces the node with that FALSE side. OR flips this: a FALSE
	 * other keeps operand, and a TRUE other keeps the TRUE side.
	 */
	private boolean foldConstantOperand
		(	final BinaryExpression					condition,
			final Node operand,
			final Node other)
		{
		final ConditionOutcome					condOutcome
			= evaluateTruth ((Expressible)other);

		if (condOutcome == ConditionOutcome.UNKNOWN)
			return false;

		boolean									foldAsOne
			= condOutcome == ConditionOutcome.TRUE;

		// OR keeps the operand when the other one is false
		if (condition instanceof OrOperation)
			foldAsOne = !foldAsOne;

		final Node								remaining;

			if (!foldAsOne)
				remaining = other;
		else
			remaining = operand;
			replaceNode (condition, remaining);

		return true;
		}

	/**
	 * Puts newNode in node's place under the same parent, then repairs the sibling links so that
	 * the previous sibling and newNode chain to node's old next sibling. Callers must pass only
	 * nodes that have a parent.
	 */
	private void replaceNode (final Node node, final Node newNode)
		{
		final Node								parent
			= node.getParent ();
		final Node								prev
			= node.getPrevious ();
		final Node								next
			= node.getNext ();

		parent.insertChild (node, newNode);
		parent.removeChild (node);

		if (prev != null)
			prev.setNext (newNode);

		newNode.setNext (next);
		}

	/**
	 * A TRUE or FALSE outcome comes only from a BooleanLiteral, or from a RawTextNode around one,
	 * with the outcome negated; everything else is UNKNOWN.
	 */
	private ConditionOutcome evaluateTruth (final Expressible expression)
		{
		if (expression instanceof BooleanLiteral)
			return	ConditionOutcome.of
				(((BooleanLiteral)expression).isValue ());

		if (expression instanceof RawTextNode)
			return	evaluateTruth
				(((RawTextNode) expression).getExpression ())
					.negate ();

		return ConditionOutcome.UNKNOWN;
		}
	}
