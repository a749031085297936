/*
 * Groups several sequential result nodes under one expandable entry, wrapping each in a
 * NodeElementSource on initialize(); hasElements is always true, so the group shows in every mode.
 */
package com.velmetia.presenter;

import com.velmetia.obf.result.ResultNode;

import java.util.List;

public class ListElementSource extends AbstractElementSource {

	private final List<ResultNode> items;

	public ListElementSource( List<ResultNode> children ) {
		this.items = children;
	}

	public boolean hasElements( FilterMode visibility ) {
		return true;
	}

	public void initialize() {
		for( ResultNode item : items ) {
			elementList().add( new NodeElementSource( item ) );
		}
		setInitialized( true );
	}

}
