/*
 * Finds the k cheapest paths from a source to a sink, returning one per cursor step, cheapest
 * first. A PathIterator reverses every edge to build a shortest-path tree towards the sink, then
 * restores the edges and returns that tree path as the first result. For k above one, it scores
 * every other usable out-edge by its extra cost. It then builds, for each vertex, a persistent
 * tree of sidetracks that shares structure with the tree of the vertex's tree parent, and seeds a
 * candidate heap from the source's tree. Each advance reads the cheapest candidate, rebuilds its
 * path from its chain of parents, then pops it and pushes its successors.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.Diagnostics;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.NodeStack;

import java.util.Comparator;

/**
 * Enumerates paths from a source to a sink in order of increasing weight,
 * using sidetrack heaps built over a shortest-path tree towards the sink.
 */
class KShortestPathFinder {


		/**
		 * When false, the Diagnostics calls are skipped, but dumpTree still walks its whole tree.
		 */
		private static boolean debug = false;


		/**
		 * Indexed by node index; each entry is the root of the persistent sidetrack tree for that
		 * vertex, which also holds every sidetrack along its tree path to the sink, or null when
		 * there is none. These four fields are shared by every iterator of this finder and are
		 * assigned afresh whenever an initialize runs with k above one.
		 */
		private SidetrackNode[] sidetrackNodes;

		/**
		 * Node array of the graph, read by node index in buildSidetracksHeap.
		 */
		private Node[] vertices;

		/**
		 * Extra cost of each sidetrack edge over staying on the shortest-path tree; edges never
		 * scored keep zero.
		 */
		private EdgeIntMap weights;

		/**
		 * True exactly for the edges that initialize scored as sidetracks.
		 */
		private EdgeIntMap sidetrackTests;


		public PointList newPathIterable(
							Graph graph, AttributeMap edgeWeights, Node source, Node sink, int k ) {
			PointList iterable = new PointList();
			// Passing k twice makes the iterator both size its structures for k and stop after k
			// paths.
			iterable.add( new PathIterator( graph, edgeWeights, source, sink, k, k ) );
			return iterable;
		}

		public Cursor newPathIterator(
							Graph graph, AttributeMap edgeWeights, Node source, Node sink, int k ) {
			// The fixed 0x1f becomes the iterator's k, so sidetrack structures are built whenever
			// a path exists, while the caller's k only caps how many paths are produced.
			return new PathIterator( graph, edgeWeights, source, sink, 0x1f, k );
		}


