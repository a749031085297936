/*
 * Turns a template syntax tree back into directive text, writing into one StringBuilder per
 * template. The visit(Node) entry point picks the buffer for the node's template, handles
 * IncludeNode itself and otherwise hands the node to super.visit. The typed overloads append fixed
 * directive text and recurse into children, many of them by calling visit(Node) again, which picks
 * the buffer anew each time. Names and literal text come from the ReferenceRegistry given to the
 * constructor. After a traversal, getOutputByTemplate returns the buffers in the order their
 * templates were first met.
 */
package com.velmetia.obf.render;

import com.velmetia.obf.ast.AddOperation;
import com.velmetia.obf.ast.AndOperation;
import com.velmetia.obf.ast.ArrayNode;
import com.velmetia.obf.ast.Assignment3;
import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.ClassConventionNode;
import com.velmetia.obf.ast.Chain;
import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.Delimiter;
import com.velmetia.obf.ast.DivideOperator;
import com.velmetia.obf.ast.EnumValue;
import com.velmetia.obf.ast.EqualsOperator;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.FactoryNode;
import com.velmetia.obf.ast.GreaterEqualOperator;
import com.velmetia.obf.ast.GreaterOperator;
import com.velmetia.obf.ast.IncludeNode;
import com.velmetia.obf.ast.InspectorNode;
import com.velmetia.obf.ast.LessEqualOperator;
import com.velmetia.obf.ast.LessOperator;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.ModuloOperator;
import com.velmetia.obf.ast.MultiplyOperator;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.NumericLiteral;
import com.velmetia.obf.ast.OperationNode;
import com.velmetia.obf.ast.OrOperator;
import com.velmetia.obf.ast.RawTextNode;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.SeparatorNode;
import com.velmetia.obf.ast.TextLiteral;
import com.velmetia.obf.ast.TextNode;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.visitor.NodeVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serializes a {@link com.velmetia.obf.ast.Engine} node tree back into template text,
 * collecting one output buffer per template.
 *
 */
public class TemplateSerializer extends NodeVisitor<Visitable> {

    /**
     * Line delimiter of the current platform.
     */
    private static final String LINE_DELIMITER = System.getProperty("line.separator");

    /**
     * Set on each visit to the buffer of the visited node's template.
     */
    private StringBuilder currentOutput;

    /**
     * Supplies the text for TextLiteral, MethodCall and Variable through describeNode, and for
     * Literal through getLiteralText; this class writes no names of its own.
     */
    private final ReferenceRegistry nodeNames;
    /**
     * Keyed by whatever node.getTemplate() returns; a LinkedHashMap also accepts a null key, so
     * nodes without a template share one buffer under null.
     */
    private final Map<ConnectionGroup, StringBuilder> outputByTemplate;

    public TemplateSerializer(ReferenceRegistry nodeNames) {

        // fall back to an empty registry when none is given.
        this.nodeNames = nodeNames != null ? nodeNames: new ReferenceRegistry();
        // Insertion order is kept, so iterating the result lists templates in the order the
        // traversal first reached them.
        this.outputByTemplate = new LinkedHashMap<ConnectionGroup, StringBuilder>();
    }

    @Override
    public void visit(Node node, Visitable data) {
        // The buffer is keyed by the template of the visited node.
        StringBuilder output = this.outputByTemplate.get(node.getTemplate());
        // A buffer is created the first time a template is seen; later nodes of that template
        // append to the same buffer rather than replacing it.
        if (output == null) {
            output = new StringBuilder();
            this.outputByTemplate.put(node.getTemplate(), output);
        }
        // Nothing restores this field when a nested visit returns, so text appended after a child
        // visit goes to the buffer chosen by the most recently visited node.
        this.currentOutput = output;

        // Writes "#parse(" + argument + ")" with no line delimiter; the parameters are not
        // written.
        if (node instanceof IncludeNode) {
            IncludeNode includeNode = (IncludeNode)node;
            this.currentOutput.append("#parse(");
            // The argument is visited as a whole node through visit(Node), so its own output, such
            // as a literal's quotes, is kept; the overload further down visits only the argument's
            // children.
            visit((Node)includeNode.getArgument(), data);
            this.currentOutput.append(")");
            // Because skipParseArgs writes nothing, the parameters of a #parse directive reached
            // through this path never appear in the output.
            skipParseArgs(includeNode.getParameters());

        } else {
            // Every node except IncludeNode goes through super.visit here; an IncludeNode entering
            // through this method never reaches the IncludeNode overload below.
            super.visit(node, data);
        }
    }

