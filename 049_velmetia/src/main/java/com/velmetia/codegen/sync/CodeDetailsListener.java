package com.velmetia.codegen.sync;

import com.velmetia.adapters.RoundtripLayoutHandler;
import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Keeps the code details of a model with its code writing information: when the information is
 * saved, the layout of the generated code is stored (and copied beside the model file where the
 * model asks for it); when it is loaded, the layout is restored, from the copy beside the model
 * where there is one. The reverse engine's layout classes are reached only when told.
 */
public class CodeDetailsListener implements CodeWritingManager.CodeWritingListener {

	public void onInfosLoaded(org.eclipse.uml2.uml.Package model) {
		IFile copy = CodeDetailsFiles.getCodeDetailsFile(model);
		boolean fromCopy = CodeDetailsFiles.isCopyCodeDetailsEnabled(model) && copy != null && copy.exists();
		new RoundtripLayoutHandler().restoreLayout(model, fromCopy, false, ErrorReporter.getInstance(), new NullProgressMonitor());
	}

	public void onInfosSaved(org.eclipse.uml2.uml.Package model) {
		new RoundtripLayoutHandler().reverseRoundtrip(model);
	}
}
