/*
 * Builds a tree model over a whole ProjectItem and sorts its nodes into the all, complete, valid
 * and retry lists inherited from RuleTreeModel.
 */
package com.velmetia.presenter;

import com.velmetia.filter.ElementFilter;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;

import java.util.Iterator;

/**
 * Presents the complete result-tree. No holder-nodes are introduced.
 *
 */
public class TreeModel2 extends RuleTreeModel {
		/** Content to be visualised. */
	private ProjectItem sourceTree;

		/**
	 * Construct with result-tree.
	 * @param rootNode of tree.
	 */
	public TreeModel2( ProjectItem rootNode, ElementFilter<ResultNode> rn ) {
		this.sourceTree = rootNode;

		ResultNode node;
		for( Iterator<?> it = this.sourceTree.nodeIterator(); it.hasNext(); ) {
			node = ( ResultNode ) it.next();
			// A null filter accepts every node; each accepted node also gets a NodeElementSource
			// cached under it in detailCache.
			if( ( rn == null ) || ( rn.matches( node ) ) ) {
				this.detailCache.put( node, new NodeElementSource( node ) );

				this.allNodes.add( node );
				if( node.isComplete() ) {
					this.completeNodes.add( node );
				}
				if( node.getCompartment().isValid() ) {
					this.validNodes.add( node );
				}
				if( node.isRetry() ) {
					this.filteredNodes.add( node );
				}
			}
		}

		// The model starts on the full list and notifies listeners only after all the lists are
		// filled.
		this.current = this.allNodes;
		this.fireStructureChanged();
	}

	@Override
	public Object getRoot() {
		return this.sourceTree;
	}

}
