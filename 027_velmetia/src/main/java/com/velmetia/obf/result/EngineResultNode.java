package com.velmetia.obf.result;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.compartment.EngineCompartment;
import com.velmetia.obf.directive.MacroCallDirective;
import com.velmetia.obf.queue.ParserQueueElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the reverse engine's parse result (002's frontend result tree) as the result viewer
 * reads it, each member computed from what the engine holds: the length from the start and end
 * offsets, the terminal count from the texts matched along its processors (as the engine
 * counts them), the rule element from the node's
 * parse node (its sequence number and start offset), the sequential children from the nodes that
 * continue it (its dependency children), the compartment (and content) from the node's processor; complete is
 * the engine's matched flag. The engine parses no node again, so none is to be retried, and its rules make no choices. The
 * wrapped children are made once, so the viewer meets the same objects on each call.
 */
public class EngineResultNode implements ResultNode {

	private final com.velmetia.obf.frontend.ResultNode node;

	private List<ResultNode> children, sequentials;

	private Compartment compartment;

	public EngineResultNode(com.velmetia.obf.frontend.ResultNode node) {
		this.node = node;
	}

	/** The top-level nodes of a parse result. */
	public static List<ResultNode> roots(com.velmetia.obf.frontend.ResultContainer result) {
		List<ResultNode> roots = new ArrayList<ResultNode>();
		for (int i = 0; i < result.getChildCount(); i++) {
			roots.add(new EngineResultNode(result.getChildAt(i)));
		}
		return roots;
	}

	/** The engine's node this one reads. */
	public com.velmetia.obf.frontend.ResultNode getEngineNode() {
		return node;
	}

	public int getLength() {
		return node.getLengthDelta();
	}

	public int getTerminalCount() {
		// the engine's count of the matched texts along the node's processors
		return TemplateUtil.computeSegmentStats(node)[1];
	}

	public RuleElement getRuleElement() {
		final ParseNode mapping = node.getMapping();
		return new RuleElement() {
			public int getIndex() {
				return mapping.getNumber();
			}

			public int getPosition() {
				return mapping.getPosition();
			}

			public MacroCallDirective getMacroCall() {
				return null;
			}

			public ChoiceSet getChoices() {
				return ChoiceSet.NONE;
			}
		};
	}

	public int getChildCount() {
		return node.getChildCount();
	}

	public List<ResultNode> getChildren() {
		if (children == null) {
			children = wrap(node.getChildren());
		}
		return children;
	}

	public int getSequentialChildCount() {
		return node.getDependencyChildCount();
	}

	public List<ResultNode> getSequentialChildren() {
		if (sequentials == null) {
			sequentials = wrap(node.getDependencyChildren());
		}
		return sequentials;
	}

	public RuleElement getDefinition() {
		return getRuleElement();
	}

	public Compartment getCompartment() {
		if (compartment == null && node.getProcessor() != null) {
			compartment = new EngineCompartment(node.getProcessor());
		}
		return compartment;
	}

	/** The node's content is its compartment. */
	public Compartment getContent() {
		return getCompartment();
	}

	public Compartment getDetail() {
		return null;
	}

	public boolean isComplete() {
		return node.isMatched();
	}

	public boolean isRetry() {
		return false;
	}

	public ParserQueueElement getQueueElement() {
		return new ParserQueueElement(node);
	}

	public Compartment getState() {
		return getCompartment();
	}

	@Override
	public String toString() {
		return node.toString();
	}

	private static List<ResultNode> wrap(List<com.velmetia.obf.frontend.ResultNode> nodes) {
		List<ResultNode> wrapped = new ArrayList<ResultNode>(nodes.size());
		for (com.velmetia.obf.frontend.ResultNode child : nodes) {
			wrapped.add(new EngineResultNode(child));
		}
		return wrapped;
	}

	/** The same engine node is the same result node. */
	@Override
	public boolean equals(Object o) {
		return o instanceof EngineResultNode && ((EngineResultNode) o).node == node;
	}

	@Override
	public int hashCode() {
		return node.hashCode();
	}
}
