/*
 * Routes each visit for a specific AST node type to a more general handler, so a subclass can
 * override one general method and catch a whole family of nodes. Most chains end in visitChildren,
 * which hands every child back to visit(TreeNode) and so to the child's accept method, giving a
 * full depth-first walk. For example, a Plus node goes to visit(BinaryExpression), then
 * visit(Expression), then visitChildren. A few node types break this pattern: a ChainExpression
 * visits only its last child, an ExpressionVariable visits its metadata and target class, and
 * VariableTerm and ConstantTerm stop the walk.
 */
package com.velmetia.obf.visitor;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.CallNode;
import com.velmetia.ast.ChainExpression;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.Composite;
import com.velmetia.ast.Binding;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.DelimiterInstruction;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expression;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.FragmentOwner;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.IntRange;
import com.velmetia.ast.LessCondition;
import com.velmetia.ast.LessEqualsCondition;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Loop;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.Method;
import com.velmetia.ast.Modulo;
import com.velmetia.ast.MoreEqualsOperator;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.Multiply;
import com.velmetia.ast.Not;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.PathSeparator;
import com.velmetia.ast.Plus;
import com.velmetia.ast.Reference;
import com.velmetia.ast.SeparatorNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.Instruction;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.VariableTerm;

/**
 * Default implementation of the visitor interface.
 * Forwards a visit to more general methods and visits the children.
 *
 */
public abstract class DispatchingVisitor<T extends Visitable> extends NodeVisitor<T> {
/**
 * The cast only picks the overload at compile time and leaves the object unchanged, so an
 * overriding visit(BinaryExpression) sees the Plus node itself.
 */
@Override
public void visit(Plus visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(Conjunction visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(Assignment visitable, T context) {
  visitChildren(visitable, context);
}

/**
 * This is the shared end point of every binary operator and of CallNode, and so of Not. By default
 * it just descends into the children.
 */
public void visit(Expression visitable, T context) {
  visitChildren(visitable, context);
  }

/**
 * Every operator overload that casts to BinaryExpression reaches this method, among them Plus,
 * Conjunction, EqualsOperator, Or and SeparatorNode. Overriding it handles all of them at once.
 */
public void visit(BinaryExpression visitable, T context) {
  visit((Expression) visitable, context);
}

/**
 * Block2 and Reference are both routed to this common handler, which by default only descends into
 * the children.
 */
public void assign(LoopNode visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(Block2 visitable, T context) {
  assign((LoopNode) visitable, context);
}

@Override
public void visit(BooleanLiteral visitable, T context) {
  visitChildren(visitable, context);
}

/**
 * Only the last child is visited, so by default the earlier links of the chain are not walked.
 */
@Override
public void visit(ChainExpression visitable, T context) {
  visit(visitable.getLastChild(), context);
  }

@Override
public void visit(TextLiteral visitable, T context) {
  visitChildren(visitable, context);
  }

/**
 * Instruction nodes fall through to the TextLiteral handler. ConventionRule, TypeOfNode and
 * DelimiterInstruction end there, and so do FragmentOwner and MemberHandler through
 * DelimiterInstruction.
 */
public void visit(Instruction textLiteralBase, T context) {
  visit((TextLiteral) textLiteralBase, context);
  }

@Override
public void visit(Method visitable, T context) {
  visit((Variable) visitable, context);
}

@Override
public void visit(ConventionRule visitable, T context) {
  visit((Instruction) visitable, context);
  }

/**
 * This is the second level for FragmentOwner and MemberHandler. Overriding it covers both before
 * they reach visit(Instruction).
 */
public void visit(DelimiterInstruction delimiterInstruction, T context) {
  visit((Instruction) delimiterInstruction, context);
  }

@Override
public void visit(PathSeparator visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(PairNode visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(LinkedPair visitable, T context) {
  visitChildren(visitable, context);
  }

@Override
public void visit(EnumLiteralValue visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(EqualsOperator visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(TermWrapper visitable, T context) {
  visitChildren(visitable, context);
  }

@Override
public void visit(Loop visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(MoreEqualsOperator visitable, T context) {
  visit((BinaryExpression) visitable, context);
  }

@Override
public void visit(MoreOperator visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(IfStatement visitable, T context) {
  visitChildren(visitable, context);
  }

@Override
public void visit(MacroInvocation visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(ExpressionStatement visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(IntRange visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(LessEqualsCondition visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(LessCondition visitable, T context) {
  visit((BinaryExpression) visitable, context);
  }

@Override
public void visit(Modulo visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(Multiply visitable, T context) {
  visit((BinaryExpression) visitable, context);
  }

/**
 * Not is routed as a CallNode, not as a BinaryExpression, so it reaches visit(Expression) without
 * passing through visit(BinaryExpression).
 */
@Override
public void visit(Not visitable, T context) {
  visit((CallNode) visitable, context);
}

@Override
public void visit(NullLiteral visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(NumberLiteral visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(Composite visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(Or visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(Binding visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(Reference visitable, T context) {
  assign((LoopNode) visitable, context);
  }

@Override
public void visit(DefaultNode visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(StringValueNode visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(SeparatorNode visitable, T context) {
  visit((BinaryExpression) visitable, context);
}

@Override
public void visit(TextNode visitable, T context) {
  visitChildren(visitable, context);
  }

@Override
public void visit(TypeOfNode visitable, T context) {
  visit((Instruction) visitable, context);
}

/**
 * In this class only visit(Not) reaches this method, which continues to visit(Expression).
 */
public void visit(CallNode callNode, T context) {
  visit((Expression) callNode, context);
  }

@Override
public void visit(Variable visitable, T context) {
  visitChildren(visitable, context);
}

@Override
public void visit(ExtensionVariable visitable, T context) {
  visit((Variable) visitable, context);
}

/**
 * This method does nothing, so the children of a VariableTerm are not walked unless a subclass
 * overrides it.
 */
@Override
public void visit(VariableTerm visitable, T context) {
}

@Override
public void visit(FragmentOwner visitable, T context) {
  visit((DelimiterInstruction) visitable, context);
}

@Override
public void visit(MemberHandler visitable, T context) {
  visit((DelimiterInstruction) visitable, context);
}

/**
 * Visits two parts instead of the children: first the metadata, then the target class, each cast
 * to TreeNode. A null part is skipped by the null check in visit(TreeNode).
 */
@Override
public void visit(ExpressionVariable visitable, T context) {
  visit((TreeNode) visitable.getMetaData(), context);
  visit((TreeNode) visitable.getTargetClass(), context);
}

@Override
public void visit(ConstantTerm visitable, T context) {
  // ignore
}
}
