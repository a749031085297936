/*
 * Wraps a PriorityQueue of ParseNodes whose order subclasses define through compare. Nodes made by
 * createElement belong to an inner subclass whose compareTo calls that compare only when both
 * nodes carry a rule and throws otherwise. Callers add nodes with enqueue or enqueueAll and take
 * the first by that order with pollElement, while deciding when work is finished is left to the
 * subclass's isDone. describe renders a node's fields as a one-line or HTML label for display.
 */
package com.velmetia.obf.queue;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import java.util.List;
import java.util.PriorityQueue;

public abstract class ParseQueue {

    /**
     * Built with no comparator, so it orders by each element's compareTo; elements not made by
     * createElement rely on their own compareTo.
     */
    protected final PriorityQueue<ParseNode> queue;


    private class ComparableNode extends ParseNode {


        public ComparableNode(ResultContainer parseSession, ErrorReporter errorReporter) {
            super(parseSession, errorReporter);
        }

        public int compareElements(ParseNode other) {
            // Identity comes first, so comparing a node with itself gives 0 even without a rule;
            // any other pair needs rules on both sides, or a RuntimeException is thrown when the
            // queue compares them, so createElement must not get a null rule.
            if (this == other) {
                return 0;
            } else {
                Template jellyTemplate1 = this.getRule();
                Template jellyTemplate2 = other.getRule();
                if (jellyTemplate1 != null && jellyTemplate2 != null) {
                    return ParseQueue.this.compare(this, other);
                } else {
                    throw new RuntimeException("Found a ParserQueueElement without template.");
                }
            }
        }

        @Override
        public String toString() {
            return describe(this, false);
        }

        @Override
        public int compareTo(ParseNode o) {
            return this.compareElements(o);
        }
    }


    public ParseQueue() {
        this.queue = new PriorityQueue();
    }

    public boolean hasMoreElements() {
        return this.size() != 0;
    }

    /**
     * Returns null when the queue is empty, as PriorityQueue.poll does.
     */
    public ParseNode pollElement() {
        return queue.poll();
    }

    public abstract boolean isDone();

    public int size() {
        return this.queue.size();
    }

    public void clearQueue() {
        this.queue.clear();
    }

    public void enqueue(ParseNode pqe) {
        this.queue.add(pqe);
    }

    public void enqueueAll(List<ParseNode> c) {
        this.queue.addAll(c);
    }


    public ParseNode createElement(
            ResultContainer parseSession,
            Template rule, TextSource template,
            ErrorReporter errorReporter) {

        ParseNode parseNode = new ComparableNode(parseSession, errorReporter);
        // The rule is set right away because compareTo needs it as soon as the node is in the
        // queue with others.
        parseNode.setRule(rule);
        parseNode.setTemplate(template);

        return parseNode;
    }



    public abstract int compare(ParseNode parseNode1, ParseNode parseNode2);


    public static String describe(ParseNode parseNode, boolean useHtml) {
        ResultNode parentNode = parseNode.getParentNode();
        ResultNode predecessorNode = parseNode.getPredecessorNode();
        // rule is dereferenced below, so describe needs a node with a rule; the other references
        // may be null.
        Template rule = parseNode.getRule();
        MacroInvocation includedRootNode = parseNode.getIncludedRootNode();
        TreeNode node = parseNode.getHandler();
        int position = parseNode.getPosition();
        NamedItemSet item = null;
        if (includedRootNode != null) {
            item = includedRootNode.getCallee();
        }

        // Example without HTML: number 3, position 7, no handler or links and display name X give
        // "PQE #3 @7, @null:  template 'X' ".
        StringBuilder sb = new StringBuilder();
        sb.append((useHtml) ? "<html>" : "");
        sb.append("PQE #");
        sb.append(parseNode.getNumber());
        sb.append((useHtml) ? "<br>" : " ");
        sb.append("@");
        sb.append(position);
        sb.append((useHtml) ? "<br>" : ", ");
        sb.append("@");
        if (node != null) {
            sb.append(node.getClass().getSimpleName());
            sb.append("(");
            sb.append(node.hashCode());
            sb.append(")");
        } else {
            sb.append("null");
        }

        sb.append((useHtml) ? "<br>" : ": ");
        if (includedRootNode != null) {
            sb.append(" [includedRootNode ");
            sb.append(includedRootNode.hashCode());
            sb.append("]");
        }

        if (parentNode != null) {
            sb.append((useHtml) ? "<br>" : "");
            sb.append(" [parent ");
            sb.append(parentNode.hashCode());
            sb.append("]");
        }

        if (predecessorNode != null) {
            sb.append((useHtml) ? "<br>" : "");
            sb.append(" [predecessor ");
            sb.append(predecessorNode.hashCode());
            sb.append("]");
            sb.append((useHtml) ? "<br>" : "");
        }

        sb.append(" template '");
        sb.append(rule.getDisplayName());
        if (item != null) {
            sb.append(" [");
            sb.append(item.getName());
            sb.append("]");
        }

        sb.append("' ");
        sb.append((useHtml) ? "</html>" : "");
        return sb.toString();
    }

}
