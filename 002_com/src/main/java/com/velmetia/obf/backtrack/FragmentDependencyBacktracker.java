package com.velmetia.obf.backtrack;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.backtrack.FragmentFinder.BacktrackException;
import com.velmetia.obf.backtrack.FragmentFinder.Choice;
import com.velmetia.obf.backtrack.FragmentFinder.ChoiceType;
import com.velmetia.obf.backtrack.FragmentFinder.SearchState;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Search strategy for nodes whose binding spans more than one position. It chooses FRAGMENT_DEPENDENCY candidates
 * for the missing positions of such nodes and backtracks over them.
 */
public final class FragmentDependencyBacktracker extends BaseSearchStrategy
{

	private final ScopeRegistry		nodeResolver;

	/**
	 * The scope field handler.
	 */
	private final MemberFragmentTupleAccessor scopeId;

	private final BacktrackReasoner	walker;

	public FragmentDependencyBacktracker( BacktrackReasoner walker, ScopeRegistry nodeResolver, FragmentFinder finder, ErrorReporter errors )
	{
		super( finder, errors );
		// Looked up once; cleanup compares against its field handler.
		this.scopeId = CodegenPlugin.getDefault().getGenerationHelper();
		this.nodeResolver = nodeResolver;
		this.walker = walker;
	}

	@Override
	public void prepare( SearchState searchState )
	{
		// do nothing
	}

	/**
	 * Advances the last open fragment dependency on the choice stack to its next accepted candidate. If no candidate is
	 * left, the node is completed or skipped and the failure is thrown.
	 */
	@Override
	public Choice advance( Choice choice, SearchState searchState ) throws BacktrackException
	{
		// search through all nodes in this block that are fragment-dependencies until we find
		// one that has a candidate we have not process and advance to that one.

		Stack choiceStack = searchState.choiceStack;
		int originSearchIndex = choiceStack.size();
		// With no failure and the full stack size as start, this returns the topmost eligible
		// choice whose chunk is not complete, or -1.
		int lastOriginIndex = this.findDependencyIndex( searchState, null, new HashSet<ResultNode>(), originSearchIndex );

		// no fragment dependency left to advance
		if( lastOriginIndex == -1 )
			return null;

		Choice originChoice = (Choice)choiceStack.get( lastOriginIndex );
		int firstMissing = originChoice.context.getFirstMissing();
		Template rule = searchState.nodes[originChoice.node].getBinding();
		TIntObjectHashMap bindingsOrigins = (TIntObjectHashMap)searchState.fragmentsByOrigin.get( rule );
		TIntArrayList candidates = (TIntArrayList)bindingsOrigins.get( firstMissing );

		SearchNode searchNode = originChoice.context;

		// Only a FRAGMENT_DEPENDENCY choice carries a resume position; any other choice restarts
		// the candidate list at 0.
		int candidateIndex = this.getResumeIndex( choice );
		int candidateCount = (candidates != null) ? candidates.size() : 0;

		while( candidateIndex < candidateCount )
		{
			// find the next unchecked candidate and place it on the stack
			int candidateNodeIndex = candidates.getQuick( candidateIndex );

			// Skipped or disallowed candidates are passed over without creating a child search
			// node.
			if( !searchState.isSkipped( candidateNodeIndex ) && this.searcher.isAllowed( candidateNodeIndex, searchState ) )
			{
				SearchNode childSearchNode = searchNode.getChild( searchState.nodes[candidateNodeIndex] );
				if( childSearchNode.getAccepted() )
				{
					if( this.debugEnabled )
					{
						StringBuilder result = TemplateUtil.describeSegment( searchState.nodes[candidateNodeIndex], false, false );
						this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_CHOOSING_NODE, candidateNodeIndex, result );
					}
					Choice pathChoice = new Choice();
					pathChoice.context = childSearchNode;
					pathChoice.node = candidateNodeIndex;
					pathChoice.type = ChoiceType.FRAGMENT_DEPENDENCY;
					// The stored index is one past the chosen candidate, so the next call to
					// advance resumes with the following candidate instead of retrying this one.
					pathChoice.index = candidateIndex + 1;

					return pathChoice;
				}
			}
			++candidateIndex;
		}
		// no candidate is left for this node
		this.completeNode( originChoice, bindingsOrigins, searchState );

