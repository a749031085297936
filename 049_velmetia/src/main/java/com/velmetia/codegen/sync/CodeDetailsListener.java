package com.velmetia.codegen.sync;

import com.velmetia.adapters.RestorePersistentDataCommand;
import com.velmetia.adapters.RoundtripLayoutHandler;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Keeps the code details of a model with its code writing information: when the information is
 * saved, the layout of the generated code is stored (and copied beside the model file where the
 * model asks for it); when it is loaded, the reverse engine restores the code details
 * ({@link RestorePersistentDataCommand}: the files changed, added or deleted since are offered for
 * re-engineering, missing checksums are restored, and the layout is restored, from the copy beside
 * the model where there is one). The reverse engine's classes are reached only when told.
 */
public class CodeDetailsListener implements CodeWritingManager.CodeWritingListener {

	public void onInfosLoaded(org.eclipse.uml2.uml.Package model) {
		try {
			OperationExecutor.getInstance().executeOperation(new RestorePersistentDataCommand.RestoreParameters(model, true),
					new NullProgressMonitor());
		} catch (OperationExecutor.OperationException e) {
			ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.ERROR, e.getMessage(), e);
		}
	}

	public void onInfosSaved(org.eclipse.uml2.uml.Package model) {
		new RoundtripLayoutHandler().reverseRoundtrip(model);
	}
}
