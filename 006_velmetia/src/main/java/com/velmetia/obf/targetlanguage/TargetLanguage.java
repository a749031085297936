/*
 * Describes one target language for the code generator: its name, case and whitespace sensitivity,
 * how text is split around whitespace, and which delimited blocks count as comments or as strings.
 * Usage collection and project layout are handed to an optional UsagesProvider and
 * ProjectConfigurator, and collectUsages passes this language on to the provider. Block sets are
 * built on first request and cached in instance fields. Instances are created by
 * TargetLanguageRegistry from extension configuration.
 */
package com.velmetia.obf.targetlanguage;

import com.velmetia.language.Declaration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.usages.UsageTemplate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A language for code generation.
 * 
 */
public class TargetLanguage {

	private final String languageName;
	private final WhitespaceFeature whitespaceFeature;
	private final UsagesProvider usagesProvider;
	private final ProjectConfigurator projectConfigurator;
	private final boolean caseSensitive;
	private final boolean whitespaceSensitive;
	private final List<BlockDefinition> commentBlocks;
	private final List<BlockDefinition> stringBlocks;
	/**
	 * Caches filled by their getters on first call; the getters do not synchronize.
	 */
	private BlockSet commentBlockSet;
	private BlockSet allBlockSet;

	/**
	 * Construct a new target language.
	 */
	public TargetLanguage(
			String languageName,
			ProjectConfigurator projectConfigurator,
			WhitespaceFeature whitespaceFeature,
			UsagesProvider usagesProvider,
			boolean caseSensitive,
			boolean whitespaceSensitive,
			List<BlockDefinition> commentBlocks,
			List<BlockDefinition> stringBlocks) {
		this.languageName = languageName;
		this.projectConfigurator = projectConfigurator;
		this.whitespaceFeature = whitespaceFeature;
		this.usagesProvider = usagesProvider;
		this.caseSensitive = caseSensitive;
		this.whitespaceSensitive = whitespaceSensitive;
		// Collections.unmodifiableList throws NullPointerException on null, so both block lists
		// are required. Changes the caller makes to the original lists still show through these
		// views.
		this.commentBlocks = Collections.unmodifiableList(commentBlocks);
		this.stringBlocks = Collections.unmodifiableList(stringBlocks);
	}

	public void collectUsages(IFile file, Map<Declaration, List<CodeLocation>> result, IProgressMonitor monitor,
			ErrorReporter messageLog) {
		// Without a provider the result map is left untouched.
		if (usagesProvider != null)
			usagesProvider.collectUsages(file, result, this, monitor, messageLog);
	}

	public List<UsageTemplate> getUsages() {
		if (usagesProvider != null)
			return usagesProvider.getUsages();
		// Returns null, not an empty list, when no provider is configured.
		return null;
	}

	public boolean startsWithCommentStart(String text) {
		for (BlockDefinition blockDefinition : commentBlocks) {
			// Only block start delimiters are checked, and only at index 0 of the text.
			if (text.startsWith(blockDefinition.start))
				return true;
		}
		return false;
	}

	/**
	 * This language's name.
	 */
	public String getLanguageName() {
		return languageName;
	}

	/**
	 * A whitespace feature for language text chunking.
	 */
	public WhitespaceFeature getWhitespaceFeature() {
		return whitespaceFeature;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public boolean getWhitespaceSensitive() {
		return whitespaceSensitive;
	}

	public List<BlockDefinition> getCommentBlocks() {
		return commentBlocks;
	}

	public List<BlockDefinition> getStringBlocks() {
		return stringBlocks;
	}

	public BlockSet getCommentBlockSet() {
		// With no comment blocks this returns null on every call, so callers must handle null.
		if (commentBlockSet == null && commentBlocks.size() > 0) {
			commentBlockSet = new BlockSet(commentBlocks);
		}
		return commentBlockSet;
	}

	public BlockSet getAllBlockSet() {
		if (allBlockSet == null) {
			// String blocks come before comment blocks in the combined list. Unlike the comment
			// set, this set is built even when both lists are empty.
			List<BlockDefinition> result = new ArrayList<BlockDefinition>(stringBlocks);
			result.addAll(commentBlocks);
			allBlockSet = new BlockSet(result);
		}
		return allBlockSet;
	}

	public ProjectConfigurator getProjectConfigurator() {
		return projectConfigurator;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TargetLanguage '");
		sb.append(languageName);
		sb.append("'");
		return sb.toString();
	}
}
