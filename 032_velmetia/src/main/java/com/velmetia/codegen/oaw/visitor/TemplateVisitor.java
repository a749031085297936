/*
 * Walks a whole Xpand template tree by default. walk starts visitTemplate with null data, and
 * every container node sends its children back through dispatch, so a subclass that overrides any
 * visit method is reached for that node's runtime type. Leaf nodes such as literals, identifiers
 * and text return the data unchanged. Bodies return the flattened list from dispatchAll, and
 * several expression nodes return a list of their children's results. Many child results are
 * discarded, so a value a subclass returns is passed up only where a parent returns it.
 */
package com.velmetia.codegen.oaw.visitor;

import com.velmetia.codegen.oaw.extensions.DeferStoreStatement;

import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.internal.xtend.expression.ast.Case;
import org.eclipse.internal.xtend.expression.ast.Cast;
import org.eclipse.internal.xtend.expression.ast.ChainExpression;
import org.eclipse.internal.xtend.expression.ast.ConstructorCallExpression;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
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

public class TemplateVisitor<T> extends ReflectiveVisitor<T> implements IOAWVisitor<T> {

    /**
     * Calls visitTemplate directly rather than through dispatch and discards its result; null data
     * makes later lookups use Object for the data parameter.
     */
    public void walk(Template template) {
        visitTemplate(template, null);
    }

    public Object visitAdvice(Advice advice, T data) {
        return dispatchAll(advice, advice.getBody(), data);
    }

    /**
     * Parameters, name and return type are visited first; only the body's flattened results are
     * returned.
     */
    public Object visitDefinition(Definition definition, T data) {
        for (DeclaredParameter parameter: definition.getParams()) {
            dispatch(parameter, data);
        }
        dispatch(definition.getDefName(), data);
        dispatch(definition.getType(), data);

        return dispatchAll(definition, definition.getBody(), data);
    }

    /**
     * Returns data, not the results of the type and name.
     */
    public Object visitDeclaredParameter(DeclaredParameter parameter, T data) {
        dispatch(parameter.getType(), data);
        dispatch(parameter.getName(), data);

        return data;
    }

    public Object visitErrorStatement(ErrorStatement statement, T data) {
        return data;
    }

    /**
     * result is overwritten in turn, so it ends as the last parameter's result, else the
     * separator's, else the definition's; with two parameters the second one's result is returned.
     * The target's result is never returned.
     */
    public Object visitExpandStatement(ExpandStatement statement, T data) {
        dispatch(statement.getTarget(), data);
        Object result = dispatch(statement.getDefinition(), data);
        if (statement.getSeparator() != null) {
            result = dispatch(statement.getSeparator(), data);
        }

        for (Expression expression: statement.getParameters()) {
            result = dispatch(expression, data);
        }

        return result;
    }

    public Object visitExpressionStatement(ExpressionStatement statement, T data) {
        return dispatch(statement.getExpression(), data);
    }

    /**
     * The mode and target file name are visited before the body, and only the body's results are
     * returned.
     */
    public Object visitFileStatement(FileStatement statement, T data) {
        dispatch(statement.getMode(), data);
        dispatch(statement.getTargetFileName(), data);

        return dispatchAll(statement, statement.getBody(), data);
    }

    /**
     * The wrapped statement is dispatched by its own runtime type, and its result is passed back
     * as is.
     */
    public Object visitDeferStoreStatement(DeferStoreStatement statement, T data) {
        return dispatch(statement.getStatement(), data);
    }

    /**
     * The iterator name, variable and separator are visited only when present; the body's results
     * are returned.
     */
    public Object visitForEachStatement(ForEachStatement statement, T data) {
        dispatch(statement.getTarget(), data);
        if (statement.getIteratorName() != null) {
            dispatch(statement.getIteratorName(), data);
        }
        if (statement.getVariable() != null) {
            dispatch(statement.getVariable(), data);
        }
        if (statement.getSeparator() != null) {
            dispatch(statement.getSeparator(), data);
        }

        return dispatchAll(statement, statement.getBody(), data);
    }

    public Object visitIdentifier(Identifier identifier, T data) {
        return data;
    }

    /**
     * The cast holds because dispatchAll returns a new ArrayList. The else-if result is added as
     * one element, not flattened, and even when null, so an if with no else-if yields its body
     * results followed by a null.
     */
    public Object visitIfStatement(IfStatement statement, T data) {
        dispatch(statement.getCondition(), data);
        List<Object> result = (List<Object>)dispatchAll(statement, statement.getBody(), data);
        result.add(dispatch(statement.getElseIf(), data));

        return result;
    }

    public Object visitImportDeclaration(ImportDeclaration statement, T data) {
        return data;
    }

    /**
     * Name and value are visited before the body; only the body's results are returned.
     */
    public Object visitLetStatement(LetStatement statement, T data) {
        dispatch(statement.getVarName(), data);
        dispatch(statement.getVarValue(), data);

        return dispatchAll(statement, statement.getBody(), data);
    }

