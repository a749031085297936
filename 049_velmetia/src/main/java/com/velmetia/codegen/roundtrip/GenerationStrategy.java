/*
 * Contract for deciding whether a file needs generation and where it goes, and for turning a
 * DifferenceManager's findings into a ChangeAction built from a GenerationMode, with init and
 * release hooks.
 */
package com.velmetia.codegen.roundtrip;

import com.velmetia.actions.ChangeAction;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mode.GenerationMode;

import org.eclipse.core.resources.IFile;

public interface GenerationStrategy {
	public void init();

	public boolean requiresGeneration(IFile file);

	public String getTargetPath(IFile file);

	public ChangeAction handleDifferences(DifferenceManager manager, GenerationMode mode);

	public ChangeAction skipOutOfSync(DifferenceManager manager, GenerationMode mode);
	
	public void release();
}