    private void skipParseArgs(Node node) {
        // no implementation needed.
    }

    @Override
    public void visit(Engine node, Visitable data) {
        // The children's text is concatenated with nothing in between, so any spacing or line
        // breaks must come from the children themselves; Body and Rule below behave the same way.
        visitChildren(node, data);
    }

    @Override
    public void visit(Body node, Visitable data) {
        visitChildren(node, data);
    }

    @Override
    public void visit(TextLiteral node, Visitable data) {
        // written back as a block or line comment.
        if (node.isMultiLine()) {
            this.currentOutput.append("#*");
        } else {
            this.currentOutput.append("##");
        }
        
        // The registry supplies the comment body. A multi-line comment ends with "*#" and no line
        // delimiter, while a single-line one needs the delimiter so that the following text does
        // not become part of the comment.
        this.currentOutput.append(this.nodeNames.describeNode(node));
        
        if (node.isMultiLine()) {
            this.currentOutput.append("*#");
        } else {
            this.currentOutput.append(LINE_DELIMITER);
        }
    }

    @Override
    public void visit(Constant node, Visitable data) {
        // Constants, numbers, enum values and arrays are written as their token literal,
        // unchanged.
        this.currentOutput.append(node.getToken().getLiteral());
    }

    @Override
    public void visit(NumericLiteral node, Visitable data) {
        this.currentOutput.append(node.getToken().getLiteral());
    }

    @Override
    public void visit(EnumValue node, Visitable data) {
        this.currentOutput.append(node.getToken().getLiteral());
    }


    @Override
    public void visit(LiteralNode node, Visitable data) {
        // Children are written between double quotes as they are, with no escaping.
        this.currentOutput.append("\"");
        // For example, children writing hello and $!{name} give "hello$!{name}", quotes included.
        visitChildren(node, data);
        this.currentOutput.append("\"");
    }

    @Override
    public void visit(Rule node, Visitable data) {
        visitChildren(node, data);
    }

    @Override
    public void visit(ArrayNode node, Visitable data) {
        this.currentOutput.append(node.getToken().getLiteral());
    }

    @Override
    public void visit(MethodCall node, Visitable data) {
        // With a target a and name foo and arguments x and y, the output is "$!{a.foo(x,y)}"; with
        // no target it is "$!{foo(x,y)}". A call with no arguments writes "()".
        Expressible target = node.getTarget();
        if (target != null) {
            visit((Node)target, data);
            // drop the closing brace of the target reference
            this.currentOutput.deleteCharAt(this.currentOutput.length()-1);
            this.currentOutput.append(".");
        } else {
            this.currentOutput.append("$!{");
        }
        String targetNodeName = this.nodeNames.describeNode(node);
        this.currentOutput.append(targetNodeName);
        this.currentOutput.append("(");
        // Arguments go through visit(Node), so each one may switch the current buffer as well;
        // commas have no space after them and are written only between arguments.
        Iterator iterator = node.argumentIterator();
        while (iterator.hasNext()) {
            visit((Node)iterator.next(), data);
            if (iterator.hasNext()) {
                this.currentOutput.append(",");
            }
        }
        this.currentOutput.append(")");
        // The closing brace matches the "$!{" written here or the one carried over from the
        // target, whose own brace was removed above.
        this.currentOutput.append("}");
    }

