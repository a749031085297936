package com.velmetia.features.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringMapping implements BinaryMapping {

	private final List<String> repeatingStrings;
	private final Map<String, Integer> stringIds;
	private int lastId;

	public StringMapping() {
		repeatingStrings = new ArrayList<String>();
		stringIds = new LinkedHashMap<String, Integer>();
		lastId = 0;
	}

	public void put(final long newId, final String string) {
		// fill the list up to the given id
		for (long i = repeatingStrings.size(); i < newId; i++) {
			repeatingStrings.add(null);
		}
		if (repeatingStrings.size() == newId) {
			repeatingStrings.add(string);
		} else {
			repeatingStrings.set((int) newId, string);
		}
		stringIds.put(string, (int) newId);
		if (lastId <= newId) {
			lastId = (int) newId;
		}
	}

	/**
	 * Returns the String - Integer mapping of the repeating strings registered so far.
	 */
	public Map<String, Integer> getStringIds() {
		return stringIds;
	}

	/**
	 * Returns the repeating strings registered so far, indexed by their id.
	 */
	public List<String> getRepeatingStrings() {
		return repeatingStrings;
	}

	/**
	 * Reserves and returns the next free id.
	 */
	public Integer nextId() {
		return ++lastId;
	}

}
