/*
 * Value holder for the outcome of one generation step: an optional name, the files written and,
 * when given, their timestamps. The two-argument constructor uses an empty timestamp map, and
 * EMPTY has a null name and no files.
 */
package com.velmetia.obf.codegen.core;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public class GenerationResult {

	public static final GenerationResult EMPTY = new GenerationResult(null,
			Collections.<IFile> emptySet());

	private final Set<IFile> files;

	private final Map<IFile, Long> timestamps;

	private final String name;

	public GenerationResult(String name, Set<IFile> files) {
		this(name, files, Collections.<IFile, Long> emptyMap());
	}

	public GenerationResult(String name, Set<IFile> files,
			Map<IFile, Long> times) {
		this.name = name;
		this.files = files;
		this.timestamps = times;
	}

	public Set<IFile> getFiles() {
		return files;
	}

	public Map<IFile, Long> getTimestamps() {
		return timestamps;
	}

	public String getName() {
		return name;
	}

}
