/*
 * Lists, as NodeElementSource entries, the direct children of one result node whose rule element
 * carries a macro call bound to filterKey. The list is filled once by initialize(), which
 * AbstractElementSource triggers on first access.
 */
package com.velmetia.presenter;

import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.choice.ChoiceItem;
import com.velmetia.obf.directive.MacroCallDirective;

public class TreeElementSource extends AbstractElementSource {

	private final ResultNode root;

	private final ChoiceItem filterKey;

	public TreeElementSource( ResultNode resultNode, ChoiceItem filterKey ) {
		this.root = resultNode;
		this.filterKey = filterKey;
	}

	public ChoiceItem getFilterKey() {
		return filterKey;
	}

	public void initialize() {
		if( root.getChildCount() > 0 ) {
			for( ResultNode track : root.getChildren() ) {
				MacroCallDirective macro = track.getRuleElement().getMacroCall();

				// Children without a macro call are skipped.
				if ( ( macro != null ) && ( macro.getChoiceItem().equals( filterKey ))) {
					elementList().add( new NodeElementSource( track ) );
				}
				
			}
		}
		setInitialized( true );
	}
}
