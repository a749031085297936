/*
 * Holds the loaded setup of one target language: its name, whitespace splitter, optional usages
 * provider and project configurator, and its comment and code block definitions.
 * TargetLanguageLoader builds instances, and the configured and available flags record whether a
 * configuration element was found for the name. Usage collection and usage specs are passed on to
 * the usages provider when there is one. Block sets are built on first request and cached, so
 * later changes to the lists given to the constructor show through the list views but not in block
 * sets already built.
 */
package com.velmetia.language;

import com.velmetia.obf.targetlanguage.ProjectConfigurator;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.blocks.BlockSet.BlockDefinition;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.usages.UsageSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class TargetLanguage {

    private final String name;
    private final boolean configured;
    private final boolean available;
    private final Splitter whitespace;
    private final UsagesProvider usagesProvider;
    private final ProjectConfigurator projectConfigurator;
    private final List<BlockDefinition> commentBlocks;
    private final List<BlockDefinition> codeBlocks;
    private BlockSet commentBlockSet;
    private BlockSet allBlockSet;

    public TargetLanguage(String name, ProjectConfigurator projectConfigurator, Splitter whitespace, UsagesProvider usagesFeature, boolean configured,
            boolean available, List<BlockDefinition> commentBlocks, List<BlockDefinition> codeBlocks) {
        super();
        this.name = name;
        this.projectConfigurator = projectConfigurator;
        this.whitespace = whitespace;
        this.usagesProvider = usagesFeature;
        this.configured = configured;
        this.available = available;
        // Read-only views over the caller's lists, not copies; the loader hands over fresh lists
        // and does not touch them after construction.
        this.commentBlocks = Collections.unmodifiableList(commentBlocks);
        this.codeBlocks = Collections.unmodifiableList(codeBlocks);
    }

    public void collectUsages(IFile file, Map<Declaration, List<Usage>> usages, IProgressMonitor monitor, ErrorReporter reporter) {
        // Without a provider this does nothing and leaves the caller's map unchanged.
        if (usagesProvider != null) {
            usagesProvider.collectUsages(file, usages, this, monitor, reporter);
        }
    }

    public List<UsageSpec> getUsageSpecs() {
        if (usagesProvider != null) {
            return usagesProvider.getUsageSpecs();
        }
        // Callers get null rather than an empty list when the language has no usages provider, so
        // they must check for it.
        return null;
    }

    public boolean startsWithCommentStart(String line) {
        for (BlockDefinition b : commentBlocks) {
            // Matches only at index 0, so a line with leading whitespace before the comment start
            // returns false.
            if (line.startsWith(b.start)) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public Splitter getWhitespace() {
        return whitespace;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isConfigured() {
        return configured;
    }

    public List<BlockDefinition> getCommentBlocks() {
        return commentBlocks;
    }

    public List<BlockDefinition> getCodeBlocks() {
        return codeBlocks;
    }

    public BlockSet getCommentBlockSet() {
        // Stays null while there are no comment blocks, so callers must handle null, and the check
        // repeats on each call; otherwise the set is built once and reused.
        if (commentBlockSet == null && commentBlocks.size() > 0) {
            commentBlockSet = new BlockSet(commentBlocks);
        }
        return commentBlockSet;
    }

    public BlockSet getAllBlockSet() {
        if (allBlockSet == null) {
            // Code blocks come first and comment blocks after them in the combined set; it is
            // built and cached even when both lists are empty.
            final List<BlockDefinition> allBlocks = new ArrayList<>(codeBlocks);
            allBlocks.addAll(commentBlocks);
            allBlockSet = new BlockSet(allBlocks);
        }
        return allBlockSet;
    }

    public ProjectConfigurator getProjectConfigurator() {
        return projectConfigurator;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("TargetLanguage '").append(name).append("'");
        return result.toString();
    }

}
