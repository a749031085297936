/*
 * Walks a graph of ResultNodes breadth-first from every node of a container, calling a NodeVisitor
 * once per reached node. From each polled node it follows the parent node, the dependency host,
 * each child mapping's predecessor or parent, and each dependent mapping's predecessor. enqueue
 * admits a neighbour only if it is non-null, has a read-only processor, is not yet visited and is
 * accepted by the visitor. The visited set is an instance field that walk never clears. Nodes
 * reached in an earlier walk on the same instance are therefore not queued again as neighbours.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.messages.LogMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class NodeWalker {
  /**
   * A walk taking longer than this many milliseconds is logged with its node count and duration.
   */
  private static final int SLOW_MILLIS = 100;

  /**
   * Records one traversal edge as a Map.Entry: the key is the node it came from and the value is
   * the node reached. setValue always throws because replaceTo does.
   */
  final class NodeEntry implements Map.Entry {
    private final ResultNode from;
    private final ResultNode to;

    NodeEntry(ResultNode from, ResultNode node) {
      this.from = from;
      this.to = node;
    }

    public ResultNode getFrom() {
      return from;
    }

    public ResultNode getTo() {
      return to;
    }

    public ResultNode replaceTo(ResultNode replacement) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getKey() {
      return getFrom();
    }

    @Override
    public Object setValue(Object replacement) {
      return replaceTo((ResultNode)replacement);
    }

    @Override
    public Object getValue() {
      return getTo();
    }
  }

  /**
   * A FIFO queue, so nodes are processed in breadth-first order.
   */
  private final Queue<NodeEntry> nodeQueue = new LinkedList<NodeEntry>();
  private final ErrorReporter reporter;
  private final Set<ResultNode> visited;

  public NodeWalker(ErrorReporter reporter) {
    this.reporter = reporter;

    visited = new HashSet<ResultNode>();
  }

  public void walk(ResultContainer container, NodeVisitor visitor, IProgressMonitor monitor) {
    long start = System.currentTimeMillis();
    int nodesProcessed = 0;
    for (ResultNode node : container.getNodes()) {
      visited.add(node);
      // Starting entries have a null source node.
      nodeQueue.offer(new NodeEntry(null, node));
    }
    NodeEntry entry;
    while (!nodeQueue.isEmpty()) {
      entry = nodeQueue.poll();
      ResultNode from = (ResultNode)entry.getKey();
      ResultNode to = (ResultNode)entry.getValue();
      // Cancellation drops all remaining entries and stops the loop, but the timing summary below
      // can still be reported.
      if (monitor.isCanceled()) {
        nodeQueue.clear();
        break;
      }
      nodesProcessed++;
      // Starting nodes never pass through enqueue, so they are marked when offered above to stop
      // them being queued again as someone's neighbour.
      visited.add(to);
      ResultNode p1 = to.getParentNode();
      enqueue(to, p1, visitor);
      ResultNode p2 = to.getDependencyHost();
      enqueue(to, p2, visitor);
      // A node with neither a parent nor a dependency host is reported to the visitor as a root.
      if (p1 == null && p2 == null) {
        visitor.visitRoot(to, container);
      }
      ParseNode mapping = to.getMapping();
      for (Iterator<ParseNode> iterator = mapping.childIterator(); iterator.hasNext(); ) {
        ParseNode node = iterator.next();
        ResultNode predecessorNode = node.getPredecessorNode();
        ResultNode parentNode = node.getParentNode();
        // A child mapping with both a predecessor and a parent is followed to its predecessor;
        // otherwise its parent is used, which may be null and is then ignored by enqueue.
        if (predecessorNode == null || parentNode == null) {
          enqueue(to, parentNode, visitor);
        } else {
          enqueue(to, predecessorNode, visitor);
        }
      }
      if (mapping.dependentCount() > 0) {
        for (Iterator<ParseNode> iterator = mapping.dependentIterator(); iterator.hasNext(); ) {
          ParseNode node = iterator.next();
          ResultNode predecessorNode = node.getPredecessorNode();
          enqueue(to, predecessorNode, visitor);
        }
      }
      // The edge is reported only after all of the node's neighbours are queued.
      visitor.visitEdge(container, from, to, reporter);
    }
    long stop = System.currentTimeMillis();
    long duration = stop - start;
    // For example, a walk of 240 nodes taking 130 ms is reported, and one taking 100 ms is not.
    if (duration > SLOW_MILLIS) {
      reporter.report(LogMessage.QUEUE_WORKER_SUMMARY, new Object[] { nodesProcessed, duration });
    }
  }

  protected void enqueue(ResultNode from, ResultNode to, NodeVisitor visitor) {
    // Nodes whose processor is not read-only are never traversed.
    if (to == null || !to.getProcessor().isReadOnly() || visited.contains(to)) {
      return;
    }
    // A node rejected here is not marked visited, so it can be offered again over another edge and
    // may be accepted later.
    if (!visitor.accept(to)) {
      return;
    }
    // Marking at enqueue time means a node reachable over several edges is queued only once.
    visited.add(to);
    nodeQueue.offer(new NodeEntry(from, to));
  }

  public interface NodeVisitor {

    public void visitEdge(ResultContainer container, ResultNode from, ResultNode to, ErrorReporter reporter);

    public void visitRoot(ResultNode node, ResultContainer container);

    public boolean accept(ResultNode node);
  }
}
