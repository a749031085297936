/*
 * Walks a tree of TreeNodes from each read-only leaf up to the root, passing a shrinking set of
 * candidate nodes through the Step rules attached to each node on the way. Each Step pairs a Rule
 * with a depth and its node, and walkChain applies a node's attached steps in list order. At a
 * parentless Resolver, PathFinder supplies a linked segment, and the walk carries on from that
 * segment's processor. A leaf whose set becomes empty is invalidated, and its siblings are still
 * walked.
 */
package com.velmetia.obf.cfg;

import com.velmetia.obf.constraints.PathFinder;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.logic.MatchException;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Step implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes the current candidate set and returns the set for the next step; an empty result fails
	 * the whole chain.
	 */
	public interface Rule {
		Set<TreeNode> advance(Step step, Set<TreeNode> nodes, TreeNode parent, WalkContext state);
	}

	private final Rule rule;
	private final int depth;
	private final TreeNode node;
	
	public Step(Rule rule, int depth, TreeNode node) {
		this.rule = rule;
		this.depth = depth;
		this.node = node;
	}

	public int getDepth() {
		return depth;
	}

	public TreeNode getNode() {
		return node;
	}

	public static void walkTree(TreeNode parent, WalkContext state) {
		Iterator it;
		TreeNode child;

		// Only read-only children are descended into, so a subtree under a writable node is
		// skipped entirely.
		if (parent.getChildCount() > 0) {
			for (it = parent.childIterator(); it.hasNext(); ) {
				child = (TreeNode) it.next();
				if (child.isReadOnly()) {
					walkTree(child, state);
				}
			}
		} else if (parent.isReadOnly() && parent.getSettings() == null) {
			try {
				walkChain(parent, state);
			} catch (MatchException ex) {
				parent.invalidate();
			}
		}
	}
	
	private static void walkChain(TreeNode rootNode, WalkContext state) throws MatchException {
		Iterator it;
		Set vtree;
		List<Step> stepList;
		Step step;
		
		TreeNode parent;
		TreeNode runner;

		runner = rootNode;
		vtree = Collections.singleton(runner);
		while (runner != null) {
			
			if (vtree.isEmpty()) {
				if (state.isVerbose()) {
					throw new MatchException(MessageFormat.format("Empty iteation (in ''{0}'')", new Object[] {Step.class.getName()}), null, rootNode);
				} else {
					throw MatchException.INSTANCE;
				}
			}
			stepList = runner.getAttachments();
			if (stepList != null) {
				for (it = stepList.iterator(); it.hasNext(); ) {
					step = (Step) it.next();
			        vtree = step.rule.advance(step, vtree, rootNode, state);
					if (vtree.isEmpty()) {
						if (state.isVerbose()) {
							throw new MatchException(MessageFormat.format("Empty iteration (in ''{0}'')", new Object[] {Step.class.getName()}), null, rootNode);
						} else {
							throw MatchException.INSTANCE;
						}
					}
				}
			}
			parent = runner.getParent();
			if (parent == null && runner instanceof Resolver) {
				// continue the walk in the linked segment, if any
				ResultNode node2 = PathFinder.getInstance().findLinkedSegment((Resolver) runner, state);
				runner = (node2 != null ? node2.getProcessor() : null);
			} else {
				runner = parent;
			}
		}
	}	
}
