package com.velmetia.automaton;

import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.automaton.State.Edge;
import com.velmetia.obf.evaluation.FragmentEvaluator;
import com.velmetia.obf.fragment.AbstractFragment;
import com.velmetia.obf.logging.Log;
import com.velmetia.obf.matcher.MatcherState;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.MatchElement;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.successors.SuccessorTable;
import com.velmetia.values.StringValue;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;

public class StateMachine {

	static class LogCategory {

	}

	private final SuccessorTable successorTable = new SuccessorTable();

	/**
	 * Runs the state machine on the input, starting at the chain's current index.
	 * 
	 * @param chain
	 *            the chain to process
	 * @param startToken
	 *            not used
	 * @param walkContext
	 *            the context providing the input
	 * @return always null
	 */
	public Node match(Chain chain, Node startToken,
			WalkContext walkContext) {
		// Run the compiled automaton one character at a time from the chain's index. On success
		// the chain ends one past the last character consumed. On any failure the chain is
		// invalidated. The method always returns null.
		Log.getInstance().info(StateMachine.class, "Processing");
		char[] content = walkContext.getFormat().getChars(); // raw character array
												// content

		State state = startState;
		Context context = new Context();
		Set<Edge> edges = state.getEdges();
		for(Edge edge : edges)
		{
			// Only edges at offset 0 start a path, so only they get an initial active node under
			// the root.
			if(edge.getOffset()==0)
				context.addActiveNode(context.new Node(context.rootNode, edge.getToken())); // register initially active node
		}

		Transition transition;
		int index = chain.getIndex();
		char c;
		while (true) {

			if(state.isFinal()) // we are done
				break;

			if (index < content.length) { // read and advance in input stream by
										// one character
				context.charIndex = index;
				c = content[index++];
			} else { // end of input
				// End of input is read as character 0, and addEndState puts the transition to the
				// final state in cell 0, so the same table lookup handles the end.
				c = (char) 0;
				context.charIndex = index;
			}

			transition = state.getCells()[c];

			if (transition == null) {
				// index has already moved past a character read from the input, so index - 1
				// points back at the character that had no transition.
				chain.setIndex(index - 1);
				chain.invalidate();
				Log.getInstance().info(
						StateMachine.class,
						"SM Failed (no transition for '" + c + "'):");
				if (Log.getInstance().isEnabledFor(StateMachine.class,
						Level.DEBUG))
					context.rootNode.dump("", false);
				return null;
			}

			if (Log.getInstance().isEnabledFor(StateMachine.class,
					Level.DEBUG)) {
				for (Node n : context.activeNodes
						.keySet())
					Log.getInstance().debug(StateMachine.class,
							"Active node: " + n);

				Log.getInstance()
						.info(StateMachine.class, c + " -> " + transition);
				Log.getInstance().debug(StateMachine.class,
						" from " + transition.getAutomaton());
				Log.getInstance().debug(StateMachine.class,
						"   to " + transition.getIncoming());
			}

			// Actions read the current active nodes and add successors to nextNodes, so they must
			// run before the two maps are swapped.
			for (Action action : transition.getActions())
				action.run(context);

			state = transition.getIncoming();

			// The two maps are double-buffered: next becomes active, and the old active map is
			// cleared and reused as the next buffer. Nothing is allocated per character.
			Map<Node, Set<Context.Node>> oldContext = context.activeNodes;
			context.activeNodes = context.nextNodes;
			for (Map.Entry<Node, Set<Context.Node>> entry : oldContext
					.entrySet()) {

				for (Context.Node node : entry.getValue()) {

					// node is childless
					if (node.children.size() == 0) {
						// if node is still active for the next char, keep it
						Set<Context.Node> nodeSet = context.activeNodes.get(entry
								.getKey());
						// A childless node that the actions carried into the new active set is
						// still matching its token, so it is kept. Otherwise it is pruned with its
						// empty ancestors.
						if (nodeSet != null) {
							if (nodeSet.contains(node))
								continue; // node is still contained => body is
											// not empty
						}

						Log.getInstance().debug(
								StateMachine.class,
								"no valid successor for "+node.key);

						node.dump("   ", false);
						node.remove2();
					}
				}
			}

			oldContext.clear();
			context.nextNodes = oldContext;

			if (context.activeNodes.isEmpty()) {
				chain.setIndex(index - 1);
				chain.invalidate();
				Log.getInstance().info(
						StateMachine.class,
						"SM Failed (no active nodes):");
				if (Log.getInstance().isEnabledFor(StateMachine.class,
						Level.DEBUG))
					context.rootNode.dump("", false);
				return null;
			}

			// Character 0 only occurs at end of input, and every cell-0 transition built by
			// addEndState leads to a final state. Landing elsewhere means the graph was built
			// wrong.
			if (c == 0) {
				if (!state.isFinal())
					throw new IllegalStateException(
							"Misconfigured state machine!");
			}
		}

		if (context.rootNode.children.size() == 0) {
			chain.setIndex(index - 1);
			chain.invalidate();
			Log.getInstance().info(
					StateMachine.class,
					"SM Failed (no valid results): ");

			if (Log.getInstance().isEnabledFor(StateMachine.class,
					Level.DEBUG))
				context.rootNode.dump("", false);
			return null;
		}

		chain.setIndex(index);
		chain.setNode(null);
		Log.getInstance().info(StateMachine.class, "SM Success");
		if (Log.getInstance().isEnabledFor(StateMachine.class,
				Level.DEBUG))
			context.rootNode.dump("", false);

		// Parsing succeeded, so the chain keeps its new index. A rule failure while building
		// results only invalidates it.
		try {
			context.rootNode.evaluate(chain, walkContext);

		} catch (RuleException e) {
			chain.invalidate();
		}

		return null;
	}

