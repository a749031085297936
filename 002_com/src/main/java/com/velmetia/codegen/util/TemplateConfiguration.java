package com.velmetia.codegen.util;

/**
 * The template files of a template configuration that were added, changed or removed since it
 * was last applied. A loaded configuration is applied at once; any other is first shown to the
 * user.
 */
public class TemplateConfiguration<T> extends ResourceChangeSet<T> {

	private boolean loaded;

	public TemplateConfiguration(boolean track) {
		super(track);
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLoaded() {
		return this.loaded;
	}
}