		/**
		 * Builds the tree for one vertex from its own sidetracks and the already built tree of
		 * parent, which is the vertex's next node towards the sink, or -1 at the sink itself.
		 * weights, sidetrackTests and the parent's entry must be filled in first.
		 */
		void buildSidetracksHeap( int vertex, int parent ) {
			int bailOut = Config.bailOut;
			if( debug ) Diagnostics.print( "buildSidetracksHeap("+vertex+','+parent+")" );
			Edge arc = null;
			// prevTree can itself be null when nothing nearer the sink had a sidetrack.
			SidetrackNode prevTree = parent != -1 ? sidetrackNodes[ parent ] : null;
			int sidetrackCount = 0;
			Edge minArc = null;

			// the cheapest sidetrack becomes the node's arc, the others are counted for its arc heap
			for( arc = vertices[ vertex ].firstOut(); 
						arc != null; arc = arc.nextOut() ) {
				// The first sidetrack seen only seeds minArc, and each later one adds one to the
				// count. The count therefore ends as the number of sidetracks minus one, exactly
				// how many go into the arc heap whichever one is cheapest. Example: deltas 3, 1, 2
				// give a minArc with delta 1 and a count of 2.
				boolean isSideTrack = sidetrackTests.contains(arc);
				double delta = weights.getDouble( arc );
				if( 0!=bailOut ) {
					if( debug ) Diagnostics.print( "no sidetracks. propagating prev" );
					return;
				}
				if( debug ) Diagnostics.print( "edge="+arc+" isSideTrack="+isSideTrack+"  delta="+delta );
				if( isSideTrack ) {
					if( minArc==null ) {
						minArc = arc;
					} else {
						if( delta < weights.getDouble( minArc ) ) minArc = arc;
						sidetrackCount++;
					}
				}
			}
			if( minArc==null ) {
				// no own sidetracks: the parent's tree is shared
				sidetrackNodes[vertex] = prevTree;
				if( debug ) Diagnostics.print( "no sidetracks. propagating prev");
			} else {
				if( debug ) Diagnostics.print( "heapSize="+sidetrackCount+"  min="+describeEdge(minArc,weights) );
				// A fresh node owns the vertex's cheapest sidetrack; mergeHeaps rewires its
				// children directly, which is fine because nothing refers to it yet.
				sidetrackNodes[vertex] = new SidetrackNode();
				sidetrackNodes[vertex] .arc= minArc;
				sidetrackNodes[vertex] .arcHeapSize= sidetrackCount;
				sidetrackNodes[vertex] .vertex= vertex;
				if( sidetrackCount>0 ) {
					Edge sideTracks[] = new Edge[sidetrackCount];
					// The second pass collects every sidetrack except minArc, reusing the count as
					// the fill index.
					for( arc = vertices[ vertex ].firstOut(), sidetrackCount=0; arc != null; arc = arc.nextOut() ) {
						if( sidetrackTests.contains(arc) && arc!=minArc ) sideTracks[ sidetrackCount++ ] = arc;				
						if( 0!=bailOut ) break;
					}
					Comparator sidetrackComparator = new Comparator() {
						public int compare( Object obj, Object obj1 ) {
							return ComparisonUtil.compare(weights.getDouble(obj), weights.getDouble(obj1) );
						}
					};
					// The array constructor heapifies in place, so for the example deltas 3 and 2
					// the delta-2 edge ends up at index 0.
					sidetrackNodes[vertex] .arcHeap= new ObjectHeap( sideTracks, sidetrackComparator );
				} else {
					sidetrackNodes[vertex] .arcHeap= null;
				}
				if( debug ) Diagnostics.print( "preTreeHeapAdd" );
				dumpTree( sidetrackNodes[vertex] , 0 );
				// Inserting the new node into a copy of the parent's tree leaves the parent's tree
				// untouched, so both vertices keep valid roots that share the unchanged subtrees.
				SidetrackNode starTree = mergeHeaps( prevTree, sidetrackNodes[vertex] );
				sidetrackNodes[vertex] = starTree;
				if( debug ) Diagnostics.print( "postTreeHeapAdd" );
				dumpTree( sidetrackNodes[vertex] , 0 );
			}	
		}

		/**
		 * Follows previous from from until to is reached, appending each edge taken. Each stored
		 * edge leads from its node towards the sink, so to must lie on that tree path. Nothing is
		 * appended when from equals to.
		 */
		void appendPathEdges( Node from, Node to, AttributeMap previous, EdgeList path ) {
			int bailOut = Config.bailOut;
			Edge arc = null;
			for( Node node = from; node != to; node = arc.target() ) {
				arc = (Edge)previous.get( node );
				path.add( arc );				
				if( 0!=bailOut ) break;
			}
		}

		/**
		 * When debug is set, prints the tree rooted at venacava indented by depth, showing each
		 * node's arc, descent and arc heap. A null subtree prints a dash, and children are listed
		 * only when at least one exists.
		 */
		void dumpTree( SidetrackNode venacava, int depth ) {
			int bailOut = Config.bailOut;
			for( int i=0; i<depth; i++ ) {
				if( debug ) Diagnostics.printInline( " " );
				if( 0!=bailOut ) break;
			} 
			if( venacava==null ) {
				if( debug ) Diagnostics.print( "-" );
				return;
			}
			if( debug ) Diagnostics.printInline(describeEdge(venacava.arc,weights)+" nDescent="+venacava.descent);
			if( debug ) Diagnostics.printInline( " [" );
			if( venacava.arcHeap!=null)  {
				for( int i=0; i<venacava.arcHeapSize; i++ ) {
					if( debug ) Diagnostics.printInline(describeEdge((Edge)venacava.arcHeap.get(i),weights));
					if( 0!=bailOut ) break;
				}
			}
			if( debug ) Diagnostics.print( "]" );
			if( venacava.left!=null||venacava.right!=null ) {
				dumpTree( venacava.left, depth+1 );
				dumpTree( venacava.right, depth+1 );
			}
		}

