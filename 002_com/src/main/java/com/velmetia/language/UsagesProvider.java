/*
 * Pluggable source of usages that TargetLanguageLoader creates from the usagesProvider attribute.
 * collectUsages receives one file and a map keyed by Declaration, plus the calling language, a
 * monitor and a reporter.
 */
package com.velmetia.language;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.usages.UsageSpec;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public interface UsagesProvider {

    void collectUsages(IFile file, Map<Declaration, List<Usage>> usages, TargetLanguage language, IProgressMonitor monitor, ErrorReporter reporter);

    List<UsageSpec> getUsageSpecs();
}
