/*
 * Two-state value standing for null or not null, kept as two shared instances given out by of();
 * comparisons treat a null or empty string as matching NULL, and a non-null value as unknown
 * against any non-empty string.
 */
package com.velmetia.obf.lattice;

import com.velmetia.logic.TriState;

public class NullValue implements Value {
	private static final long serialVersionUID = 1L;
	public static final String NOT_NULL_LABEL = "<<NOT NULL>>";
	public static final String NULL_LABEL = "<<NULL>>";
	private static final NullValue NULL_INSTANCE = new NullValue(true);
	private static final NullValue NOT_NULL_INSTANCE = new NullValue(false);
	
	private final boolean nullFlag;
	
	private NullValue(boolean nullFlag){
		this.nullFlag = nullFlag;
	}
	
	public static NullValue of(boolean value){
		if(value){
			return NULL_INSTANCE;
		}else{
			return NOT_NULL_INSTANCE;
		}
	}
	
	@Override
	public boolean asBoolean() {
		return !isNull();
	}
	
	@Override
	public String asString() {
		if(!nullFlag){
			return NOT_NULL_LABEL;
		}else{
			return NULL_LABEL;
		}
	}
	
	@Override
	public TriState compareString(String string) {
		if ((string == null) || (string.length() == 0)){
			// Against null or "": NULL gives TRUE, NOT NULL gives FALSE; against "abc": NULL gives
			// FALSE, NOT NULL gives UNDEFINED since it could hold any text.
			return nullFlag ? TriState.TRUE : TriState.FALSE;
		}else{
			return nullFlag ? TriState.FALSE : TriState.UNDEFINED;
		}
	}

	@Override
	public TriState compareValue(Value other) {
		if(other instanceof NullValue){
			if(this == other){
				return TriState.TRUE;
			}else{
				return TriState.FALSE;
			}
		}else if (other instanceof StringValue){
			if(this.nullFlag){
				return(compareString(other.asString()));
			}else if (other.asString().length() == 0){
				return TriState.FALSE;
			}else{
				return TriState.UNDEFINED;
			}
		}else{
			return TriState.UNDEFINED;
		}
	}

	public boolean isNull(){
		return this.nullFlag;
	}
	
	@Override
	public void release() {
	}
}