		// Persistent merge: heap1 is copied, heap2 is a single node that is inserted into the copy.
		SidetrackNode mergeHeaps(SidetrackNode heap1, SidetrackNode heap2) {
			// heap2 must be a freshly made single node, since it is changed directly. Only heap1's
			// root and the nodes along the insertion path are cloned, so heap1 and everything off
			// that path stay shared and unchanged. descent rises by one on each node an insertion
			// passes through, so it equals the subtree size minus one.
			int bailOut = Config.bailOut;
			if( heap1 == null ) {
				// An empty target turns heap2 into a leaf.
				heap2.right = null;
				heap2.left = null;
				heap2.descent = 0;
				return heap2;
			}
			if( debug ) {
				Diagnostics.print("newTreeHeapAdd("+heap1.vertex+","+heap2.vertex+")");
			}
			SidetrackNode copy = (SidetrackNode)heap1.clone();
			copy.descent += 1;

			// descend into the left subtree unless it is present and not shallower than the right one
			boolean side = copy.left!=null&&(copy.right==null||copy.right.descent<=copy.left.descent) ? false : true;

			// Keeps the cheapest arc at the root: if the new node is cheaper, it takes the copy's
			// place and children, and the copy is pushed one level down instead.
			boolean cmp = weights.getDouble( copy.arc ) > weights.getDouble( heap2.arc );
			if( cmp ) {
				heap2.left = copy.left;
				heap2.right = copy.right;
				heap2.descent = copy.descent;
				if( side ) {
					// With bailOut zero, only one subtree receives the insertion.
					heap2.left = mergeHeaps( heap2.left, copy );
					if( 0==bailOut ) return heap2;
				}
				heap2.right = mergeHeaps( heap2.right, copy );
				return heap2;
			}
			if( side ) {
				copy.left = mergeHeaps( copy.left, heap2 );
				if( 0==bailOut ) return copy;
			}
			copy.right = mergeHeaps( copy.right, heap2 );
			return copy;
		}


		/**
		 * Cursor over the paths: current holds the path to read, and a null current means the
		 * sequence is over. Only forward stepping is supported.
		 */
		class PathIterator implements Cursor {
			Graph graph;
			EdgeList current;
			AttributeMap edgeWeights;
			/**
			 * For each node, the tree edge leaving it towards the sink; initialize tests it
			 * against null to tell whether the source reaches the sink.
			 */
			DoubleMap predecessors;
			/**
			 * Tree distance from each node to the sink; edges whose target is at Double.MAX_VALUE
			 * are not scored as sidetracks.
			 */
			DoubleMap distances;

			/**
			 * Candidate heap ordered by weight. It stays null when k is at most one or the source
			 * has no sidetrack tree, and advance then ends the sequence.
			 */
			ObjectHeap heap;
			/**
			 * Holds every popped candidate; later candidates point back to them through parent.
			 */
			PathCandidate[] candidatePool;
			int poolSize;
			/**
			 * Scratch candidate: its fields are set and a clone is inserted, so one object serves
			 * every push.
			 */
			PathCandidate candidate;
			Node source;
			Node sink;
			/**
			 * k sizes the pool and heap and gates the sidetrack setup; maxCount caps the number of
			 * paths returned, counted in found.
			 */
			int k;
			int maxCount;
			int found = 0;
			
			
			PathIterator( Graph graph, AttributeMap edgeWeights, Node source, Node sink, int k, int maxCount ) {
				this.graph = graph;
				this.edgeWeights = edgeWeights;
				this.source = source;
				this.sink = sink;
				this.k = k;
				this.maxCount = maxCount;
				initialize();
			}

