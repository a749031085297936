package com.velmetia.obf.display;

import com.velmetia.obf.successor.Successor;
import com.velmetia.obf.node.BindingChild;
import com.velmetia.obf.binding.AbstractLoopBinding;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.BranchBinding;
import com.velmetia.obf.binding.TextBinding;
import com.velmetia.obf.literal.LiteralNode;
import com.velmetia.obf.handler.HandlerInfo;
import com.velmetia.obf.convention.Convention;
import com.velmetia.obf.search.SuccessorEntry;
import com.velmetia.obf.finder.SuccessorFinder;
import com.velmetia.obf.view.NodeLabeler;
import com.velmetia.obf.visitor.BindingVisitor;
import com.velmetia.obf.visitor.VisitContext;
import com.velmetia.obf.message.ErrorLog;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;

public abstract class TabView {
    private final ResultViewer viewer;

    private final SuccessorFinder successorFinder;
    /**
     * Insertion-ordered map from hash code to view; objects with equal hash codes share one entry.
     */
    private final Map<Integer, ViewEntry> viewsByHash = new LinkedHashMap<Integer, ViewEntry>();

    private Convention node;

    public TabView(ResultViewer owner) {
        this.viewer = owner;
        this.successorFinder = new SuccessorFinder();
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
    private class NodeHashSearcher extends BindingVisitor<VisitContext> {
        private final int hashCode;
        private Object foundNode;

        public NodeHashSearcher(int hashCode) {
            this.hashCode = hashCode;
        }

        @Override
        public void visit(Binding node, VisitContext state) {
            // Matches by hashCode only, so distinct objects with equal hashes cannot be told
            // apart. A match skips super.visit for this binding only. Later visits that match
            // overwrite foundNode.
            if (node.hashCode() == hashCode) {
                foundNode = node;
                return;
            } else {
                // Direct children are checked here before super.visit descends further.
                for (Iterator<BindingChild> i = node.getChildren(); i.hasNext(); ) {
                    BindingChild child = i.next();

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

    public final Convention getNode() {
        return node;
    }

    public final void setNode(Convention node) {
        this.node = node;
    }

    /**
     * Requires a node with a root binding. An unknown hash returns early and leaves the detail
     * area unchanged.
     */
    protected void showDetailsFor(int hash) {
        final NodeHashSearcher nhs = new NodeHashSearcher(hash);
        nhs.visit(getNode().getRootBinding(), null);

        final Object found = nhs.getFound();

        if (found == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        if (found instanceof Binding) {
            Binding b = (Binding) found;
            if (b instanceof BranchBinding) {
                BranchBinding bn = (BranchBinding) b;

                sb.append(bn.getKind().getLiteral());
                sb.append('\n');

                List<Successor> ss = bn.getSuccessors();
                // Successor lines are joined with '\n' and have no trailing one; the newline after
                // this block ends the list.
                if (ss != null && ss.size() > 0) {
                    sb.append(" Successors:\n");

                    for (Iterator<Successor> i = ss.iterator(); i.hasNext(); ) {
                        Successor s = i.next();
                        sb.append("  ");
                        sb.append(s.toString());

                        if (i.hasNext()) {
                            sb.append("\n");
                        }
                    }
                }

                sb.append('\n');
                sb.append("constraint: ");
                sb.append(bn.getConstraint());
                sb.append('\n');

                sb.append("matcher: ");
                sb.append(bn.getMatcher());
                sb.append('\n');

                sb.append("handler: ");
                HandlerInfo handlerInfo = bn.getHandlerInfo();
                if (handlerInfo != null) {
                    sb.append("\n - ContextClassHandler: ");
                    sb.append(handlerInfo.getContextClassHandler());
                    sb.append("\n - ClassHandler: ");
                    sb.append(handlerInfo.getClassHandler());
                    sb.append("\n - FeatureHandler: ");
                    sb.append(handlerInfo.getFeatureHandler());
                } else {
                    sb.append("null");
                }
                sb.append('\n');

                AbstractLoopBinding loop = bn.getLoop();
                if (loop != null) {
                    sb.append("belongs to loop: #for( ");
                    sb.append(loop.getVariable().getKind().getLiteral());
                    sb.append(" in ");
                    sb.append(loop.getIterable().getKind().getLiteral());
                    sb.append(')');
                    sb.append('\n');
                }
            } else if (b instanceof TextBinding) {
                final TextBinding tb = (TextBinding) b;

                sb.append("Text: '");
                sb.append(NodeLabeler.escapeText(tb.getLiteral()));
                sb.append("'\n");

                sb.append("literals: ");
                boolean first = true;
                // Walks the singly linked literal list, separating entries with commas. The update
                // clause clears first after the first entry.
                for (LiteralNode sl = tb.getLiterals(); sl != null; first = false, sl = sl.getNext()) {
                    if (!first) {
                        sb.append(", ");
                    }

                    sb.append(sl.toString());
                }

                sb.append('\n');
            }

            for (Iterator<BindingChild> i = b.getChildren(); i.hasNext(); ) {
                sb.append(i.next().toString());

                if (i.hasNext()) {
                    // Children are separated by the platform line separator, unlike the '\n' used
                    // elsewhere in this text.
                    sb.append(System.getProperty("line.separator"));
                }
            }

            try {
                sb.append("Successors of '");
                // The header is started before resolving. If resolveBinding throws, "Successors of
                // '" is followed directly by the not-supported note.
                b = successorFinder.resolveBinding(b);

                // The header names the binding that was found, not the resolved one.
                sb.append(found.toString());
                sb.append("':\n");

                final List<SuccessorEntry> results = successorFinder.findSuccessors(b, null, true, true, true, true, true, null, ErrorLog.getDefaults());
                if (results != null) {
                    for (Iterator<?> i = results.iterator(); i.hasNext(); ) {
                        SuccessorEntry se = (SuccessorEntry) i.next();

                        sb.append("  ");
                        sb.append(se.toString());

                        if (i.hasNext()) {
                            sb.append("\n");
                        }
                    }

                    sb.append('\n');
                } else {
                    // A null result goes through the same catch, so it prints as "not supported"
                    // with this message.
                    throw new UnsupportedOperationException("No successors found.");
                }

            } catch (UnsupportedOperationException e) {
                sb.append("(successors not supported: '" + e.getMessage() + "')");
            }
        } else if (found instanceof BindingChild) {
            // A matched child shows only its toString.
            BindingChild bc = (BindingChild) found;
            sb.append(bc.toString());
        }

        // Replaces the whole detail text.
        getDetailArea().setText(sb.toString());
    }

    protected abstract JTextArea getDetailArea();
}
