/*
 * Two-way table between repeated strings and their wire ids; lastId tracks the largest id seen, so
 * nextId returns one past it, starting at 1.
 */
package com.velmetia.features.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringMapping implements BinaryMapping {

	private final List<String> strings = new ArrayList<String>();
	private final Map<String, Integer> indexByString = new LinkedHashMap<String, Integer>();
	private int lastId = 0;

	@Override
	public void put(long refId, String result) {
		// Pads with nulls up to the id. Example: put(3, "x") on an empty table adds nulls at 0 to
		// 2 and then "x" at 3, and nextId later returns 4.
		for(int i=this.strings.size(); i<refId; i++){
			strings.add(null);
		}
		if(this.strings.size()==refId){
			strings.add(result);
		}else{
			strings.set((int)refId, result);
		}
		indexByString.put(result, (int)refId);
		if(this.lastId <= refId){
			this.lastId = (int)refId;
		}
	}

	public Map<String, Integer> getIndexes() {
		return indexByString;
	}
	
	@Override
	public List<String> getRepeatingStrings(){
		return strings;
	}

	public Integer nextId() {
		return ++lastId;
	}
}