			public void next() {			
				advance();
			}
			public void toFirst() {
				throw new UnsupportedOperationException( "toFirst() not supported" );
			}
			public void toLast() {
				throw new UnsupportedOperationException( "toLast() not supported" );	
			}
			public void prev() {
				throw new UnsupportedOperationException( "prev() not supported" );				
			}
			/**
			 * Reports whether current holds a path, not whether another one follows.
			 */
			public boolean hasNext() {
				return current != null;
			}
			public boolean ok() {
				return hasNext();
			}
			public Object current() {
				return current;
			}
			public int size() {
				throw new UnsupportedOperationException( "size() not supported" );				
			}

			void initialize() {
				int bailOut = Config.bailOut;
				current = null;				
				predecessors = ArrayWrappers.newNodeMap( new Edge[ graph.nodeCount() ] );
				distances = ArrayWrappers.newNodeDoubleMap( new double[ graph.nodeCount() ] );
				EdgeCursor edgeCursor = graph.edgeCursor();
				// Reversing every edge lets the tree search run outward from the sink while giving
				// distances to it; the second loop restores the original directions before any
				// edge is used.
				for( ; edgeCursor.hasNext(); edgeCursor.next() ) {
					graph.reverseEdge( edgeCursor.edge() );
					if( 0!=bailOut ) break;
				}
				ShortestPathTree.build( graph, sink, true, edgeWeights, distances, predecessors );
				edgeCursor = graph.edgeCursor();
				for( ; edgeCursor.hasNext(); edgeCursor.next() ) {
					graph.reverseEdge( edgeCursor.edge() );
					if( 0!=bailOut ) break;
				}
				new PointList();
				EdgeList edges = new EdgeList();
				// A path exists when the source has a tree edge or is the sink; in the latter case
				// the first path is empty.
				if( predecessors.get( source )!=null || source==sink ) {
					appendPathEdges( source, sink, predecessors, edges );
					current = edges;
					if( k>1 ) {
						vertices = graph.nodeArray();
						sidetrackNodes = new SidetrackNode[graph.nodeCount()];
						weights = ArrayWrappers.newEdgeDoubleMap( new double[graph.edgeCount()] );
						sidetrackTests = ArrayWrappers.newEdgeBoolMap( new boolean[graph.edgeCount()] );
						NodeCursor nodeCursor = graph.nodeCursor();
						for( ; nodeCursor.hasNext(); nodeCursor.next() ) {
							Node node = nodeCursor.node();
							Edge arc = (Edge)predecessors.get( node );
							for( Edge graphEdge = node.firstOut(); graphEdge != null; graphEdge = graphEdge.nextOut() ) {
								// Only edges off the tree whose target can reach the sink become
								// sidetracks.
								if( graphEdge != arc && distances.getDouble( graphEdge.target() ) < Double.MAX_VALUE ) {
									// extra cost of taking this edge instead of the shortest-path tree edge
									double deltaWeight = edgeWeights.getDouble( graphEdge )
												- (distances.getDouble( node ) - distances.getDouble( graphEdge.target()) );
									// Example: an edge of weight 5 from a node at distance 7 to a
									// target at distance 4 gets 5 - (7 - 4) = 2; a tree edge would
									// get 0.
									weights.setDouble( graphEdge, deltaWeight );
									sidetrackTests.set( graphEdge, true );
									if( debug ) {
										Diagnostics.print("sidetrack: "+describeEdge(graphEdge,weights));
									}
								} else if( debug ) {
									Diagnostics.print("shortpath: "+describeEdge(graphEdge,edgeWeights));
								}
							}
							if( 0!=bailOut ) break;
						}

						// walk the shortest-path tree from the sink so that each parent's heap is built first
						NodeStack stack = new NodeStack( graph.nodeCount() );
						// Each node is pushed only through its own tree edge, so it is pushed at
						// most once and a capacity of the node count suffices.
						stack.push( sink );
						while( !stack.isEmpty() ) {
							Node parent = (Node)stack.pop();						
							Object node = predecessors.get(parent);
							// The second argument is the index of the node's tree successor
							// towards the sink, or -1 at the sink.
							buildSidetracksHeap( parent.index(), node==null ? -1 : ((Edge)node).target().index() );
							for( Edge arc = parent.firstIn(); arc != null; arc = arc.nextIn() ) {
								Node succ = arc.source();
								node = predecessors.get(succ);
								if( node == arc ) {
									stack.push( succ );
								}
								if( 0!=bailOut ) break;
							}
							if( 0!=bailOut ) break;
						}

						// With no tree at the source, no alternative path has a sidetrack, so heap
						// stays null and only the first path is produced.
						if( sidetrackNodes[source.index()]!=null ) {
							if( debug ) {
								for( int i=0; i<sidetrackNodes.length; ++i ) {
									Diagnostics.print("tree for  node "+i );
									dumpTree( sidetrackNodes[i], 0 );
									if( 0!=bailOut ) break;
								}
							}
							Comparator comparator = new Comparator() {
								public int compare( Object obj, Object obj1 ) {
									return ComparisonUtil.compare( ((PathCandidate)obj).weight, ((PathCandidate)obj1).weight );
								}

							};
							// Pool and heap start with k+1 and 4*(k+1) slots and grow on demand.
							candidatePool = new PathCandidate[k+1];
							poolSize = 0;
							candidate = new PathCandidate();
							// The first alternative takes the cheapest sidetrack in the source's
							// tree; its weight is just that delta, because candidate weights
							// measure cost over the shortest path.
							candidate.weight = weights.getDouble( sidetrackNodes[source.index()].arc );
							// heapPos -1 selects node.arc, while a value of 0 or more indexes
							// node.arcHeap.
							candidate.heapPos = -1;
							candidate.node = sidetrackNodes[source.index()];
							candidate.parent = null;
							heap = new ObjectHeap( 4*(k+1), comparator );
							heap.insert( candidate.clone() );
							if( debug ) {
								Diagnostics.print( "HEAPADD "+describeEdge(candidate.node.arc,weights) +" count="+heap.size() );
							}
						}
					}
					// found counts the tree path as the first of maxCount.
					found++;
				}
			}

