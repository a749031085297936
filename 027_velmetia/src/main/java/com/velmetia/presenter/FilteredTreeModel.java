package com.velmetia.presenter;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.choice.ChoiceSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilteredTreeModel extends RuleTreeModel {

	private final RootNode rootNode;
	private List<ConstraintEntry> entries;
	private final Template filterKey;

	public FilteredTreeModel( ProjectItem data, Template filterKey  ) {
		this.rootNode  = new RootNode();
		this.filterKey = filterKey;

		ResultNode rn = null;
		// Every node the iterator yields is walked together with its descendants.
		for( Iterator iter = data.nodeIterator(); iter.hasNext(); ) {
			rn = (ResultNode)iter.next();
			collectNodes( rn );
		}

		// The model starts by showing all matching nodes.
		this.current = this.allNodes;
	}

	/**
	 * A node is collected when the template rule it was parsed with is filterKey, and it may also
	 * land in the complete, valid and retry lists. Regular and sequential children are visited
	 * whether or not the node itself matched.
	 */
	private void collectNodes( ResultNode node  ) {
		if( node.getQueueElement().getTemplate() == filterKey ) {
			this.allNodes.add( node );
			if( node.isComplete() ) {
				this.completeNodes.add( node );
			}
			// Every matching node is expected to have a compartment.
			if( node.getCompartment().isValid() ) {
				this.validNodes.add( node );
			}
			if( node.isRetry() ) {
				this.filteredNodes.add( node );
			}
		}

		if( node.getChildCount() > 0 ) {
			for( ResultNode r : node.getChildren() ) {
				collectNodes( r );
			}
		}
		if( node.getSequentialChildCount() > 0 ) {
			for( ResultNode r : node.getSequentialChildren() ) {
				collectNodes( r );
			}
		}

	}

	@Override
	public Object getRoot() {
		// The root is a holder exposing only the filter key, not a ResultNode.
		return this.rootNode;
	}

	public class RootNode {
		public Template getFilterKey() {
			return filterKey;
		}
	}

	/**
	 * Loads the default entry and all named entries of the filter, once.
	 * @param filter
	 */
	private void loadEntries( ChoiceSet filter ) {
		// Built on the first call only; later calls keep these entries even for another filter. A
		// default entry labelled "[default]" comes first, then the named entries in iterator
		// order.
		if( entries == null ) {
			// The local list is assigned to the field only at the end, so a failure midway leaves
			// the field null.
			List<ConstraintEntry> entries = new ArrayList<ConstraintEntry>( filter.getEntryCount() );
			if( filter.getDefaultConvention() != null ) {
				final ConstraintEntry defaultEntry = new ConstraintEntry();
				defaultEntry.setText( "[default]" );
				defaultEntry.setValue( filter.getDefaultConvention() );
				entries.add( defaultEntry );
			}
			for(Iterator<Map.Entry<String, Convention>> it = filter.entryIterator(); it.hasNext();) {
				final Map.Entry<String, Convention> mapEntry = it.next();
				final ConstraintEntry tableEntry = new ConstraintEntry();
				tableEntry.setText( mapEntry.getKey() );
				tableEntry.setValue( mapEntry.getValue() );
				entries.add( tableEntry );
			}
			this.entries = entries;
		}
	}

}