    @Override
    public void visit(Variable node, Visitable data) {
        Expressible target = node.getTarget();
        // Without a target the result is "$!{name}"; with target "$!{a}" it becomes "$!{a.name}".
        if (target != null) {
            // Targets can nest, each one trimming the brace of the one before: a target that
            // writes "$!{a.f()}" followed by the name b gives "$!{a.f().b}".
            visit((Node)target, data);
            // drop the closing brace of the target reference
            this.currentOutput.deleteCharAt(this.currentOutput.length()-1);
            this.currentOutput.append(".");
        } else {
            this.currentOutput.append("$!{");
        }
        
        String targetNodeName = this.nodeNames.describeNode(node);
        this.currentOutput.append(targetNodeName);
        this.currentOutput.append("}");
    }

    @Override
    public void visit(BooleanLiteral node, Visitable data) {
        if (node.isValue()) {
            this.currentOutput.append("true");
        } else {
            this.currentOutput.append("false");
        }
    }

    @Override
    public void visit(Literal node, Visitable data) {
        // Text comes from the registry: the literal's own text when elements are registered for
        // it, otherwise the token chain.
        this.currentOutput.append(this.nodeNames.getLiteralText(node));
    }

    @Override
    public void visit(Conditional node, Visitable data) {
        this.currentOutput.append("#if( ");
        // Child 0 is the condition and child 1 the body. Children from 2 on write their own
        // "#elseif( … )" or "#else" headers before the closing "#end".
        visit(node.getChild(0), data);
        this.currentOutput.append(" )");
        this.currentOutput.append(LINE_DELIMITER);

        // The body gets no line delimiter of its own, so whether "#elseif", "#else" or "#end"
        // starts a new line depends on how the body's text ends.
        visit(node.getChild(1), data);

        // Iteration starts at index 2 and stops at the last child, so a node with only two
        // children gives "#if( … )", the body and "#end" directly.
        Iterator others = node.childIterator(2);
        while(others.hasNext()) {
            visit((Node)others.next(), data);
        }

        this.currentOutput.append("#end");
        this.currentOutput.append(LINE_DELIMITER);
    }

    @Override
    public void visit(Condition node, Visitable data) {
        // A wrong child count throws with no message and aborts the whole serialization; every
        // fixed-arity node below checks the same way.
        if (node.getChildCount() != 1) {
            throw new RuntimeException();
        }
        this.currentOutput.append("#else");
        this.currentOutput.append(LINE_DELIMITER);
        // Only the single child is written after the header; the "#end" that closes the block
        // comes from the enclosing Conditional.
        visit(node.getChild(0), data);
    }

    @Override
    public void visit(Assignment3 node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("#elseif( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" )");
        this.currentOutput.append(LINE_DELIMITER);

        // As in Conditional, the branch body is not followed by a delimiter here.
        visit(node.getChild(1), data);
    }

