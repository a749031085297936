/*
 * Wraps a text and treats it as a value: it converts to a boolean, matches strings exactly, and
 * compares against null values by deferring to NullValue's rules.
 */
package com.velmetia.obf.lattice;

import com.velmetia.logic.TriState;

public class StringValue implements Value {
	private static final long serialVersionUID = 1L;
	private final String text;
	
	public StringValue(String text){
		this.text = text;
	}
	
	@Override
	public boolean asBoolean() {
		// Case-insensitive keywords first: "TRUE" gives true, "False" gives false; any other
		// non-empty text such as "no" gives true, and "" gives false.
		if(("true").equalsIgnoreCase(asString())){
			return true;
		}else if(("false").equalsIgnoreCase(asString())){
			return false;
		}else if(asString().length() > 0){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public TriState compareString(String string) {
		if(this.asString().equals(string)){
			return TriState.TRUE;
		}else{
			return TriState.FALSE;
		}
	}
	
	@Override
	public TriState compareValue(Value other) {
		if (other instanceof StringValue){
			return compareString(other.asString());
		}else if (other instanceof NullValue){
			// Delegates so both sides agree: empty text against NULL gives TRUE.
			return ((NullValue) other).compareString(text);
		}else if (other instanceof BooleanValue){
			return TriState.UNDEFINED;
		}else{
			return TriState.UNDEFINED;
		}
	}
	
	@Override
	public String asString(){
		return this.text;
	}
	
	@Override
	public String toString(){
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("StringValue '");
		stringBuilder.append(text);
		stringBuilder.append("'");
		return stringBuilder.toString();
	}
	
	@Override
	public void release() {
	}	
}
