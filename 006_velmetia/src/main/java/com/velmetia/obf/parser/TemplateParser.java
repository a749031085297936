package com.velmetia.obf.parser;

import com.velmetia.ast.Block2;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Method;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;

/**
 * Builds the template nodes that the template repair actions insert: a call statement written as
 * <code>{receiver.method("argument")}</code> and a condition around a text.
 */
public class TemplateParser {

    /**
     * Parses a call statement <code>{receiver.method("argument")}</code> into the call node (a
     * variable of the template) whose receiver is the variable and whose parameter is the string.
     */
    public static TreeNode parse(String statement) {
        String text = statement.trim();
        if (text.startsWith("{") && text.endsWith("}")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        int dot = text.indexOf('.');
        int open = text.indexOf('(', dot + 1);
        if (dot <= 0 || open < 0 || !text.endsWith(")")) {
            throw new IllegalArgumentException("Not a call statement: '" + statement + "'");
        }
        Variable receiver = new Variable();
        receiver.setName(text.substring(0, dot).trim());
        Method call = new Method();
        call.setName(text.substring(dot + 1, open).trim());
        call.addChild(receiver);
        call.setReceiver(receiver);
        String argument = text.substring(open + 1, text.length() - 1).trim();
        if (argument.length() > 0) {
            StringValueNode literalNode = new StringValueNode();
            TextNode literal = new TextNode();
            literal.setLiteral(argument.startsWith("\"") && argument.endsWith("\"") && argument.length() > 1
                    ? argument.substring(1, argument.length() - 1) : argument);
            literalNode.addChild(literal);
            call.addChild(literalNode);
            call.addParameter(literalNode);
        }
        return call;
    }

    /**
     * Creates an if statement on the given condition whose then-block holds the given text.
     */
    public static IfStatement createCondition(TermWrapper condition, String text) {
        IfStatement ifStatement = new IfStatement();
        ifStatement.setTerm(condition);
        Block2 block = new Block2();
        ifStatement.setCondition(block);
        TextNode literal = new TextNode();
        literal.setLiteral(text);
        block.addChild(literal);
        ifStatement.addChild(block);
        return ifStatement;
    }
}
