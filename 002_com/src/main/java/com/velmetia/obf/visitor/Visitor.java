package com.velmetia.obf.visitor;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.ChainExpression;
import com.velmetia.ast.Composite;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.DefaultNode;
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
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.VariableTerm;

/**
 * Visitor over the template syntax tree. Each node's accept calls the visit overload of its own
 * class; the context of type T is handed along unchanged.
 *
 * @param <T> the type of the context carried through the visit
 */
public interface Visitor<T extends Visitable> {

    void visit(Plus visitable, T context);

    void visit(Conjunction visitable, T context);

    void visit(Assignment visitable, T context);

    void visit(Expression visitable, T context);

    void visit(BinaryExpression visitable, T context);

    void visit(Block2 visitable, T context);

    void visit(BooleanLiteral visitable, T context);

    void visit(ChainExpression visitable, T context);

    void visit(TextLiteral visitable, T context);

    void visit(Method visitable, T context);

    void visit(ConventionRule visitable, T context);

    void visit(PathSeparator visitable, T context);

    void visit(PairNode visitable, T context);

    void visit(LinkedPair visitable, T context);

    void visit(EnumLiteralValue visitable, T context);

    void visit(EqualsOperator visitable, T context);

    void visit(TermWrapper visitable, T context);

    void visit(Loop visitable, T context);

    void visit(MoreEqualsOperator visitable, T context);

    void visit(MoreOperator visitable, T context);

    void visit(IfStatement visitable, T context);

    void visit(MacroInvocation visitable, T context);

    void visit(ExpressionStatement visitable, T context);

    void visit(IntRange visitable, T context);

    void visit(LessEqualsCondition visitable, T context);

    void visit(LessCondition visitable, T context);

    void visit(Modulo visitable, T context);

    void visit(Multiply visitable, T context);

    void visit(Not visitable, T context);

    void visit(NullLiteral visitable, T context);

    void visit(NumberLiteral visitable, T context);

    void visit(Composite visitable, T context);

    void visit(Or visitable, T context);

    void visit(Binding visitable, T context);

    void visit(Reference visitable, T context);

    void visit(DefaultNode visitable, T context);

    void visit(StringValueNode visitable, T context);

    void visit(SeparatorNode visitable, T context);

    void visit(TextNode visitable, T context);

    void visit(TypeOfNode visitable, T context);

    void visit(Variable visitable, T context);

    void visit(ExtensionVariable visitable, T context);

    void visit(VariableTerm visitable, T context);

    void visit(FragmentOwner visitable, T context);

    void visit(MemberHandler visitable, T context);

    void visit(ExpressionVariable visitable, T context);

    void visit(ConstantTerm visitable, T context);
}
