/*
 * Builds the children shown under one result node, once for each of four FilterMode views. On the
 * first getElements call, initialize() walks the node's chain of sequential children four times,
 * each time with a different NodeFilter, and stores the four results. Later calls return the
 * stored lists. Only sequential children are visited here; the node's regular children are not.
 */
package com.velmetia.presenter;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.compartment.Compartment;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves children of nodes, those which will be contained in an unfoldable way.
 *
 * <p>
 * If a ResultNode have just a single cell as substitute, which will be visible in case of "all", then no sub-nodes-container was returned.
 * </p>
 * 
 *
 */

public class NodeElementSource implements ElementSource<Object> {

	private final ResultNode node;

	private List<Object> validElements;
	private List<Object> completeElements;
	private List<Object> allElements;
	private List<Object> filteredElements;

	private boolean initialized;

	public NodeElementSource( ResultNode node ) {
		this.node = node;
	}

	public void initialize() {
		this.allElements = new ArrayList<Object>();
		this.validElements = new ArrayList<Object>();
		this.completeElements = new ArrayList<Object>();
		this.filteredElements = new ArrayList<Object>();

		this.collectElements( this.allElements, new AcceptAllFilter(), this.node );
		this.collectElements( this.validElements, new ValidFilter(), this.node );
		this.collectElements( this.completeElements, new CompletedFilter(), this.node );
		this.collectElements( this.filteredElements, new RetryFilter(), this.node );
		this.initialized = true;
	}

	/**
	 * Adds currentNode if the filter accepts it, then looks at its accepted sequential children:
	 * none ends the walk, exactly one is appended inline by recursion, and two or more are wrapped
	 * together in one ListElementSource. Example: A with one accepted sequential child B, which
	 * has accepted children C and D, gives [A, B, group(C, D)].
	 */
	private void collectElements( List<Object> nodes, NodeFilter nodeFilter, ResultNode currentNode ) {
		// A rejected node adds nothing, and its accepted descendants are not reached either.
		if( !nodeFilter.accepts( currentNode ) ) {
			return;
		}

		nodes.add( currentNode );

		List<ResultNode> sequentials = new ArrayList<ResultNode>();
		if( currentNode.getSequentialChildCount() > 0 ) {
			for( ResultNode seqChild : currentNode.getSequentialChildren() ) {
				if( nodeFilter.accepts( seqChild ) ) {
					sequentials.add( seqChild );
				}
			}
		}

		switch( sequentials.size() ) {
			case 0:
				break;
			case 1:
				collectElements( nodes, nodeFilter, sequentials.get( 0 ) );
				break;
			default:
				ListElementSource les = new ListElementSource( sequentials );
				nodes.add( les );
				break;
		}
	}

	/**
	 * The returned lists are the stored ones, so a caller that sorts one changes what later calls
	 * return.
	 */
	public List<Object> getElements( FilterMode visibility ) {
		if( !this.initialized ) {
			this.initialize();
		}

		switch( visibility ) {
			case ALL :
				return this.allElements;
			case COMPLETES :
				return this.completeElements;
			case FILTERED :
				return this.filteredElements;
			case VALIDS :
				return this.validElements;
			default :
				throw new RuntimeException( "No such value." );
		}
	}

	public boolean hasElements( FilterMode visibility ) {
		if( this.getElements( visibility ).size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	private interface NodeFilter {
		public boolean accepts( ResultNode node );
	}

	private class AcceptAllFilter implements NodeFilter {
		public boolean accepts( ResultNode node ) {
			return true;
		}
	}

	private class ValidFilter implements NodeFilter {
		public boolean accepts( ResultNode node ) {
			Compartment compartment = node.getCompartment();
			// A node without a compartment counts as not valid.
			if( compartment == null ) {
				return false;
			}
			return compartment.isValid();
		}
	}

	private class CompletedFilter implements NodeFilter {
		public boolean accepts( ResultNode node ) {
			return node.isComplete();
		}
	}

	private class RetryFilter implements NodeFilter {
		public boolean accepts( ResultNode node ) {
			return node.isRetry();
		}
	}

}