	class Context {
		Context() {
		}

		public int charIndex;

		/**
		 * Keyed by the AST node. Each set keeps insertion order, so logs and pruning follow the
		 * order nodes were created.
		 */
		Map<com.velmetia.obf.ast.Node, Set<Node>> activeNodes = new LinkedHashMap<com.velmetia.obf.ast.Node, Set<Node>>();

		Map<com.velmetia.obf.ast.Node, Set<Node>> nextNodes = new LinkedHashMap<com.velmetia.obf.ast.Node, Set<Node>>();

		final Node rootNode = new Node((Node) null, (com.velmetia.obf.ast.Node) null);

		public void addActiveNode(Node node) {
			Set<Node> nodeSet = activeNodes.get(node.key);
			if (nodeSet == null) {
				nodeSet = new LinkedHashSet<Node>();
				activeNodes.put(node.key, nodeSet);
			}
			nodeSet.add(node);
		}

		public void addNextNode(Node node) {
			Set<Node> nodeSet = nextNodes.get(node.key);
			if (nodeSet == null) {
				nodeSet = new LinkedHashSet<Node>();
				nextNodes.put(node.key, nodeSet);
			}
			nodeSet.add(node);
		}

		class Node {

			public Node(Node parent, AbstractFragment<?> element) {
				this(parent, element.getNode());
				this.element = element;
			}

			public Node(Node parent,
					com.velmetia.obf.ast.Node key) {
				this.parent = parent;
				this.key = key;
				if (parent != null) {
					parent.children.add(this);
				}
			}

			final Node parent;

			public Chain evaluate(Chain chain, WalkContext walkContext)
					throws RuleException {

				// Pruned branches stay in removedChildren only for dump and never produce results.
				if(removed)
					return null;
				
				Chain subChain = new Chain();
				subChain.setIndex(chain.getIndex());
				subChain.setPrevious(chain);
				
				// A node's token ends where its child's token starts. The parent's element is
				// therefore built here, with this node's startIndex as the end. Example: parent at
				// 3, child at 7 gives substring(3, 7), a literal of length 4.
				if(parent!=null)
					parent.applyAction(walkContext, subChain, startIndex);
				
				if(element!=null) {
					try {
						subChain = FragmentEvaluator.evaluate(element, null, subChain.getLastElement(), subChain, walkContext).getChain();
					} catch (RuleException e) {
						subChain.setValid(false);
						return null;
					}
				}
					
				// evaluates the children and returns null if the chain
				// ended up empty
				if (children.size() > 0) {
					for (Node node : children)
						node.evaluate(subChain, walkContext);
					if(subChain.getCount()==0){
						subChain.setValid(false);
						return null;
					}
				}

				return subChain;
			}