			/**
			 * Replaces current with the next path, or with null once maxCount paths have been
			 * given or no candidates remain. The heap top is read first to build the path and only
			 * afterwards removed and expanded.
			 */
			public void advance() {
				int bailOut = Config.bailOut;
				current = null;				
				// Example: with maxCount 3, the first path sets found to 1, two advances yield
				// paths, and the third leaves current null.
				if( heap==null || heap.isEmpty() || ++found>maxCount ) return;
				PathCandidate top = (PathCandidate)heap.get(0);
				EdgeList edges = new EdgeList();
				
				if( debug ) {
					Diagnostics.print( "---------------------------------");
				}

				if( debug ) {
					Diagnostics.printInline("top->weight="+(int)top.weight);
				}
				
				Edge cutArc = null;
				// The candidate's own sidetrack is node.arc for -1, otherwise the arc heap entry
				// at heapPos.
				if( top.heapPos==-1 ) {
					cutArc = top.node.arc;
					if( 0!=bailOut )  cutArc = (Edge)top.node.arcHeap.get(top.heapPos);
				} else {
					cutArc = (Edge)top.node.arcHeap.get(top.heapPos);
				}

				edges.addFirst(cutArc);
				
				if( debug ) {
					Diagnostics.printInline("  cutArc="+describeEdge(cutArc,weights));
				}

				// collect the sidetracks taken by the ancestors of the top candidate
				PathCandidate parent = null;
				// The test passes only for a child made by the jump to the tree at the parent's
				// sidetrack target; such a child has heapPos -1 and is not the parent's left or
				// right child. Children made by moving within a tree or an arc heap replace the
				// parent's sidetrack, so the parent's arc is skipped. addFirst keeps the
				// sidetracks in order from the source.
				for( ; (parent=top.parent)!=null; top = parent ) {
					if( (parent.heapPos!=-1 || top.heapPos!=0 && top.node!=parent.node.left && top.node!=parent.node.right)
							&& (parent.heapPos<0 || top.heapPos==-1) ) {
						Edge parentCutArc = null;

						if( parent.heapPos == -1 ) {
							parentCutArc = parent.node.arc;
							if( 0!=bailOut )  parentCutArc = (Edge)parent.node.arcHeap.get(parent.heapPos);
						} else {
							parentCutArc = (Edge)parent.node.arcHeap.get(parent.heapPos);
						}

						edges.addFirst(parentCutArc);
						if( debug ) {
							if( debug ) {
								Diagnostics.print( "  cutArc="+describeEdge(parentCutArc,edgeWeights) );
							}
						}
					}
					if( 0!=bailOut ) break;
				} 
				
				if( debug ) {
					Diagnostics.print("");
				}

				// join the sidetracks with shortest-path tree segments
				EdgeList path = new EdgeList();
				// Example: sidetracks a->b and then c->d give the tree edges from source to a,
				// then a->b, the tree edges from b to c, c->d, and the tree edges from d to sink.
				Node pathStart = source;
				for( EdgeCursor nEdgeCursor = edges.cursor(); nEdgeCursor.hasNext(); ) {
					Edge cutEdge = nEdgeCursor.edge();
					appendPathEdges( pathStart, cutEdge.source(), predecessors, path );
					pathStart = cutEdge.target();
					path.add( cutEdge );
					nEdgeCursor.next();
					if( 0!=bailOut ) break;
				}
				appendPathEdges( pathStart, sink, predecessors, path );
				current = path;
				// Growth adds the current length, capped at 1024, so 32 slots become 64.
				if( candidatePool.length <= poolSize ) {
					PathCandidate[] tempPool = new PathCandidate[candidatePool.length+Math.min(candidatePool.length,1024)];
					System.arraycopy(candidatePool, 0, tempPool, 0, candidatePool.length);
					candidatePool = tempPool;
				}
				// The popped top becomes the parent of every candidate pushed below, so it is
				// assigned before any clone is taken.
				candidatePool[poolSize++] =  candidate.parent = (PathCandidate)heap.removeMin();
				if( debug ) {
					Diagnostics.print("HEAPPOP   count="+heap.size() );
				}
				int lastHeapPos = candidate.parent.heapPos;
				SidetrackNode fromNode = candidate.parent.node;
				double lastWeight = candidate.parent.weight;
				if( debug ) {
					Diagnostics.print("lastWeight = "+(int)lastWeight+" lastHeapPos="+lastHeapPos);
				}		
				Edge spawnVertex = null;
				// Expanding a tree-node candidate pushes its left and right tree children and the
				// root of its own arc heap. Each of these replaces the last sidetrack, so its
				// weight is lastWeight plus the new delta minus the replaced one. Example:
				// lastWeight 3, replaced delta 2 and child delta 4 give 5.
				if( lastHeapPos==-1 ) {
					spawnVertex = fromNode.arc;				

					if( debug ) {
						Diagnostics.print("spawnVertex="+describeEdge(spawnVertex,weights));
					}
					
					candidate.heapPos = -1;
					boolean bool = fromNode.left != null;
					if( bool ) {
						if( debug ) {
							Diagnostics.print("from->left->arc="+describeEdge(fromNode.left.arc,weights));
						}
						candidate.node = fromNode.left;
						candidate.weight = lastWeight+weights.getDouble(candidate.node.arc)
												- weights.getDouble( spawnVertex );
						if( debug ) {
							Diagnostics.print("newPath.weight="+(int)candidate.weight);
						}				
						heap.insert( candidate.clone() );
						if( debug ) {
							Diagnostics.print( "HEAPADD "+describeEdge(candidate.node.arc,weights) +" count="+heap.size() );
						}
					}
					bool = fromNode.right != null;
					if( bool ) {
						if( debug ) {
							Diagnostics.print("from->right->arc="+describeEdge(fromNode.right.arc,weights));
						}
						candidate.node = fromNode.right;
						candidate.weight = lastWeight+weights.getDouble(candidate.node.arc)
												- weights.getDouble( spawnVertex );
						if( debug ) {
							Diagnostics.print("newPath.weight="+(int)candidate.weight);
						}				
						heap.insert( candidate.clone() );
						if( debug ) {
							Diagnostics.print( "HEAPADD "+describeEdge(candidate.node.arc,weights) +" count="+heap.size() );
						}
					}
					if( fromNode.arcHeapSize>0 ) {
						if( debug ) {
							Diagnostics.print("from->arcHeapSize="+fromNode.arcHeapSize);
						}
						candidate.heapPos = 0;
						candidate.node = fromNode;
						candidate.weight = lastWeight+weights.getDouble(candidate.node.arcHeap.get(0))
												- weights.getDouble( spawnVertex );
						heap.insert( candidate.clone() );
						if( debug ) {
							Diagnostics.print( "HEAPADD "+describeEdge((Edge)candidate.node.arcHeap.get(0),weights) +" count="+heap.size() );
						}
					}
				} else {
					// Expanding an arc heap entry pushes its children at 2*pos+1 and 2*pos+2 when
					// they exist, using the same replacement weight.
					spawnVertex = (Edge)fromNode.arcHeap.get(lastHeapPos);				
					if( debug ) {
						Diagnostics.print("spawnVertex="+describeEdge(spawnVertex,weights));
					}
					candidate.node = fromNode;
					int iChild = 2*lastHeapPos+1;
					if( fromNode.arcHeapSize>iChild ) {
						candidate.heapPos = iChild;
						candidate.weight = lastWeight+weights.getDouble(candidate.node.arcHeap.get(iChild))
												- weights.getDouble( spawnVertex );
						if( debug ) {
							Diagnostics.print("newPath.heapPos="+candidate.heapPos + "  from->arcHeap[iChild]="+describeEdge((Edge)fromNode.arcHeap.get(iChild),weights));
						}
						heap.insert( candidate.clone() );
						if( debug ) {
							Diagnostics.print( "HEAPADD "+describeEdge((Edge)candidate.node.arcHeap.get(iChild),weights) +" count="+heap.size() );
						}
					}
					iChild++;
					if( fromNode.arcHeapSize>iChild ) {
						candidate.heapPos = iChild;
						candidate.weight = lastWeight+weights.getDouble(candidate.node.arcHeap.get(iChild))
												- weights.getDouble( spawnVertex );
						if( debug ) {
							Diagnostics.print("newPath.heapPos="+candidate.heapPos + "  from->arcHeap[iChild]="+describeEdge((Edge)fromNode.arcHeap.get(iChild),weights));
						}
						heap.insert( candidate.clone() );
						if( debug ) {
							Diagnostics.print( "HEAPADD "+describeEdge((Edge)candidate.node.arcHeap.get(iChild),weights) +" count="+heap.size() );
						}
					}
				}	
				// Every expansion also tries adding a sidetrack after the last one: the root of
				// the tree at that sidetrack's target, whose delta is added to lastWeight.
				if( sidetrackNodes[spawnVertex.target().index()]!=null ) {
					candidate.heapPos = -1;
					candidate.node = sidetrackNodes[spawnVertex.target().index()];
					candidate.weight = lastWeight+weights.getDouble(candidate.node.arc);
					if( debug ) {
						Diagnostics.print("pathGraph[spawnVertex->dest]->arc"+describeEdge(candidate.node.arc,weights)+
								" newPath.weight="+(int)candidate.weight);
					}
					heap.insert( candidate.clone() );
					if( debug ) {
						Diagnostics.print( "HEAPADD "+describeEdge(candidate.node.arc,weights) +" count="+heap.size() );
					}
				}
			}
		}

