/*
 * Base for a viewer tab that shows a text report about one element of a template's layout tree. A
 * subclass supplies the Swing component and the text area. setNode must give the template before
 * showDetailsFor runs. That method finds the tree node whose hash code matches, writes its name,
 * successors, bindings or token text, its children and its collected successors into one string,
 * and puts that string in the text area. The viewer and the successor collector are fixed at
 * construction, while the template can be replaced at any time.
 */
package com.velmetia.obf.display;

import com.velmetia.ast.Loop;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.visitor.DispatchingVisitor;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

public abstract class TabView {
    private final ResultViewer viewer;

    /**
     * One collector per tab, reused by every showDetailsFor call.
     */
    private final SuccessorCollector successorFinder;
    /**
     * Only exposed through the getter here; LinkedHashMap keeps entries in the order they were
     * put.
     */
    private final Map<Integer, ViewEntry> viewsByHash = new LinkedHashMap<Integer, ViewEntry>();

    private Template node;

    public TabView(ResultViewer owner) {
        this.viewer = owner;
        this.successorFinder = new SuccessorCollector();
    }

    public Map<Integer, ViewEntry> getViewsByHash() {
        return viewsByHash;
    }

    public ResultViewer getViewer() {
        return viewer;
    }

    public abstract Component getComponent();

    /**
     * Searches the bindings for a binding or binding child with the given hash code.
     */
    private class NodeHashSearcher extends DispatchingVisitor<Visitable> {
        /**
         * Matched against each node's hashCode(), not by identity; the first match seen is kept.
         */
        private final int hashCode;
        /**
         * Only ever assigned TreeNodes, so null means nothing matched.
         */
        private Object foundNode;

        public NodeHashSearcher(int hashCode) {
            this.hashCode = hashCode;
        }

        /**
         * Tests the node, then its direct children, before handing on to the dispatching super
         * visit; a match returns at once without going deeper.
         */
        @Override
        public void visit(TreeNode node, Visitable state) {
            if (node.hashCode() == hashCode) {
                foundNode = node;
                return;
            } else {
                for (Iterator<TreeNode> i = node.childIterator(); i.hasNext(); ) {
                    TreeNode child = i.next();

                    if (child.hashCode() == hashCode) {
                        foundNode = child;
                        return;
                    }
                }
            }

            super.visit(node, state);
        }

        public Object getFound() {
            return foundNode;
        }
    }

    public final Template getNode() {
        return node;
    }

    public final void setNode(Template node) {
        this.node = node;
    }

    protected void showDetailsFor(int hash) {
        final NodeHashSearcher nhs = new NodeHashSearcher(hash);
        // Throws NullPointerException if setNode has not been called, and ClassCastException if
        // the layout is not a TreeNode.
        nhs.visit((TreeNode) getNode().getLayout(), null);

        final Object found = nhs.getFound();

        // With no match the text area keeps its previous content.
        if (found == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Always true here, since the searcher only stores TreeNodes.
        if (found instanceof TreeNode) {
            TreeNode b = (TreeNode) found;
            // a branch of the template is a variable: its successors its followers, its matcher
            // its match factory, its handlers its feature binding, its loop the loop it is bound in
            if (b instanceof Variable) {
                Variable bn = (Variable) b;

                sb.append(bn.getName());
                sb.append('\n');

                // Followers are joined with newlines and get no trailing one; the newline below
                // ends the list. With no followers this leaves an empty line after the name.
                if (bn.followerCount() > 0) {
                    sb.append(" Successors:\n");

                    for (Iterator<Variable> i = bn.followerIterator(); i.hasNext(); ) {
                        Variable s = i.next();
                        sb.append("  ");
                        sb.append(s.toString());

                        if (i.hasNext()) {
                            sb.append("\n");
                        }
                    }
                }

                sb.append('\n');
                sb.append("constraint: ");
                sb.append(bn.getConvention());
                sb.append('\n');

                sb.append("matcher: ");
                sb.append(bn.getFactory());
                sb.append('\n');

                sb.append("handler: ");
                // Without a feature binding the handler line reads 'handler: null'.
                FeatureBinding handlerInfo = bn.getKind();
                if (handlerInfo != null) {
                    sb.append("\n - ContextClassHandler: ");
                    sb.append(handlerInfo.getExtraClassHandler());
                    sb.append("\n - ClassHandler: ");
                    sb.append(handlerInfo.getClassHandler());
                    sb.append("\n - FeatureHandler: ");
                    sb.append(handlerInfo.getFeatureHandler());
                } else {
                    sb.append("null");
                }
                sb.append('\n');

                Loop loop = bn.getAttribute();
                // Written only when the variable is bound in a loop; a head named x gives '#for( x
                // in ' followed by the graph's string and ')'.
                if (loop != null) {
                    sb.append("belongs to loop: #for( ");
                    sb.append(loop.getHead().getName());
                    sb.append(" in ");
                    sb.append(loop.getGraph());
                    sb.append(')');
                    sb.append('\n');
                }
            } else if (b instanceof TextNode) {
                final TextNode tb = (TextNode) b;

                sb.append("Text: '");
                sb.append(tb.getLiteral());
                sb.append("'\n");

                sb.append("literals: ");
                boolean first = true;
                // Walks the text's tokens from its start to its end token, separating entries with
                // commas. The update clause clears first after the first entry.
                for (Token sl = tb.getStartLocation(); sl != null; first = false, sl = sl == tb.getEndLocation() ? null : sl.getNext()) {
                    // The end token is included: with start a and end c the line reads 'literals:
                    // a, b, c'. If the end token is never reached, the walk goes on until
                    // getNext() returns null.
                    if (!first) {
                        sb.append(", ");
                    }

                    sb.append(sl.getText());
                }

                sb.append('\n');
            }

            // Runs for every TreeNode, so variables and text nodes both list their children after
            // their own details.
            for (Iterator<TreeNode> i = b.childIterator(); i.hasNext(); ) {
                sb.append(i.next().toString());

                // Each child is terminated by the platform line separator, unlike the '\n' used
                // elsewhere in this text.
                sb.append(System.getProperty("line.separator"));
            }

            try {
                sb.append("Successors of '");
                // b is replaced by the next branch before collecting, while the header below still
                // names the node that was found.
                b = successorFinder.findNextBranch(b);

                sb.append(found.toString());
                sb.append("':\n");

                // The flags and null arguments go straight to the collector; problems are reported
                // to the shared ErrorReporter instance.
                final List<FragmentSequence<?>> results = successorFinder.collectSuccessors(b, null, true, true, true, true, true, null, ErrorReporter.getInstance());
                if (results != null) {
                    for (Iterator<?> i = results.iterator(); i.hasNext(); ) {
                        Object se = i.next();

                        sb.append("  ");
                        sb.append(se.toString());

                        if (i.hasNext()) {
                            sb.append("\n");
                        }
                    }

                    sb.append('\n');
                } else {
                    // A null list is turned into the same exception, so both cases print one note,
                    // e.g. "(successors not supported: 'No successors found.')".
                    throw new UnsupportedOperationException("No successors found.");
                }

            } catch (UnsupportedOperationException e) {
                // If findNextBranch throws, the header stays unfinished: the text ends with
                // "Successors of '" followed directly by this note.
                sb.append("(successors not supported: '" + e.getMessage() + "')");
            }
        }

        // Replaces the whole text area content on each call.
        getTextArea().setText(sb.toString());
    }

    /**
     * Target of the showDetailsFor report, supplied by the subclass.
     */
    protected abstract JTextArea getTextArea();
}
