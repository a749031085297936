package com.velmetia.obf.mode;

import com.velmetia.actions.ApplyChangesAction;
import com.velmetia.actions.ChangeAction;
import com.velmetia.actions.CloseAction;

import org.eclipse.core.runtime.IPath;

/**
 * Saves all files without any round trip related actions.
 * 
 *
 */
public class CodeGeneratorMode extends CodeComparisonMode {

	private final IPath targetPath;
	
	/**
	 * The path is stored as given; getTargetPath returns it unchanged.
	 */
	public CodeGeneratorMode(IPath path) {
		this.targetPath = path;
	}
	
	/**
	 * Returns {@link ModeType#CODE_GENERATOR}.
	 */
	@Override
	public ModeType getType() {
		// As a CodeComparisonMode subclass, isComparison stays true, so isFileExcluded never
		// excludes a file.
		return ModeType.CODE_GENERATOR;
	}

	/**
	 * This is {@link ApplyChangesAction}.
	 */
	@Override
	public ChangeAction createPrimaryStrategy() {
		// Swaps primary and secondary relative to CodeComparisonMode.
		return new ApplyChangesAction();
	}

	/**
	 * Returns {@link CloseAction}.
	 */
	@Override
	public ChangeAction createSecondaryStrategy() {
		return new CloseAction();
	}
	
	@Override
	public IPath getTargetPath() {
		return this.targetPath;
	}
}