		if( this.debugEnabled )
			this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING, originChoice.node );

		// Reached only when completeNode returned, that is when the node was marked done or still
		// has a completable child; otherwise completeNode has already thrown after skipping the
		// node.
		throw failure;
	}

	private int getResumeIndex( Choice choice )
	{
		int candidateIndex;
		if( choice != null && choice.type == ChoiceType.FRAGMENT_DEPENDENCY )
		{
			candidateIndex = choice.index;
		}
		else
		{
			candidateIndex = 0;
		}
		return candidateIndex;
	}

	/**
	 * Collects the stack indices of all the choices that may resolve the given node. The list always ends with -1.
	 * 
	 * @param failure
	 *            the node to collect candidates for.
	 * @param searchState
	 *            the search state.
	 * @return the candidate stack indices.
	 */
	private TIntArrayList collectCandidates( ResultNode failure, SearchState searchState )
	{
		Set<ResultNode> completed = new HashSet<ResultNode>();
		TIntArrayList candidatePaths = new TIntArrayList();
		int searchIndex = searchState.choiceStack.size();
		while( searchIndex != -1 )
		{
			searchIndex = this.findDependencyIndex( searchState, failure, completed, searchIndex );
			candidatePaths.add( searchIndex );
		}
		return candidatePaths;
	}

	/**
	 * Returns the node that needs to be advanced next, searching from the top of the stack towards the bottom. Only chunks that match the failure are considered if a failure is supplied or to the bottom of the current failed sequence of nodes.
	 * 
	 * @param searchState
	 *            the search state.
	 * @param failure
	 *            the node that failed or null if we are backtracking without a confirmed failure.
	 * @param visited
	 *            the destination for all the fragments visited (used to track chunks).
	 * @param from
	 *            the depth in the stack to start searching.
	 * @return the index of the choice that needs advancing.
	 */
	private int findDependencyIndex( SearchState searchState, ResultNode failure, Set<ResultNode> visited, int from )
	{
		Stack choiceStack = searchState.choiceStack;
		ResultNode[] nodes = searchState.nodes;
		Template origin = (failure != null) ? failure.getBinding() : null;
		int bindingPosition = (failure != null) ? failure.getRank() : -1;

		for( int i = from - 1; i >= 0; --i )
		{
			Choice choice = (Choice)choiceStack.get( i );
			ResultNode node = nodes[choice.node];
			Template nodeOrigin = node.getBinding();
			if( (origin != null && origin != nodeOrigin) || !this.isEligible( choice.node, searchState ) )
				continue;

			// Fragments with a negative rank are reported and ignored rather than advanced.
			if( node.getRank() < 0 )
			{
				StringBuilder result = TemplateUtil.describeSegment( node, false, false );
				this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_FRAGMENT_WITHOUT_ID, result );
				continue;
			}

			// The scope is created lazily for choices that have none yet.
			if( choice.context == null )
				choice.context = this.nodeResolver.getOrCreateScope( node );
			// chunking stuff
			if( choice.context.getComplete() )
			{
				// we are using a completed chunk which needs skipping
				for( SearchNode trail = choice.context; trail != null; trail = trail.getParent() )
				{
					visited.add( trail.getNode() );
				}
				continue;
			}
			else if( visited.contains( node ) )
			{
				continue;
			}

			// Without a failure position the first usable choice is returned, and its chunk nodes
			// are not added to the visited set here.
			if( bindingPosition == -1 )
			{
				return i;
			}

			// skip chunks that contain a node at the failure's position
			boolean found = false;
			// Every node of this chunk is recorded as visited, including when the chunk is
			// returned, so later calls sharing the same set skip it.
			for( SearchNode trail = choice.context; trail != null; trail = trail.getParent() )
			{
				if( trail.getNode().getRank() == bindingPosition )
				{
					found = true;
				}
				visited.add( trail.getNode() );
			}
			if( found )
				continue;

			return i;
		}
		return -1;
	}

	@Override
	public void begin( SearchState searchState ) throws BacktrackException
	{

		Stack choiceStack = searchState.choiceStack;
		ResultNode[] nodes = searchState.nodes;

		// chunking goodies
		Set<ResultNode> fragmentPathVisited = new HashSet<ResultNode>();
		Map fragmentsByOrigin = searchState.fragmentsByOrigin;

		// walk the choice stack from the top to the bottom
		int fragmentSearchIndex = choiceStack.size() - 1;
		while( fragmentSearchIndex >= 0 )
		{

			Choice fragmentChoice = (Choice)choiceStack.get( fragmentSearchIndex );

			// skip over nodes this strategy does not handle
			if( !this.isEligible( fragmentChoice.node, searchState ) )
			{
				-- fragmentSearchIndex;
				continue;
			}

			ResultNode fragmentNode = nodes[fragmentChoice.node];

			if( fragmentNode.getRank() < 0 )
			{
				StringBuilder result = TemplateUtil.describeSegment( fragmentNode, false, false );
				this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_FRAGMENT_WITHOUT_ID, result );
				fragmentSearchIndex--;
				continue;
			}

			if( fragmentChoice.context == null )
			{
				// grab the scope node for this sequence
				fragmentChoice.context = this.nodeResolver.getOrCreateScope( fragmentNode );
			}
			else
			{
				// we are using a completed chunk which needs skipping
				if( fragmentChoice.context.getComplete() )
				{
					for( SearchNode trail = fragmentChoice.context; trail != null; trail = trail.getParent() )
					{
						fragmentPathVisited.add( trail.getNode() );
					}

					fragmentSearchIndex--;
					continue;
				}
				else if( fragmentPathVisited.contains( fragmentNode ) )
				{
					fragmentSearchIndex--;
					continue;
				}
			}

			SearchNode possibleSearchNode = fragmentChoice.context;

			// the choices taken on the way to a complete node
			Stack path = new Stack();
			int nodeCount = 0;
			// set the start position
			int fragmentIndex = 0;
			// get the fragments used to match the original pattern
			TIntObjectHashMap bindingsOrigins = (TIntObjectHashMap)fragmentsByOrigin.get( fragmentNode.getBinding() );
			// Depth-first search for a chain of accepted, conflict-free candidates that completes
			// the scope; the path holds the choices taken so far.
			exhaust_fragment_leaf: while( true )
			{
				if( possibleSearchNode.getComplete() )
				{
					break;
				}

				int missingKey = possibleSearchNode.getFirstMissing();
				// cycle through each subNode at this depth and search for solutions
				TIntArrayList fragmentIndexes = (TIntArrayList)bindingsOrigins.get( missingKey );
				nodeCount = (fragmentIndexes != null ) ? fragmentIndexes.size() : 0;
				while( fragmentIndex < nodeCount )
				{
					int fPathTrailFragmentId = fragmentIndexes.getQuick( fragmentIndex );

					if( !searchState.isSkipped( fPathTrailFragmentId ) && this.searcher.isAllowed( fPathTrailFragmentId, searchState ) )
					{
						SearchNode candidatePossibleSearchNode = possibleSearchNode.getChild( nodes[fPathTrailFragmentId] );
						if( candidatePossibleSearchNode.getAccepted() )
						{
							if( this.debugEnabled )
							{
								StringBuilder result = TemplateUtil.describeSegment( nodes[fPathTrailFragmentId], false, false );
								this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_CHOOSING_NODE, fPathTrailFragmentId, result );
							}

							fragmentChoice = new Choice();
							fragmentChoice.context = candidatePossibleSearchNode;
							fragmentChoice.node = fPathTrailFragmentId;
							fragmentChoice.type = ChoiceType.FRAGMENT_DEPENDENCY;
							// One past the candidate, so popping this choice resumes after it at
							// the parent's depth.
							fragmentChoice.index = fragmentIndex + 1;

							// A conflict is reported by a BacktrackException; it is swallowed and
							// the next candidate is tried.
							try
							{
								// if this pathTrail conflicts continue looking for a connecting path
								this.walker.checkConflicts( fragmentChoice, searchState );
								// we have now added a link in the chain
								// get the next fragment index that matches the new chain
								path.push( fragmentChoice );
								// A new depth starts its candidate list from the beginning.
								fragmentIndex = 0;
								possibleSearchNode = candidatePossibleSearchNode;
								continue exhaust_fragment_leaf;
							}
							catch (BacktrackException e) 
							{
								//this path caused us to conflict so continue searching
							}
						}
					}
					// try the next candidate
					fragmentIndex++;
				}
				// we have reached the end of the list of our nodes buckets so we
				// have to backtrack.
				// test if we have taken fragment nodes and need to backtrack
				if( path.size() == 0 )
				{
					// we cannot support this mapping.
					if( this.debugEnabled )
						this.reporter.reportMessage( LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING_2 );
					// The root level has no candidates left, so the whole mapping fails.
					throw failure;
				}
				// back up one choice and continue with its next candidate
				Choice surrogateChoice = (Choice)path.pop();
				// Back up one level and continue with the candidate after the popped one.
				possibleSearchNode = surrogateChoice.context.getParent();
				fragmentIndex = surrogateChoice.index;
			}

			// we found a working pathTrail solution
			choiceStack.addAll( path );
			// Marks every node of the finished chain as visited, so lower choices belonging to the
			// same chunk are skipped. The appended choices lie above the current index, so the
			// downward walk never revisits them.
			while( possibleSearchNode != null )
			{
				fragmentPathVisited.add( possibleSearchNode.getNode() );
				possibleSearchNode = possibleSearchNode.getParent();
			}
			// Moving down past the origin choice; the path choices were appended above it.
			fragmentSearchIndex--;
		}
	}
	
	@Override
	public void verify( SearchState searchState ) throws BacktrackException
	{
		// collect the start of every block of fragment dependencies

		Stack choiceStack = searchState.choiceStack;
		Set<ResultNode> completed = new HashSet<ResultNode>();

		TIntArrayList blockStartLocations = null;
		int searchIndex = choiceStack.size();
		while( searchIndex != -1 )
		{
			searchIndex = this.findDependencyIndex( searchState, null, completed, searchIndex );
			if( searchIndex == -1 ) 
			{
				break;
			}

			// insert all visited locations.
			Choice choice = (Choice)choiceStack.get( searchIndex );
			// findDependencyIndex does not record the chunk when called without a failure, so its
			// nodes are added here to keep lower choices of the same chunk from counting as new
			// blocks.
			SearchNode trail = choice.context;
			while( trail != null )
			{
				completed.add( trail.getNode() );
				trail = trail.getParent();
			}

			// Stays null when no block was found, which makes verification a no-op.
			if( blockStartLocations == null )
			{
				blockStartLocations = new TIntArrayList();
			}
			blockStartLocations.add( searchIndex );
		}

		// nothing to verify
		if( blockStartLocations == null )
			return;

		ResultNode[] nodes = searchState.nodes;
		Map fragmentsByOrigin = searchState.fragmentsByOrigin;

		for( int j = 0, m = blockStartLocations.size(); j < m; j++ )
		{
			Choice originChoice = (Choice)choiceStack.get( blockStartLocations.getQuick( j ) );
			// For every missing position at least one accepted candidate must exist from the
			// origin's scope, or the block cannot be finished.
			TIntArrayList dependencyKey = originChoice.context.getMissingIndices();

			ResultNode originNode = nodes[originChoice.node];
			TIntObjectHashMap bindingsOrigins = (TIntObjectHashMap)fragmentsByOrigin.get( originNode.getBinding() );

			for( int i = 0, n = dependencyKey.size(); i < n; ++i )
			{
				TIntArrayList fragmentIndexes = (TIntArrayList)bindingsOrigins.get( dependencyKey.getQuick( i ) );
				boolean hasNextCandidate = false;

				SearchNode searchNode = originChoice.context;
				int candidateCount = (fragmentIndexes != null) ? fragmentIndexes.size() : 0;
				for( int candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex )
				{
					int candidateNodeIndex = fragmentIndexes.getQuick( candidateIndex );

					// is this node valid for processing?
					if( searchState.isSkipped( candidateNodeIndex ) || !this.searcher.isAllowed( candidateNodeIndex, searchState ) )
						continue;

					SearchNode childSearchNode = searchNode.getChild( searchState.nodes[candidateNodeIndex] );
					if( childSearchNode.getAccepted() )
					{
						hasNextCandidate = true;
						break;
					}
				}

				if( !hasNextCandidate )
				{
					// this node failed
					this.completeNode( originChoice, bindingsOrigins, searchState );

					if( this.debugEnabled )
					{
						StringBuilder result = TemplateUtil.describeSegment( originNode, false, false );
						this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_BACKTRACKING_3, result );
					}

					throw failure;
				}
			}
		}
	}

	private void completeNode( Choice choice, TIntObjectHashMap<TIntArrayList> bindingsOrigins, SearchState searchState ) throws BacktrackException
	{
		ResultNode originNode = searchState.nodes[choice.node];
		SearchNode searchNode = this.nodeResolver.getOrCreateScope( originNode );

		// A node already marked done passes while some accepted, non-skipped branch below it can
		// still be completed.
		if( searchNode.getDone() && this.hasCompletableChild( searchNode, searchState ) )
			return; // completed branch continues

		if( this.isCompletable( searchNode, bindingsOrigins, searchState ) )
		{
			// this branch is usable
			searchNode.setDone( true );
			return;
		}

		if( this.debugEnabled )
		{
			StringBuilder result = TemplateUtil.describeSegment( originNode, false, false );
			this.reporter.report( LogMessage.FRAGMENT_DEPENDENCY_NODE_NOT_COMPLETABLE, result );
		}

		// The origin node is skipped from now on before the failure is thrown.
		searchState.skipNode( choice.node, true );

		throw failure;
	}

	/**
	 * Returns true if the node has any child that has been accepted and is completable.
	 * 
	 * @param searchNode
	 *            the node search state.
	 * @param searchState
	 *            the search state.
	 * @return true if there is at least one completable child.
	 */
	private boolean hasCompletableChild( SearchNode searchNode, SearchState searchState )
	{
		for( SearchNode child : searchNode.getChildren().values() )
		{
			if( !child.getAccepted() )
				continue; // not accepted

			if( searchState.isPermanentlySkipped( child.getNode().getDepth() ) )
				continue; // permanently skipped

			// A first missing position of -1 means the branch has no gaps left.
			if( child.getFirstMissing() == -1 )
				return true; // branch can be completed

			if( this.hasCompletableChild( child, searchState ) )
				return true; // usable branch
		}
		return false;
	}

	/**
	 * Recursively determines if the node can be completed: either this node can be completed or one of its children can be completed.
	 * 
	 * @param searchNode
	 *            the node search state.
	 * @param bindingsOrigins
	 *            a map of fragments by property key ID.
	 * @param searchState
	 *            the search state.
	 * @return true if completable.
	 */
	private boolean isCompletable( SearchNode searchNode, TIntObjectHashMap<TIntArrayList> bindingsOrigins, SearchState searchState )
	{
		ResultNode[] nodes = searchState.nodes;

		TIntArrayList fragmentIndexes = bindingsOrigins.get( searchNode.getFirstMissing() );
		int candidateCount = (fragmentIndexes != null) ? fragmentIndexes.size() : 0;

		for( int candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex )
		{
			int candidateNodeIndex = fragmentIndexes.getQuick( candidateIndex );

			if( searchState.isPermanentlySkipped( candidateNodeIndex ) )
				continue;

			SearchNode childSearchNode = searchNode.getChild( nodes[candidateNodeIndex] );
			if( !childSearchNode.getAccepted() )
				continue;

			// An accepted child without missing positions completes the node; otherwise its own
			// candidates are searched recursively.
			if( childSearchNode.getFirstMissing() == -1 )
				return true;

			if( this.isCompletable( childSearchNode, bindingsOrigins, searchState ) )
				return true;
		}

		return false;
	}

	@Override
	public void cleanup( SearchState searchState )
	{
		// Re-assign the bindings of every completed chunk to a single node of that chunk.

		Stack choiceStack = searchState.choiceStack;

		int bindingLocationIndex = choiceStack.size() - 1;
		while( bindingLocationIndex >= 0 )
		{
			Choice nextChoice = (Choice)choiceStack.get( bindingLocationIndex );

			// Only choices whose search node is complete have bindings to gather.
			if( nextChoice.context == null || !nextChoice.context.getComplete() )
			{
				--bindingLocationIndex;
				continue;
			}

			List allBindings = new ArrayList();
			SearchNode lastLinkedNode = null;
			// Used only as a capacity hint for the node lists.
			int trailMax = nextChoice.context.getNode().getBinding().getPosition();


			List usableNodes = new ArrayList( trailMax );
			List unusableNodes = new ArrayList( trailMax );
			// Walks from the chunk's end node up to its root, gathering dependency bindings from
			// every link.
			for( SearchNode trailNode = nextChoice.context; trailNode != null; trailNode = trailNode.getParent() )
			{
				Map nodeBindings = trailNode.getState().getBindings();
				if( nodeBindings != null )
					allBindings.addAll( nodeBindings.values() );
				if( trailNode.getNode().isTerminal() )
				{
					ResultNode currentNode = trailNode.getNode();
					// Climbs to the parent node only while the mapping has both a predecessor and
					// a parent; the first node lacking either ends the climb.
					do
					{
						TreeNode processor = currentNode.getProcessor();
						do
						{
							if( processor.bindingCount() > 0 )
							{
								// skip bindings of variables handled by the scope field handler
								for( Iterator bindingIterator = processor.bindingIterator(); bindingIterator.hasNext(); )
								{
									Expression expression = (Expression)bindingIterator.next();
									Expressible variable = expression.getVariable();
									if( variable instanceof Variable )
									{
										FeatureBinding kind = ((Variable)variable).getKind();
										// Bindings of variables whose feature handler is the scope
										// field handler are left out.
										if( kind != null && kind.getFeatureHandler() == this.scopeId.getElementField() )
											continue;
									}
									allBindings.add( expression );
								}
							}
							processor = processor.getParent();
						}
						while( processor != null );

						ParseNode parseNode = currentNode.getMapping();
						ResultNode pr = parseNode.getPredecessorNode();
						ResultNode fr = parseNode.getParentNode();
						currentNode = ( pr != null && fr != null ) ? fr : null;

					}
					while( currentNode != null );

					usableNodes.add( trailNode.getNode() );
				}
				else
				{
					unusableNodes.add( trailNode.getNode() );
				}
				// After the loop this holds the trail's root, the node without a parent.
				lastLinkedNode = trailNode;
			}

			ResultNode bindedNode = null;
			int size = unusableNodes.size();
			if( size > 0 )
			{
				// The lists were filled from the chunk's end towards its root, so scanning
				// backwards prefers nodes near the root with a non-empty rule.
				for( int k = size - 1; k >= 0; --k )
				{
					ResultNode selectedNode = (ResultNode)unusableNodes.get( k );
					if( !selectedNode.getMapping().getRule().isEmpty() )
					{
						bindedNode = selectedNode;
						break;
					}
				}
				if( bindedNode == null )
				{
					// all the nodes have empty rules, so the first one takes the bindings
					bindedNode = (ResultNode)unusableNodes.get( 0 );
					this.reporter.report( LogMessage.ONLY_APPENDER_MATCHES_AVAILABLE, bindedNode.getMapping().getRule() );
				}
				// we have a valid candidate to bind to.
				for( Iterator nodeIterator = unusableNodes.iterator(); nodeIterator.hasNext(); )
				{
					ResultNode nodeToLink = (ResultNode)nodeIterator.next();
					if( nodeToLink != bindedNode )
						bindedNode.addLinkedNode( nodeToLink );
				}
				for( Iterator nodeIterator = usableNodes.iterator(); nodeIterator.hasNext(); )
				{
					ResultNode nodeToLink = (ResultNode)nodeIterator.next();
					if( nodeToLink != bindedNode )
						bindedNode.addLinkedNode( nodeToLink );
				}
			}
			else
			{
				// only terminal nodes were found, so take the node of the parent choice point
				// of the first choice that holds the last node of the chunk
				for( Iterator nodeIterator = choiceStack.iterator(); nodeIterator.hasNext(); )
				{
					Choice someChoice = (Choice)nodeIterator.next();
					// Only the first choice whose search node is the trail's root is considered.
					if( someChoice.context != lastLinkedNode )
						continue;

					if( someChoice.dependencies != null )
					{
						ChoicePoint originDepth = someChoice.dependencies.getParent();
						if( originDepth != null )
						{
							int possibleBindingLocation = originDepth.getNodeIndex();
							bindedNode = searchState.nodes[possibleBindingLocation];
						}
					}
					// Stops at the first match even when it yields no parent choice point.
					break;
				}

				if( bindedNode == null )
				{
					// nothing found, so the bindings go to a new empty node
					bindedNode = new ResultNode();
					bindedNode.setProcessor( new TreeNode() );
					Template rule = nextChoice.context.getNode().getMapping().getRule();
					this.reporter.report( LogMessage.ONLY_EMPTY_MATCHES, rule );
				}
			}

			// attach all collected bindings to the chosen node
			TreeNode bindingProcessor = bindedNode.getProcessor();
			for( Iterator bindingIterator = allBindings.iterator(); bindingIterator.hasNext(); )
			{
				Expression nextExpression = (Expression)bindingIterator.next();
				bindingProcessor.addBinding( nextExpression );
			}

			--bindingLocationIndex;
		}
	}

	@Override
	public boolean isEligible( int nodeIndex, SearchState searchState )
	{
		ResultNode resultNode = searchState.nodes[nodeIndex];
		if( resultNode.getBinding() == null )
			return false;
		// only bindings spanning more than one position are handled
		if( resultNode.getBinding().getPosition() <= 1 )
			return false;
		return true;
	}

	@Override
	public void loadCandidates( Choice choice, SearchState searchState )
	{
		if( choice.type == ChoiceType.FRAGMENT_DEPENDENCY )
		{
			// fragment dependency choices get no candidates of their own
			return;
		}

		// do we handle this node index?
		if( !this.isEligible( choice.node, searchState ) )
			return;

		choice.candidates = this.collectCandidates( searchState.nodes[choice.node], searchState );

		// Selects the first usable entry, falling back to the terminator.
		this.advanceCandidate( 0, choice, searchState );
	}

	public boolean hasNextCandidate( Choice choice, SearchState searchState )
	{
		// not chunked
		if( choice == null || choice.candidates == null )
			return false;

		if( searchState.isSkipped( choice.node ) )
			return false;

		// depth is the position of the current candidate; another entry remaining can be the -1
		// terminator.
		if( (choice.depth + 1) < choice.candidates.size() )
			return true;

		return false;
	}

	public boolean advanceCandidate( int chunkPos, Choice choice, SearchState searchState )
	{
		ResultNode choiceNode = searchState.nodes[choice.node];
		int dependencyCount = choice.candidates.size();
		for( int i = chunkPos; i < dependencyCount; i++ )
		{
			int prevNodeIndex = choice.candidates.getQuick( i );
			// The -1 terminator means no earlier choice applies, so the node falls back to its own
			// scope; this always succeeds.
			if( prevNodeIndex == -1 )
			{
				// no prior choice is left, so the node starts from its own scope
				choice.context = this.nodeResolver.getOrCreateScope( choiceNode );
				choice.depth = i;
				return true;
			}

			Choice previousChoice = searchState.choiceStack.get( prevNodeIndex );

			// look for this node below the search node of the earlier choice
			SearchNode nodeState = previousChoice.context.getChild( choiceNode );

			if( nodeState.getAccepted() )
			{
				choice.context = nodeState;
				choice.depth = i;

				return true;
			}
		}
		// Reachable only when chunkPos already lies past the -1 terminator.
		throw new IllegalStateException();
	}

}
