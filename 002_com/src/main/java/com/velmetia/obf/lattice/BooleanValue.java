/*
 * Two-state value telling whether something was assigned, made through of(), which hands out one
 * of two shared instances; it converts to a boolean and a label, and compares equal only to the
 * same instance.
 */
package com.velmetia.obf.lattice;

import com.velmetia.logic.TriState;

public class BooleanValue implements Value {
	private static final long serialVersionUID = 1L;
	public static final String ASSIGNED_LABEL = "<<assigned>>";
	public static final String UNASSIGNED_LABEL = "<<unassigned>>";
	private static final BooleanValue TRUE_INSTANCE = new BooleanValue(true);
	private static final BooleanValue FALSE_INSTANCE = new BooleanValue(false);
	
	private final boolean assigned;

	private BooleanValue(boolean assigned) {
		this.assigned = assigned;
	}
	
	public static BooleanValue of(boolean value){
		if(value){
			return TRUE_INSTANCE;
		}else{
			return FALSE_INSTANCE;
		}
	}
	
	public boolean isAssigned(){
		return this.assigned;
	}
	
	@Override
	public boolean asBoolean() {
		return isAssigned();
	}

	@Override
	public String asString(){
		if(isAssigned()){
			return ASSIGNED_LABEL;
		}else{
			return UNASSIGNED_LABEL;
		}
	}
	
	@Override
	public TriState compareString(String string) {
		// A string never settles assigned or not, so the answer is always UNDEFINED.
		return TriState.UNDEFINED;
	}
	
	@Override
	public TriState compareValue(Value other) {
		if(other instanceof BooleanValue){
			// Reference check: of(true) against of(true) gives TRUE, of(true) against of(false)
			// gives FALSE.
			if(this == other){
				return TriState.TRUE;
			}else{
				return TriState.FALSE;
			}
		}else{
			return TriState.UNDEFINED;
		}
	}
	
	@Override
	public void release() {
	}
}
