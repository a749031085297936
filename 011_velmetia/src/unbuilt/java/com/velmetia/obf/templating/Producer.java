/*
 * Abstract base for objects that build a value of type T on demand. It keeps the source template
 * and an insertion-ordered set of output templates that ignores duplicates.
 */
package com.velmetia.obf.templating;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velmetia.obf.ast.Template;

public abstract class Producer<T> {

	private final Template definition;
	private final Set<Template> outputs;

	public Producer(Template fd) {
		this.definition = fd;
		this.outputs = new LinkedHashSet<Template>();
	}

	public abstract T produce();

	public Template getDefinition() {
		return definition;
	}

	public void addOutput(Template fd) {
		outputs.add(fd);
	}

}
