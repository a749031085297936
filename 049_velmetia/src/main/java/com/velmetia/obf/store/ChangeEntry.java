package com.velmetia.obf.store;

/**
 * One entry of the change store: a name and what kind of thing it names.
 */
public class ChangeEntry {

	private final ChangeKind kind;

	private final String name;

	public ChangeEntry(ChangeKind kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	public ChangeKind getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}
}