    @Override
    public void visit(SetDirective node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        // For example, a Variable target x and a NumericLiteral 5 give "#set( $!{x} = 5 )" and a
        // line delimiter.
        this.currentOutput.append("#set( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" = ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
        this.currentOutput.append(LINE_DELIMITER);

    }

    @Override
    public void visit(ExpressionWrapper node, Visitable data) {
        if (node.getChildCount() != 1) {
            throw new RuntimeException();
        }
        // Adds no text of its own, so the wrapper is invisible in the output and only its single
        // child is written.
        visit(node.getChild(0), data);
    }

    @Override
    public void visit(OrOperator node, Visitable data) {
        // Every binary operator is fully parenthesized, e.g. "( ( a + b ) * c )", so operator
        // precedence never matters in the output.
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" || ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(AndOperation node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        // Logical operators are spelled with symbols and spaced like the arithmetic ones, giving
        // for example "( $!{a} && $!{b} )".
        this.currentOutput.append(" && ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(EqualsOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" == ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(LessOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" < ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(GreaterOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" > ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(LessEqualOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" <= ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(GreaterEqualOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" >= ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(AddOperation node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        // As with every binary node, the left child is written before the operator and the right
        // child after it, so child order decides operand order.
        this.currentOutput.append(" + ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(SeparatorNode node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        // A SeparatorNode is written as a subtraction.
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" - ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(MultiplyOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" * ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(DivideOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" / ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(ModuloOperator node, Visitable data) {
        if (node.getChildCount() != 2) {
            throw new RuntimeException();
        }
        this.currentOutput.append("( ");
        visit(node.getChild(0), data);
        this.currentOutput.append(" % ");
        visit(node.getChild(1), data);
        this.currentOutput.append(" )");
    }

    @Override
    public void visit(RawTextNode node, Visitable data) {
        if (node.getChildCount() != 1) {
            throw new RuntimeException();
        }
        // For example, child "x" gives "!( x )".
        this.currentOutput.append("!( ");
        // The child is written as it is; if it is a binary operator its own parentheses nest
        // inside, as in "!( ( $!{a} == 1 ) )".
        visit(node.getChild(0), data);
        this.currentOutput.append(" )");
    }

    /**
     * This is the live map held by the serializer, not a snapshot. Visiting the same tree again
     * appends a second copy to the existing buffers, because they are never cleared.
     */
    public Map<ConnectionGroup, StringBuilder> getOutputByTemplate() {
        return this.outputByTemplate;
    }

    /**
     * Produces no output and does not visit its children; the same holds for Delimiter, TextNode,
     * FactoryNode and InspectorNode.
     */
    @Override
    public void visit(OperationNode node, Visitable data) {
        // nothing to do here.
    }

    @Override
    public void visit(Delimiter node, Visitable data) {
        // nothing to do here.
    }

    @Override
    public void visit(Scope node, Visitable data) {
        // For example, "#foreach( $!{i} in $!{list} )", then a line delimiter, the body and
        // "#end".
        this.currentOutput.append("#foreach( ");
        // Variable and collection go through visit(Node), so each one is written in its usual
        // "$!{…}" form.
        visit((Node)node.getVariable(), data);
        this.currentOutput.append(" in ");
        visit((Node)node.getCollection(), data);
        this.currentOutput.append(" )");
        this.currentOutput.append(LINE_DELIMITER);
        // "#end" follows the body immediately, so the body's own trailing line break decides
        // whether "#end" starts on its own line.
        visit((Node)node.getBody(), data);
        this.currentOutput.append("#end");
        this.currentOutput.append(LINE_DELIMITER);
    }

    @Override
    public void visit(TextNode node, Visitable data) {
        // nothing to do here.
    }

    @Override
    public void visit(IncludeNode node, Visitable data) {
        this.currentOutput.append("#parse(");
        // Only the argument's children are visited, not the argument node itself, and a line
        // delimiter follows ")".
        visitChildren(node.getArgument(), data);
        // Unlike the visit(Node) path, this form ends with a line delimiter and also never writes
        // the parameters.
        this.currentOutput.append(")");
        this.currentOutput.append(LINE_DELIMITER);
    }

    @Override
    public void visit(FactoryNode node, Visitable data) {
        // nothing to do here.
    }

    @Override
    public void visit(ClassConventionNode node, Visitable data) {
        // Written back as a single-line comment.
        this.currentOutput.append("##");
        // The text is appended with nothing added or removed, and the line delimiter ends the
        // comment.
        this.currentOutput.append(node.getText());
        this.currentOutput.append(LINE_DELIMITER);
    }

    @Override
    public void visit(Chain node, Visitable data) {
        // A Chain anywhere in the tree aborts serialization of the whole template.
        throw new UnsupportedOperationException();
    }

    @Override
    public void visit(InspectorNode node, Visitable data) {
        // nothing to do here.
    }
}
