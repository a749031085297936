/*
 * ResourceChangeSet of ResourceEntry values with a read-only flag; EMPTY is a shared writable
 * instance that builds no deltas.
 */
package com.velmetia.obf.resources;

import com.velmetia.codegen.util.ResourceChangeSet;

public class ResourceOptions extends ResourceChangeSet<ResourceEntry> {

	public static final ResourceOptions EMPTY = new ResourceOptions(false, false);

	private final boolean readOnly;

	public ResourceOptions(boolean readOnly, boolean buildDeltas) {
		super(buildDeltas);
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

}