			private void applyAction(WalkContext walkContext, Chain chain2, int charIndex) throws RuleException {
				if (key instanceof Variable) {
					MatchElement matcherElement = new MatchElement();
					matcherElement.setRule(key);
					matcherElement.setByMatcher(true);
					matcherElement.setPosition(startIndex);
	
					StringValue value = new StringValue(walkContext.getFormat().getContent().substring(startIndex, charIndex)); // copy
																								// the
																								// token
					matcherElement.setToken(value);
					matcherElement.setPrevious(chain2.getLastElement());
	
					ReversePlugin.getInstance().getEvaluatorRegistry()
							.evaluate(chain2, (Variable) key, null, value, walkContext, false);
				} else if (key instanceof Literal) {
					LiteralElement le = new LiteralElement();
					le.setRule(key);
					le.setPosition(startIndex);
					le.setLength(charIndex - startIndex);
					le.setPrevious(chain2.getLastElement());
					chain2.addElement(le);
				}
			}

			boolean removed;

			AbstractFragment<?> element;
			
			private List<Node> removedChildren = new ArrayList<Node>();

			/**
			 * Prunes this node, then walks up while the parent has no other child and is not
			 * active itself. The walk stops below the root, so the root's own branch list is never
			 * detached by this walk.
			 */
			public void remove2() {
				removed = true;
				if (parent != null) {
					// if parent has more children or is active for same char, don't clean up
					Set<Node> nodeSet = activeNodes.get(parent.key);
					
					// The parent stays if a sibling path survives or it is still matching the
					// current character. Only this child is detached, and it is kept for dump.
					if(parent.children.size()>1 || (nodeSet!=null && nodeSet.contains(parent))) {
						parent.children.remove(this);
						parent.removedChildren.add(this);
					}
					else {
						// else no more children in parent => remove it too
						if(parent.parent!=null)
							parent.remove2();
					}
				}
				else {
					// we are the root node
					removedChildren.addAll(children);
					// Reached only when remove2 is called on the root itself. All branches move to
					// removedChildren.
					children.clear();
				}
			}

			final com.velmetia.obf.ast.Node key;
			final List<Node> children = new ArrayList<Node>(
					2);
			Transition creator;

			/**
			 * Start offset of this node's token in the input.
			 */
			int startIndex;

			public void dump(String header, boolean more) {
				StringBuilder sb = new StringBuilder();
				sb.append(header + "\\-");
				
				if (key != null) {
					sb.append(key);
					if(removed)
						sb.append(" - removed (was created ");
				} else {
					if (parent == null)
						sb.append("Template Path Tree");
					else
						sb.append("End of Template");
				}
				
				if (creator != null) {
					sb.append(" by " + creator);
					sb.append(" to " + creator.getIncoming());
				}

				if (Log.getInstance()
						.isEnabledFor(StateMachine.class, Level.DEBUG))
					Log.getInstance().debug(StateMachine.class,sb.toString());
				
				Iterator<Node> it = children.iterator();
				while (it.hasNext()) {
					Node next = it.next();
					if (Log.getInstance().isEnabledFor(
							StateMachine.class, Level.DEBUG))
						next.dump(header + (more ? "| " : "  "), it.hasNext());
				}
				
				it = removedChildren.iterator();
				while (it.hasNext()) {
					Node next = it.next();
					if (Log.getInstance().isEnabledFor(
							StateMachine.class, Level.DEBUG))
						next.dump(header + (more ? "| " : "  "), it.hasNext());
				}
				
			}

		}
	}

	final State startState = new State("initial");

	private Map<Node, List<Edge>> edgeIndex = new LinkedHashMap<Node, List<Edge>>();
	
	/**
	 * Builds the whole graph from the engine. It is synchronized because the graph and the task
	 * lists are shared instance state.
	 */
	public synchronized void compile(Engine engine) {
		startState.addEdge(getEdge(engine, 0));
		
		// populate start state and configure successor edges
		expandState(startState, engine, engine, null);
		
		queue.addAll(newTasks);
		newTasks.clear();

		// Tasks created while processing a task are pushed to the front by QueuedTask.process, so
		// expansion runs depth-first without recursion on the call stack.
		while(!queue.isEmpty())
			queue.remove(0).process();

		if (Log.getInstance().isEnabledFor(LogCategory.class,
				Level.DEBUG))
			dumpGraph(startState, new LinkedHashSet<State>(), " ");
	}

