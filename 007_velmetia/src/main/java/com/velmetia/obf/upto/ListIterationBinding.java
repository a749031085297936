package com.velmetia.obf.upto;

import com.velmetia.obf.iteration.IterationMarker;
import com.velmetia.obf.term.ConditionTerm;

/**
 * Ties a loop's start and end markers to the condition term found at its header. All three
 * references are fixed at construction.
 */
public class ListIterationBinding {

	private final IterationMarker start;
	private final IterationMarker end;
	private final ConditionTerm header;
	
	public ListIterationBinding(IterationMarker start, IterationMarker end, ConditionTerm header) {
		this.start = start;
		this.end = end;
		this.header = header;
	}
	
	public ConditionTerm getHeader () {
		return header;
	}
	
	public IterationMarker getStart () {
		return start;
	}
	
	public IterationMarker getEnd () {
		return end;
	}
}
