package com.velmetia.obf.cfg;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Holds the state of a tree walk: its options, the owning parse node and a
 * stack of tree nodes.
 */
public final class WalkContext {
	private final ErrorReporter reporter;
	private final boolean lenient;
	private final boolean verbose;
	/**
	 * False until setActive is called.
	 */
	private boolean active;

	private final ParseNode owner;
	
	public WalkContext(ParseNode owner, boolean verbose, ErrorReporter reporter) {
		// Lenient defaults to true.
		this(owner, verbose, true, reporter);
	}
	
	public WalkContext(ParseNode owner, boolean verbose, boolean lenient, ErrorReporter reporter) {
		this.owner = owner;
		this.reporter = reporter;
		this.verbose = verbose;
		this.lenient = lenient;
		stack = new Stack<TreeNode>();
	}

	public static WalkContext create(Template template, ErrorReporter reporter) {
		// Every instance compares equal to every other ParseNode.
		ParseNode node = new ParseNode(null, reporter) {
			public int compareNodes(ParseNode otherNode) {
				return 0;
			}

			@Override
			public int compareTo(ParseNode o) {
				return compareNodes(o);
			}
		};
		// The context comes from the node; it is not built here. It is marked active before the
		// rule is set.
		WalkContext context = node.getState();
		context.setActive(true);
		
		node.setRule(template);
		return context;
	}

	public ErrorReporter getReporter() {
		return reporter;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public boolean isLenient() {
		return lenient;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public TextSource getSource() {
		// Both getters read through the owner on every call, so they reflect its current template
		// and rule.
		return getOwner().getTemplate();
	}
	
	public Template getSettings() {
		return getOwner().getRule();
	}
	
	public ParseNode getOwner() {
		return owner;
	}

	private final Stack<TreeNode> stack;

	/** The loop ends reached so far, each with the text position where it was reached. */
	private final Set<List<Object>> reachedEnds = new HashSet<List<Object>>();

	/**
	 * True for the first walk node that reaches the given loop end at the given position: the
	 * text and the template that follow are the same for every later one.
	 */
	public boolean reachEnd(Object end, int position) {
		return reachedEnds.add(List.of(end, position));
	}
	
	public void push(TreeNode node) {
		// add appends to the top of the Stack, the same as push.
		stack.add(node);
	}
	
	public TreeNode pop() {
		// Returns null on an empty stack instead of throwing EmptyStackException.
		if (stack.isEmpty()) {
			return null;
		}
		return stack.pop();
	}

	public int size() {
		return stack.size();
	}

	/**
	 * The nodes pushed since the stack held the given number of nodes are popped in the order they
	 * were pushed, so the walk takes a node's children in their order (an IF's first branch first).
	 */
	public void popInPushOrder(int size) {
		Collections.reverse(stack.subList(size, stack.size()));
	}

	public void clearStack() {
		stack.clear();
	}
	
	public void reset() {
		// Only the stack is cleared. The flags, owner and reporter stay as they are.
		clearStack();
	}
}