	private void dumpGraph(State state, Set<State> stack, String prefix) {

		String start = "";
		String end = "";

		if (stack.contains(state)) {
			start = "(";
			end = ")";
		}

		Log.getInstance().debug(LogCategory.class, prefix + "+" + start + state.toString() + end);

		// stack is never shrunk, so it works as a visited set. A state seen again is printed in
		// parentheses and not expanded a second time.
		if (!stack.add(state))
			return;

		Set<Transition> set = new LinkedHashSet<Transition>(
				state.getCellList());
		// Many cells share one Transition, so the set both removes duplicates and drops empty
		// cells.
		set.remove(null);

		Iterator<Transition> transit = set.iterator();
		while (transit.hasNext()) {
			Transition transition = transit.next();
			if (transition == null)
				continue;

			Log.getInstance().debug(LogCategory.class, prefix + "\\-" + transition);
			dumpGraph(transition.getIncoming(), stack, prefix + (transit.hasNext() ? "| " : "  "));
		}
	}

	private void expandState(State state, Node node, Node source,
			List<Body> additionalBody) {

		List<AbstractFragment<?>> successorList = successorTable.getSuccessors(
				node, null, true, true, true, true, true,
				additionalBody, ErrorReporter.getInstance());

		if (successorList == null)
			throw new IllegalStateException("No successors found for node '"
					+ node + "'");

		Iterator<AbstractFragment<?>> iterator = successorList.iterator();
		while (iterator.hasNext()) {

			AbstractFragment<?> fragment = (AbstractFragment<?>) iterator.next();
			Node fragNode = fragment.getNode();

			if (fragNode == SuccessorTable.END_NODE) {
				addEndState(source, state, fragment);
				continue;
			}

			if (Log.getInstance().isEnabledFor(LogCategory.class,
					Level.DEBUG))
				Log.getInstance().debug(LogCategory.class,
						"Processing successor " + fragNode + " from "
								+ source);

			StateNode sequence = fragment.getRule();

			if (sequence instanceof EndNode)
				continue;

			// Merging, numbering and the termination check run once per sequence. mergeDuplicates
			// sets the optimized flag.
			if (!sequence.isOptimized()) {
				mergeDuplicates(sequence);
				assignOffset(sequence);
				checkTerminates(sequence);
			}

			// a sequence without a matcher is expanded right away
			if (sequence.getMatcher() == null)
				expandSuccessors(sequence, fragNode, state, source,
						fragment, true, true);
			else // if successor is a matcher enqueue it as path generator
				enqueue(sequence, fragNode, state, source, fragment,
						true);
		}
	}

	/**
	 * Checks that the sequence can be terminated properly.
	 */
	private void checkTerminates(StateNode sequence) {
		// A node is ok if any child is an EndNode or an ok node. Nodes not yet proven ok are put
		// back in the queue until their children are settled.
		Queue<StateNode> queue = new LinkedList<StateNode>();

		Set<StateNode> stack = new LinkedHashSet<StateNode>();
		Set<StateNode> okSet = new LinkedHashSet<StateNode>();

		boolean isOk;
		int prevSize = 1;
		queue.offer(sequence);
		stack.add(sequence);
		while (!queue.isEmpty() && prevSize >= 0) {

			StateNode element = queue.poll();
			prevSize--;
			List<StateNode> prevNodes = element.getChildren();

			isOk = false;
			for (int i = 0; i < prevNodes.size(); i++) {

				StateNode p = prevNodes.get(i);
				if (p instanceof EndNode) {
					isOk = true; // at least one end node
					continue;
				}

				if (okSet.contains(p)) { // at least one child is ok
					isOk = true;
					continue;
				}

				if (stack.add(p)) { // just queue nodes not in stack
					queue.offer(p);
					prevSize = queue.size(); // tell we did work
				}
			}

			if (!isOk)
				queue.offer(element);
			else {
				if (okSet.add(element))
					prevSize = queue.size();
				stack.remove(element);
			}
		}

		if (!queue.isEmpty()) {
			throw new IllegalStateException(
					"Sequence does not terminate: " + sequence);
		}
	}

	/**
	 * Offset 0 means the sequence consumes no input itself, and offset 1 means it starts with a
	 * matcher. Children are then numbered depth-first. Example: a matcher root gets 1, its first
	 * child 2, and that child's child 3.
	 */
	private void assignOffset(StateNode sequence) {
		if (sequence instanceof EndNode)
			return;

		if (sequence.getMatcher() == null)
			sequence.setOffset(0);
		else
			sequence.setOffset(1);

		// number the remaining nodes of the sequence
		assignOffsets(sequence, sequence.getOffset() + 1);
	}

