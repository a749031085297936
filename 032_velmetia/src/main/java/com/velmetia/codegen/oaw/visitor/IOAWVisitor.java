/*
 * Declares one visit method for each of 32 node types of the Xpand template and Xtend expression
 * syntax trees, with a caller-chosen data value of type T carried alongside each node. Every name
 * is visit plus the node class's simple name, which is the name ReflectiveVisitor.findVisitMethod
 * builds when it looks up a handler by runtime type, so renaming a method breaks reflective
 * dispatch for that node type. Results are untyped Object so an implementation can return the
 * data, a child result or a list.
 */
package com.velmetia.codegen.oaw.visitor;

import com.velmetia.codegen.oaw.extensions.DeferStoreStatement;

import org.eclipse.internal.xpand2.ast.Advice;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ErrorStatement;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.ImportDeclaration;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.ProtectStatement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.BooleanLiteral;
import org.eclipse.internal.xtend.expression.ast.BooleanOperation;
import org.eclipse.internal.xtend.expression.ast.Cast;
import org.eclipse.internal.xtend.expression.ast.ChainExpression;
import org.eclipse.internal.xtend.expression.ast.ConstructorCallExpression;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.GlobalVarExpression;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.IfExpression;
import org.eclipse.internal.xtend.expression.ast.IntegerLiteral;
import org.eclipse.internal.xtend.expression.ast.LetExpression;
import org.eclipse.internal.xtend.expression.ast.ListLiteral;
import org.eclipse.internal.xtend.expression.ast.NullLiteral;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.expression.ast.RealLiteral;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.internal.xtend.expression.ast.SwitchExpression;

/**
 * In a generic implementation such as TemplateVisitor<T>, T erases to Object, so the visit methods
 * take an Object second parameter. That matches the Object entry ReflectiveVisitor always puts
 * last in the data type list it searches.
 */
public interface IOAWVisitor<T> {
    public Object visitAdvice(Advice advice, T data);
    public Object visitDefinition(Definition definition, T data);
    public Object visitDeclaredParameter(DeclaredParameter parameter, T data);
    public Object visitErrorStatement(ErrorStatement statement, T data);
    public Object visitExpandStatement(ExpandStatement statement, T data);
    public Object visitExpressionStatement(ExpressionStatement statement, T data);
    public Object visitFileStatement(FileStatement statement, T data);
    /**
     * DeferStoreStatement comes from this project's extensions package rather than the Xpand
     * syntax tree, yet it is looked up the same way, by its simple name.
     */
    public Object visitDeferStoreStatement(DeferStoreStatement statement, T data);
    public Object visitForEachStatement(ForEachStatement statement, T data);
    public Object visitIdentifier(Identifier identifier, T data);
    public Object visitIfStatement(IfStatement statement, T data);
    public Object visitImportDeclaration(ImportDeclaration statement, T data);
    public Object visitLetStatement(LetStatement statement, T data);
    public Object visitProtectStatement(ProtectStatement statement, T data);
    public Object visitTemplate(Template template, T data);
    public Object visitTextStatement(TextStatement statement, T data);

    /**
     * No method exists for Case, so walkers reach switch cases by dispatching each case's
     * condition and then-part themselves.
     */
    public Object visitLetExpression(LetExpression expression, T data);
    public Object visitIfExpression(IfExpression expression, T data);
    public Object visitSwitchExpression(SwitchExpression expression, T data);
    public Object visitBooleanOperation(BooleanOperation expression, T data);
    public Object visitChainExpression(ChainExpression expression, T data);
    /**
     * OperationCall is a subtype of FeatureCall, so for an operation call node the reflective
     * lookup tries visitOperationCall first and falls back to visitFeatureCall only if that is
     * absent.
     */
    public Object visitOperationCall(OperationCall expression, T data);
    public Object visitFeatureCall(FeatureCall expression, T data);
    public Object visitConstructorCallExpression(ConstructorCallExpression expression, T data);
    public Object visitGlobalVarExpression(GlobalVarExpression expression, T data);
    public Object visitListLiteral(ListLiteral expression, T data);
    public Object visitCast(Cast expression, T data);
    public Object visitBooleanLiteral(BooleanLiteral expression, T data);
    public Object visitIntegerLiteral(IntegerLiteral expression, T data);
    public Object visitNullLiteral(NullLiteral expression, T data);
    public Object visitRealLiteral(RealLiteral expression, T data);
    public Object visitStringLiteral(StringLiteral expression, T data);
}
