package com.velmetia.obf.lattice;

import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.logic.TriState;

import java.util.List;

// A named list of result nodes; apart from its name it supports no value
// operations.

public class NamedListValue implements Value {
	private static final long serialVersionUID = 1L;
	/**
	 * The given list is stored as is, so later changes by the caller show through getItems.
	 */
	private final List<ResultNode> items;
	private final String name;
	
	public NamedListValue(String name, List<ResultNode> items){
		this.name = name;
		this.items = items;
	}

	@Override
	public TriState compareString(String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean asBoolean() {
		throw new UnsupportedOperationException();
	}
	
	// Returns the name given at construction.
	@Override
	public String asString(){
		return name;
	}

	@Override
	public TriState compareValue(Value other) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void release() {
		// Unlike most values, release throws here, so code releasing arbitrary values must not
		// reach this type.
		throw new UnsupportedOperationException();
	}

	public List<ResultNode> getItems() {
		return(this.items);
	}

}