    public Object visitProtectStatement(ProtectStatement statement, T data) {
        return dispatchAll(statement, statement.getBody(), data);
    }

    /**
     * Imports and extensions are visited, but only the definitions' results are returned.
     */
    public Object visitTemplate(Template template, T data) {
        dispatchAll(template, template.getImports(), data);
        dispatchAll(template, template.getExtensions(), data);
        return dispatchAll(template, template.getAllDefinitions(), data);
    }

    public Object visitTextStatement(TextStatement statement, T data) {
        return data;
    }

    /**
     * Both operands are visited before the operator; the result is always data.
     */
    public Object visitBooleanOperation(BooleanOperation expression, T data) {
        if (expression.getLeft() != null) {
            dispatch(expression.getLeft(), data);
        }
        if (expression.getRight() != null) {
            dispatch(expression.getRight(), data);
        }
        dispatch(expression.getOperator(), data);

        return data;
    }

    /**
     * Only the cast's target is visited; a cast without one yields null.
     */
    public Object visitCast(Cast expression, T data) {
        if (expression.getTarget() != null) {
            return dispatch(expression.getTarget(), data);
        }
        return null;
    }

    public Object visitConstructorCallExpression(ConstructorCallExpression expression, T data) {
        return data;
    }

    public Object visitGlobalVarExpression(GlobalVarExpression expression, T data) {
        return data;
    }

    /**
     * Unlike dispatchAll, this keeps null results and does not flatten nested lists, so first and
     * next give a list of at most two entries.
     */
    public Object visitChainExpression(ChainExpression expression, T data) {
        List<Object> result = new ArrayList<Object>();

        if (expression.getFirst() != null) {
            result.add(dispatch(expression.getFirst(), data));
        }
        if (expression.getNext() != null) {
            result.add(dispatch(expression.getNext(), data));
        }
        return result;
    }

    /**
     * When a target is present only it is visited and its result returned, and the name is
     * skipped. Only a call without a target visits its name, and then null is returned.
     */
    public Object visitFeatureCall(FeatureCall expression, T data) {
        // FeatureCall is super of OperationCall
        if (expression.getTarget() != null) {
            return dispatch(expression.getTarget(), data);
        } else {
            dispatch(expression.getName(), data);
            return null;
        }
    }

    public Object visitIfExpression(IfExpression expression, T data) {
        List<Object> result = new ArrayList<Object>();

        if (expression.getCondition() != null) {
            result.add(dispatch(expression.getCondition(), data));
        }
        if (expression.getThenPart() != null) {
            result.add(dispatch(expression.getThenPart(), data));
        }
        if (expression.getElsePart() != null) {
            result.add(dispatch(expression.getElsePart(), data));
        }

        return result;
    }

    /**
     * Visits the target expression and the variable's value expression; the variable name itself
     * is not dispatched.
     */
    public Object visitLetExpression(LetExpression expression, T data) {
        List<Object> result = new ArrayList<Object>();

        if (expression.getTargetExpression() != null) {
            result.add(dispatch(expression.getTargetExpression(), data));
        }
        if (expression.getVarExpression() != null) {
            result.add(dispatch(expression.getVarExpression(), data));
        }

        return result;
    }

    /**
     * Parameter results are discarded. The call then goes straight to visitFeatureCall, not
     * through dispatch, so an override of visitFeatureCall also decides what operation calls
     * return.
     */
    public Object visitOperationCall(OperationCall expression, T data) {
        for (Expression parameter: expression.getParams()) {
            dispatch(parameter, data);
        }
        return visitFeatureCall(expression, data);
    }

    /**
     * Each case adds its condition, then its then-part, and only after all cases come the switch
     * expression and the default. For two cases with every part present, the list holds c1, t1,
     * c2, t2, switch, default.
     */
    public Object visitSwitchExpression(SwitchExpression expression, T data) {
        List<Object> result = new ArrayList<Object>();

        for (Case currentCase: expression.getCases()) {
            if (currentCase.getCondition() != null) {
                result.add(dispatch(currentCase.getCondition(), data));
            }
            if (currentCase.getThenPart() != null) {
                result.add(dispatch(currentCase.getThenPart(), data));
            }
        }
        if (expression.getSwitchExpr() != null) {
            result.add(dispatch(expression.getSwitchExpr(), data));
        }
        if (expression.getDefaultExpr() != null) {
            result.add(dispatch(expression.getDefaultExpr(), data));
        }

        return result;
    }

    /**
     * The list's elements are not dispatched here; the data comes back unchanged.
     */
    public Object visitListLiteral(ListLiteral expression, T data) {
        return data;
    }

    public Object visitBooleanLiteral(BooleanLiteral expression, T data) {
        return data;
    }

    public Object visitIntegerLiteral(IntegerLiteral expression, T data) {
        return data;
    }

    public Object visitNullLiteral(NullLiteral expression, T data) {
        return data;
    }

    public Object visitRealLiteral(RealLiteral expression, T data) {
        return data;
    }

    public Object visitStringLiteral(StringLiteral expression, T data) {
        return data;
    }

}