	private int assignOffsets(StateNode sequence, int offset) {
		Iterator<StateNode> it = sequence.getChildren()
				.iterator();
		while (it.hasNext()) {
			StateNode child = it.next();
			// Nodes already numbered, such as shared or looping nodes, keep their first offset.
			// Unnumbered nodes must therefore start with a negative offset.
			if (child.getOffset() >= 0)
				continue;

			if (child instanceof EndNode)
				continue;

			child.setOffset(offset++);
			offset = assignOffsets(child, offset);
		}

		// Every non-end node needs at least one child. Even the last node must point to an
		// EndNode.
		if (sequence.getChildren().size() == 0)
			throw new IllegalStateException("Sequence terminated unexpectedly!");

		return offset;
	}

	private void mergeDuplicates(StateNode sequence) {
		if (sequence.isOptimized())
			return;

		// The flag is set before recursing, so cycles in the sequence graph terminate.
		sequence.setOptimized(true);

		List<StateNode> children = sequence.getChildren();
		if (children.size() > 1) {
			Map<Matcher, StateNode> map = new LinkedHashMap<Matcher, StateNode>();
			Iterator<StateNode> it = children.iterator();
			while (it.hasNext()) {
				StateNode child = it.next();

				if (child.isOptimized())
					continue;

				if (child.getMatcher() == null) // leave non matcher nodes
												// alone
					continue;

				// if a duplicate is found merge child nodes into first of
				// duplicates and remove this one
				StateNode first = map.get(child.getMatcher());
				if (first != null) {
					it.remove();
					// The same node can appear twice in the list. Then only the extra entry is
					// dropped and nothing is merged.
					if (first != child) {
						first.getChildren().addAll(child.getChildren());

						// children collection has changed => restart
						// merge duplicates
						map.clear();
						// The list changed during iteration, so the scan restarts from the
						// beginning with an empty map.
						it = children.iterator();
					}
					continue;
				}

				// add single matcher
				map.put(child.getMatcher(), child);
			}
		}

		// recursive for all children
		for (int i = 0; i < children.size(); i++)
			mergeDuplicates(children.get(i));
	}

	public void configureTransition(Transition transition, Node rule, StateNode sequence, Node previous,
			AbstractFragment<?> element) {
		if (Log.getInstance().isEnabledFor(LogCategory.class,
				Level.DEBUG)) {
			Log.getInstance().debug(
					LogCategory.class,
					"Configure " + transition + " from node " + previous);
			Log.getInstance().debug(
					LogCategory.class,
					"     from " + transition.getAutomaton());
			Log.getInstance().debug(
					LogCategory.class,
					"       to " + transition.getIncoming());
		}

		// get the follow state
		State current = transition.getIncoming();

		// A step into another rule emits the previous token. Staying within the same rule discards
		// the consumed characters.
		if (previous != rule) {
			new TokenAction(transition, previous, element);
		} else { // remove tokens from stream
			new DiscardAction(transition, rule);
		}

		current = resolveTarget(transition, rule, sequence.getOffset(),
				current);

		boolean addOk = current.addEdge(getEdge(rule, sequence.getOffset()));

		// addEdge returning false means the target already holds this edge, so its paths were
		// generated before. Stopping here keeps loops from expanding forever.
		if (addOk)
			expandSuccessors(sequence, rule, current, rule,
					element, false, false);
		else {
			if (Log.getInstance().isEnabledFor(LogCategory.class,
					Level.DEBUG))
				Log.getInstance().debug(
						LogCategory.class,
						"Stop generating path: " + current + " already contains "
								+ getEdge(rule, sequence.getOffset()) + " (from " + transition + ")");
		}
	}

