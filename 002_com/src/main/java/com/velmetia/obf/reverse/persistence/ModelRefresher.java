package com.velmetia.obf.reverse.persistence;

import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.resource.FileModel;

import java.util.List;

import org.eclipse.core.runtime.SubMonitor;

/**
 * The user's say in the round trip, contributed by the user interface through the extension point
 * com.velmetia.codegen.reverse.reverseFilesUserFeedback. Each confirmation runs its action when
 * the user agrees or nobody can be asked.
 */
public interface ModelRefresher {

	/**
	 * Code changed while the model was closed: asks whether the changed files are to be imported.
	 */
	void confirmImportClosedModel(ResourceChanges changes, Runnable onImported);

	/**
	 * The code details are out of sync with the code: asks whether the files are to be imported
	 * again.
	 */
	void confirmOutOfSync(Runnable importAction);

	/**
	 * The template configuration changed: asks whether the templates are to be reloaded.
	 */
	void confirmTemplatesReload(TemplateConfiguration<?> configuration, Runnable onReloaded);

	/**
	 * Shows the files the round trip did not understand.
	 */
	void showFailedFiles(List<FileModel> failedFiles, SubMonitor monitor);
}
