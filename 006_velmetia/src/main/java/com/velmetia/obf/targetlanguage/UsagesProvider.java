/*
 * Plug-in contract for finding usages in a target language: collectUsages adds the code locations
 * found in one file, grouped by declaration, to the caller's map.
 */
package com.velmetia.obf.targetlanguage;

import com.velmetia.language.Declaration;
import java.util.List;
import java.util.Map;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.usages.UsageTemplate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public interface UsagesProvider {

	public void collectUsages(IFile file, Map<Declaration, List<CodeLocation>> result, TargetLanguage language,
			IProgressMonitor monitor, ErrorReporter messageLog);

	public List<UsageTemplate> getUsages();
}
