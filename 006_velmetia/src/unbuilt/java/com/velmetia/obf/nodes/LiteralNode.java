/*
 * Fragment for a literal whose match rule is an automaton built lazily from the literal's token
 * chain. Character tokens become a chain of single-character nodes. Required whitespace becomes a
 * self-looping node that the chain must pass through. Optional whitespace becomes a self-looping
 * side branch that rejoins at the next character node or at EndNode. Which whitespace set is used
 * depends on the literal's options.
 */
package com.velmetia.obf.nodes;

import com.velmetia.automaton.DeprecatedWhitespaceCharSet;
import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.automaton.WhitespaceCharSet;
import com.velmetia.automaton.WhitespaceTransition;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.grammar.Terminals;
import com.velmetia.obf.token.CharSequenceToken;
import com.velmetia.obf.token.TextToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.util.GraphPrinter;

import java.util.List;

public final class LiteralNode extends AbstractFragment<Literal> {
    private static final long serialVersionUID = 1L;
    private final boolean caseSensitive;
    private StateNode automaton;

    /**
     * The deprecated constructors pass null for lifecycle and bodies.
     */
    @Deprecated
    public LiteralNode(Literal literal) {
        this(literal, null, null);
    }

    public LiteralNode(Literal literal, List<Fragment<?>> lifecycle, List<Body> bodies) {
        this(literal, lifecycle, bodies, false);
    }

    public LiteralNode(Literal literal, List<Fragment<?>> lifecycle, List<Body> bodies, boolean caseSensitive) {
        super(literal, lifecycle, bodies);
        this.caseSensitive = caseSensitive;
    }

    @Deprecated
    public LiteralNode(Literal text, int delimiterIndex) {
        this(text, null, null);
        setDelimiterIndex(delimiterIndex);
    }

    @Override
    public StateNode getRule() {
        // Built once; later calls return the same graph.
        if (automaton == null) {
            Token token = getNode().getFirstToken();
            WhitespaceTransition.getInstance();
            WhitespaceCharSet whiteCharsetForLiterals;
            // The deprecated whitespace set is used only when the node has a literal and its
            // options ask for it.
            if (getNode().getLiteral() != null && getNode().getOptions().useDeprecatedWhitespace()) {
                whiteCharsetForLiterals = DeprecatedWhitespaceCharSet.getInstance();
            } else {
                whiteCharsetForLiterals = WhitespaceCharSet.getInstance();
            }
            automaton = new StateNode(null);
            StateNode stateNode = automaton;
            StateNode whitespaceNodeForPrevious = null;
            StateNode whitespaceNode = null;
            while (token != null) {
                // Any token that is not a TextToken must be a CharSequenceToken, or the cast
                // throws ClassCastException.
                if (!(token instanceof TextToken)) {
                    char[] chars = ((CharSequenceToken) token).getChars();
                    for (char l : chars) {
                        SingleCharClass c = SingleCharClass.of(l);
                        whitespaceNode = new StateNode(c);
                        stateNode.addChild(whitespaceNode);
                        stateNode = whitespaceNode;
                        // A pending optional-whitespace node links to the first character after
                        // it, so the input can either skip the whitespace or pass through it.
                        if (whitespaceNodeForPrevious != null) {
                            whitespaceNodeForPrevious.addChild(whitespaceNode);
                            whitespaceNodeForPrevious = null;
                        }
                    }
                } else if (((TextToken) token).isAnyWhitespaces()) {
                    // optional whitespace: the following node is also linked from here
                    whitespaceNode = new StateNode(whiteCharsetForLiterals);
                    // The current node is not advanced, so the next character node hangs off both
                    // the current node and this loop. For "a", optional space, "b", the edges are
                    // a to b, a to space, space to space, and space to b.
                    stateNode.addChild(whitespaceNode);
                    whitespaceNode.addChild(whitespaceNode);
                    whitespaceNodeForPrevious = whitespaceNode;
                } else {
                    // Required whitespace: the chain must pass through this looping node.
                    StateNode s = new StateNode(whiteCharsetForLiterals);
                    s.addChild(s);
                    stateNode.addChild(s);
                    stateNode = s;
                }
                token = token.getNext();
            }
            // Optional whitespace at the end may also finish the match.
            if (whitespaceNodeForPrevious != null) {
                whitespaceNodeForPrevious.addChild(EndNode.getInstance());
            }
            stateNode.addChild(EndNode.getInstance());
        }
        return automaton;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("'");
        // EOF prints as <eof>, and any text from the superclass follows after a dash.
        if (getNode() == Terminals.EOF) {
            result.append("<eof>");
        } else {
            result.append(GraphPrinter.escape(getNode().getLiteral()));
        }
        result.append("'");
        String txt = super.toString();
        if (txt.length() > 0) {
            result.append(" - ");
            result.append(txt);
        }
        return result.toString();
    }
}