	private State resolveTarget(Transition transition, Node rule, int o,
			State current) {
		// look for an edge of the same rule with another offset
		Edge edge2 = findConflictingEdge(rule, o, current);

		// it is illegal to follow any two edges of
		// from the same Token to the same state
		if (edge2 != null) {

			// search the graph for a state that does not have an
			// edge for the token
			State alt = findSharedState(rule, o);

			// we have a conflict
			// copy the state so we can use a new target
			if (alt == null) {
				// No existing owner is free of the conflict, so the target is cloned. The copy
				// loses every other-offset edge of this rule and the DiscardActions for it.
				State copy = current.copy();
				copy.getEdges().remove(edge2); // remove the edge from the
												// new
												// copy
				edge2.getOwners().remove(copy);

				// remove all actions that are no longer needed
				for (Transition t : copy.getCells()) {
					if (t == null)
						continue;

					Iterator<Action> ai = t.getActions().iterator();
					while (ai.hasNext()) {
						Action action = ai.next();
						if (action instanceof DiscardAction
								&& ((DiscardAction) action).getToken() == rule)
							ai.remove();
					}
				}

				current = copy;

				// The first conflicting edge was removed above. This loop removes any further
				// edges of the same rule with another offset.
				do {
					edge2 = findConflictingEdge(rule, o, copy);
					if (edge2 != null) {
						copy.getEdges().remove(edge2);
						edge2.getOwners().remove(copy);
					}
				} while (edge2 != null);

				if (Log.getInstance().isEnabledFor(LogCategory.class,
						Level.DEBUG))
					Log.getInstance().debug(
							LogCategory.class,
							"split " + copy + " from " + transition.getIncoming());
			} else {

				if (Log.getInstance().isEnabledFor(
						LogCategory.class, Level.DEBUG))
					Log.getInstance().debug(
							LogCategory.class,
							"using alternative target state " + alt + " instead of "
									+ transition.getIncoming() + " for " + transition);

				// use a different state for transition so we don't have
				// any edge
				// collisions
				current = alt;
			}

			transition.setIncoming(current);
		}

		return current;
	}

	class QueuedTask {

		public QueuedTask(StateNode sequence, Node rule, State current,
				Node previous, AbstractFragment<?> element,
				boolean first) {
			this.sequence = sequence;
			this.rule = rule;
			this.current = current;
			this.previous = previous;
			this.element = element;
			this.first = first;

		}

		AbstractFragment<?> element;
		State current;
		boolean first;
		Node previous;
		Node rule;
		StateNode sequence;

		public void process() {
			processSuccessor(sequence, rule, current, previous, element, first);

			// Insert at the front, not the end, so this task's subtasks finish before its
			// siblings.
			queue.addAll(0, newTasks);
			newTasks.clear();
		}
	}

	private final List<QueuedTask> queue = new LinkedList<QueuedTask>();
	private final List<QueuedTask> newTasks = new LinkedList<QueuedTask>();

	void enqueue(StateNode sequence, Node rule, State current, Node previous,
			AbstractFragment<?> element, boolean first) {
		// queue in new tasks so we continue in current subroutine call
		newTasks.add(new QueuedTask(sequence, rule, current, previous, element,
				first));
	}

	void expandSuccessors(StateNode sequence, Node rule,
			State current, Node previous, AbstractFragment<?> element,
			boolean first, boolean enqueue) {

		List<StateNode> nodeList = sequence.getChildren();

		if (nodeList.size() == 0) {
			throw new IllegalStateException(
					"Sequence terminated unexpectedly.");
		}

		for (StateNode c : nodeList) {
			if (enqueue) {
				// first stays true only through sequences without a matcher, where no input has
				// been consumed yet.
				enqueue(c, rule, current, previous, element, first && sequence.getMatcher() == null);
			} else {
				processSuccessor(c, rule, current, previous, element,
						first && sequence.getMatcher() == null);
			}
		}
	}

	private void processSuccessor(StateNode node,
			Node rule, State current, Node previous, AbstractFragment<?> element, boolean first) {
		if (node instanceof EndNode) {
			if (Log.getInstance().isEnabledFor(LogCategory.class,
					Level.DEBUG)) {
				Log.getInstance().debug(
						LogCategory.class,
						"End of Sequence for " + rule + " in " + current);
				Log.getInstance().debug(LogCategory.class, "");
				Log.getInstance().debug(LogCategory.class, "");
			}

			if (!first) { // if the last matcher is the first one, expand state
							// is about to return
				// anyway after call to configure transition...we can prevent
				// the recursion
				Node nextRule = rule.getNext(null);
				if (nextRule != null) {
					// The rule is finished in this state, so expansion continues with the rule
					// that follows it, using the rules of the current element.
					expandState(current, nextRule, rule, element.getRules());

				} else {
					addEndState(rule, current, null);
				}
			}
		} else {
			if (Log.getInstance().isEnabledFor(LogCategory.class,
					Level.DEBUG))
				Log.getInstance().debug(
						LogCategory.class,
						"Configure " + getEdge(rule, node.getOffset()) + " with " + node.getMatcher() + " from "
								+ previous);

			node.getMatcher().configure(this, current, rule, node,
					previous, element);
		}
	}

