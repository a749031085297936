/*
 * Keeps two insertion-ordered maps keyed by AST node. One groups literal elements under the node
 * their getRule() returns, and the other holds text assigned to a node. describeNode prefers the
 * assigned text. getLiteralText prefers the literal's own value, but only when elements are
 * registered for it, and otherwise joins the literal's token chain.
 */
package com.velmetia.obf.render;

import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.TextLiteral;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.token.Token;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Remembers the registered elements and texts per node and rebuilds the text of a node 
 * when it has to be written out.
 *
 */
public class ReferenceRegistry {

    /**
     * Lists keep add order and may hold the same element twice, since addDirective never checks
     * for repeats.
     */
    private final Map<Node, List<LiteralElement>> directivesByNode;
    /**
     * A second setNodeText for the same node replaces the earlier text.
     */
    private final Map<Node, String> textByNode;


    public ReferenceRegistry() {
        this.directivesByNode = new LinkedHashMap<Node, List<LiteralElement>>();
        this.textByNode = new LinkedHashMap<Node, String>();
    }

    public void setNodeText(Node node, String text) {
        this.textByNode.put(node, text);
    }

    /**
     * Lookup order is assigned text, then a Variable's name, then a TextLiteral's text, then
     * toString(); a null node with no assigned text fails on toString().
     */
    public String describeNode(Node node) {
        String text = this.textByNode.get(node);
        if (text != null) {
            return text;
        }
        // if none is found assemble something one.
        if (node instanceof Variable) {
            Variable variable = (Variable)node;
            return variable.getName();
        } else if (node instanceof TextLiteral) {
            return ((TextLiteral)node).getText();
        }
        return node.toString();
    }

    public void addDirective(LiteralElement element) {
        Node node = element.getRule();
        List<LiteralElement> directives = this.directivesByNode.get(node);
        // A list is only created together with its first element, so a stored list is never empty.
        if (directives == null) {
            directives = new LinkedList<LiteralElement>();
            this.directivesByNode.put(node, directives);
        }
        directives.add(element);
    }

    /**
     * Example: with no elements registered and tokens "a" then "b", text stays null and the result
     * is "ab".
     */
    public String getLiteralText(Literal literal) {
        String text = null;
        List<LiteralElement> elements = this.directivesByNode.get(literal);
        if (elements != null) {
            // once per registered element, stop at the first non-null literal text.
            for (LiteralElement element : elements) {
                text = literal.getLiteral();
                if (text != null) {
                    break;
                }
            }
        }
        // The token text is built even when the registered value wins.
        StringBuilder builder = new StringBuilder();
        Token next = literal.getFirstToken();
        while (next != null) {
            builder.append(next.getStringRepresentation());
            next = next.getNext();
        }
        String generated = builder.toString();
        return text == null ? generated: text;
    }
}