		/**
		 * One entry of the candidate heap: a sidetrack chosen by node and heapPos, the candidate
		 * it was expanded from, and weight, the path's total extra cost over the shortest path.
		 * clone is shallow, so clones share parent and node.
		 */
		static class PathCandidate implements Cloneable {
			PathCandidate parent;
			SidetrackNode node;	
			int heapPos;
			double weight;
			public Object clone() {	
				try {
					return super.clone();
				} catch( CloneNotSupportedException e ) {
					throw new InternalError( "Bogus" );
				}							
			}
		}

		/**
		 * Binary min-heap in an array under the given comparator, with the children of i at 2i+1
		 * and 2i+2; advance relies on that layout when it walks arc heaps.
		 */
		static class ObjectHeap {
			Object[] items;
			Comparator comparator;
			int count = 0,
			    capacity;
			ObjectHeap( int capacity, Comparator objComparator ) {
				items = new Object[capacity];
				comparator = objComparator;
				this.capacity = capacity;
			}
			/**
			 * Uses objArr itself as storage and heapifies it bottom-up, starting from the last
			 * position that has a child.
			 */
			ObjectHeap( Object [] objArr, Comparator objComparator ) {
				int bailOut = Config.bailOut;
				items = objArr;
				comparator = objComparator;
				count = items.length;
				for( int i = items.length/2-1; i >= 0; --i ) {
					siftDown( i );
					if( 0!=bailOut ) break;
				}				
			}
			/**
			 * Moves items[n] down into a hole, each time pulling up the smaller child, until the
			 * item is no larger than that child. The loop handles positions with two children, and
			 * the check after it covers a last position that is a lone left child. Example: with
			 * count 4 and n 1, only child 3 exists, and the final check compares it.
			 */
			void siftDown( int n ) {
				int bailOut = Config.bailOut;
				Object node = items[n];
				int iHole = n,
						nLastPos = count-1,
						nChild = 2*n+1;
				while( nChild<nLastPos ) {
					if( comparator.compare(items[nChild], items[nChild+1]) > 0 ) {
						nChild++;
					}
					if( comparator.compare(node, items[nChild]) <= 0 ) {
						break;
					}
					items[iHole] = items[nChild];
					iHole = nChild;
					nChild = 2*nChild+1;
					if( 0!=bailOut ) break;
				}
				if( nChild==nLastPos && comparator.compare(node, items[nChild])>0 ) {
					items[iHole] = items[nChild];
					iHole = nChild;
				}
				items[iHole] = node;
			}
			/**
			 * When full, grows by twice the capacity, capped at 1024 extra, so 12 becomes 36; the
			 * new item is then sifted up from the end.
			 */
			void insert(Object newPoint) {
				int bailOut = Config.bailOut;
				if( count==capacity ) {
					capacity += Math.min(2*capacity,1024);
					Object [] objArr = new Object[capacity];
					System.arraycopy ( items, 0, objArr, 0, items.length ); 
					items = objArr;
				}
				int iChild = count;
				if( iChild>0 ) {
					int iDaddy = (iChild-1)/2;
					while( comparator.compare(items[iDaddy],newPoint)>0 ) {
						items[iChild] = items[iDaddy];
						iChild = iDaddy;
						if( 0!=bailOut ) return;
						if( iDaddy<=0 ) break;
						iDaddy = (iDaddy-1)/2;
					}
				}
				items[iChild] = newPoint;
				count++;
			}
			boolean isEmpty() {
				return count==0;
			}
			/**
			 * Moves the last item to the root and sifts it down; the caller must make sure the
			 * heap is not empty.
			 */
			Object removeMin() {
				Object datum = items[0];
				items[0] = items[--count];
				siftDown( 0 );
				return datum;
			}
			int size() {
				return count;
			}
			/**
			 * Raw array access; index 0 holds the minimum.
			 */
			Object get( int i ) {
				return items[i];
			}
		}
		/**
		 * Node of a persistent tree of sidetracks: arc is the cheapest sidetrack of vertex, and
		 * arcHeap holds its arcHeapSize other sidetracks or is null when there are none.
		 * mergeHeaps keeps each node's arc no cheaper than its parent's. Nodes are shared between
		 * the trees of different vertices, so after merging they change only through clones.
		 */
		static class SidetrackNode implements Cloneable {		
			SidetrackNode left;
			SidetrackNode right;
			int descent;
			int arcHeapSize;
			int vertex;
			Edge arc;
			ObjectHeap arcHeap;
			public Object clone() {
				try {
					return super.clone();
				} catch( CloneNotSupportedException e ) {
					throw new InternalError( "Bogus" );
				}							
			}
		}

		/**
		 * Formats an edge as source index, target index and the map's value truncated to int.
		 */
		String describeEdge(Edge arc, AttributeMap map ) {
			return "("+arc.source().index()+" "+arc.target().index()+" "+(int)map.getDouble(arc)+")";
		}
		

	}