	/**
	 * All rules ending in a state share the single cell-0 transition to one final state. Each adds
	 * its own TokenAction.
	 */
	private void addEndState(Node rule, State current, AbstractFragment<?> element) {
		// add a new transition to final end state
		Transition end = current.getCells()[0]; // fetch or get
																// the
		// transition
		if (end == null) { // if non exists, create new one
			end = new Transition(current, null);
			end.setIncoming(new State()); // generate a new final end
													// state
			end.assignTo('\0', current.getCells());
		}

		new TokenAction(end, rule, element);
	}

	public Transition buildPath(State s, Node rule, int o) {
		// create a new transition
		Transition transition = new Transition(
				s, null);

		State current;

		// states that already own the edge of this rule and offset
		Collection<State> c = getEdge(rule, o).getOwners();

		// No state owns this edge yet, so a new one is created. With one owner, the conflict check
		// may still split or replace it. With several owners, a conflict-free one is reused if one
		// exists.
		if (c.size() == 0) {
			current = new State(null);
		} else if (c.size() == 1) {
			current = resolveTarget(transition, rule, o, c.iterator()
					.next());
		} else {
			// search the graph for a state that does not have an
			// edge for the token
			current = findSharedState(rule, o);

			// if no viable state was found create a new state
			if (current == null)
				current = new State(null);
		}

		// set the exiting state
		transition.setIncoming(current);

		return transition;
	}

	private State findSharedState(Node rule, int o) {
		State alt = null;
		// search the graph for a state that does not have an
		// edge for the token
		Collection<State> c = getEdge(rule, o).getOwners();
		for (State s2 : c) {
			Edge edge2 = findConflictingEdge(rule, o, s2);
			if (edge2 == null) {
				alt = s2;
				break;
			}
		}
		return alt;
	}

	/**
	 * A state may not hold two edges of the same rule at different offsets, because one active
	 * node could not tell them apart.
	 */
	private Edge findConflictingEdge(Node rule, int o, State s2) {
		Edge edge2 = null;

		for (Edge foundEdge : s2.getEdges()) {
			if (foundEdge.getToken() == rule && foundEdge.getOffset() != o) {
				edge2 = foundEdge;
				break;
			}
		}
		return edge2;
	}


	/**
	 * Returns one shared Edge per (rule, offset), so edges can be compared by identity. The list
	 * is indexed by offset and padded with nulls. Example: offset 3 on an empty list adds three
	 * nulls, then the edge at index 3.
	 */
	Edge getEdge(Node rule, int o) {
		
		List<Edge> list2 = edgeIndex.get(rule);
		if(list2==null) {
			list2 = new ArrayList<Edge>();
			edgeIndex.put(rule, list2);
		}

		Edge ret;
		if(list2.size()<=o || list2.get(o)==null) {
			
			while(list2.size()<o)
			{
				list2.add(null);
			}
			
			ret = new Edge(rule, o);
			// store the edge at its offset
			if(list2.size()==o)
				list2.add(ret);
			else
				list2.set(o, ret);
		}
		else
		{ // exists
			ret = list2.get(o);
		}
		
		return ret;
	}
	
	
	
	/*
	 * the compiled automaton keeps a reference to its host
	 */
	private MatcherState host;

	/** Get the value of host */
	public MatcherState getHost() {
		return host;
	}

	/**
	 * Sets the value of host.
	 * 
	 * @returns true if the host was changed, false if that reference
	 *          existed already
	 */
	public boolean setHost(MatcherState host) {
		// The link is kept on both sides. The old host is detached first, and this.host is cleared
		// before the call, so a call back from old.setStateMachine finds this side already
		// unlinked.
		boolean added = false;
		if (this.host != host) {
			MatcherState old = this.host;
			if (this.host != null) {
				this.host = null;
				old.setStateMachine((StateMachine) null);
			}
			this.host = host;
			if (host != null)
				host.setStateMachine(this);
			added = true;
		}

		return added;
	}

	public void removeYou() {
		setHost(null);
	}
}
