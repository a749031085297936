/*
 * Base for element sources that keep a list of NodeElementSource children and hand out views of it
 * per FilterMode. Subclasses fill the list through elementList() in their initialize() and then
 * call setInitialized(true). getElements calls initialize() the first time any mode is asked for.
 * The VALIDS, COMPLETES and FILTERED views keep only the children whose own hasElements reports
 * content for that mode.
 */
package com.velmetia.presenter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractElementSource implements ElementSource<NodeElementSource>{

	private final List<NodeElementSource> elements = new ArrayList<NodeElementSource>();
	
	/**
	 * Each per-mode view is built on the first request for its mode and returned unchanged
	 * afterwards, so children added later do not show in a view already built.
	 */
	private List<NodeElementSource> filteredElements, completeElements, validElements;
	private boolean initialized = false;

	protected List<NodeElementSource> elementList() {
		return elements;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	protected void setInitialized( boolean initialized ) {
		this.initialized = initialized;
	}
	
	public List<NodeElementSource> getElements( FilterMode visibility ) {
		switch( visibility ) {
			case VALIDS:
				if( validElements == null ) {
					if( !initialized ) {
						initialize();
					}
					validElements = new ArrayList<NodeElementSource>();
					for( NodeElementSource rcel : elements ) {
						if( rcel.hasElements( visibility ) ) {
							validElements.add( rcel );
						}
					}
				}
				return validElements;
			case COMPLETES:
				if( completeElements == null ) {
					if( !initialized ) {
						initialize();
					}
					completeElements = new ArrayList<NodeElementSource>();
					for( NodeElementSource rcel : elements ) {
						if( rcel.hasElements( visibility ) ) {
							completeElements.add( rcel );
						}
					}
				}
				return completeElements;
			case ALL:
				if( !initialized ) {
					initialize();
				}
				// ALL returns the backing list itself, so sorting it reorders the children for
				// every later call.
				return elements;
			case FILTERED:
				if( filteredElements == null ) {
					if( !initialized ) {
						initialize();
					}
					filteredElements = new ArrayList<NodeElementSource>();
					for( NodeElementSource rcel : elements ) {
						if( rcel.hasElements( visibility ) ) {
							filteredElements.add( rcel );
						}
					}
				}
				return filteredElements;
			default:
				throw new RuntimeException( "Unsupported visibility" );
		}
	}
	
	
	public boolean hasElements( FilterMode visibility ) {
		if( this.getElements( visibility ).size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}



}
