package com.velmetia.obf.templating;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velmetia.obf.members.MemberInfo;

/**
 * The subclasses shown extend the raw type, so their produce returns Object.
 */
public abstract class Producer<T> {

	private final MemberInfo definition;
	/**
	 * Keeps insertion order and ignores an output added twice.
	 */
	private final Set<MemberInfo> outputs;

	public Producer(MemberInfo fd) {
		this.definition = fd;
		this.outputs = new LinkedHashSet<MemberInfo>();
	}

	public abstract T produce();

	public MemberInfo getDefinition() {
		return definition;
	}

	public void addOutput(MemberInfo fd) {
		outputs.add(fd);
	}

}
