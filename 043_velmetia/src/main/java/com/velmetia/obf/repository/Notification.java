package com.velmetia.obf.repository;

import com.velmetia.obf.context.Context;

/**
 * Tells a repository what is about to happen to an object: reading or loading it, creating it, or
 * changing one of its fields.
 */
public class Notification implements Context {
	public enum Kind {
		READ, LOAD, CREATE, CHANGE
	}

	private final Kind kind;
	private final Object object;
	private final String fieldName;

	public Notification(Kind kind, Object object, String fieldName) {
		this.kind = kind;
		this.object = object;
		this.fieldName = fieldName;
	}

	public Kind getKind() {
		return kind;
	}

	public Object getObject() {
		return object;
	}

	/**
	 * The changed field, or null for a notification about the whole object.
	 */
	public String getFieldName() {
		return fieldName;
	}
}
