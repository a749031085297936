/*
 * Gives the user an action that writes the current code–model differences straight into the code
 * files. It runs an ApplyChangesInput, built from the package, trace links and differences,
 * through the operation executor and logs the result.
 */
package com.velmetia.actions;

import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.patches.ApplyChangesCommand;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.uml2.uml.Package;

public class ApplyChangesAction extends ChangeAction {

    @Override
    public String getLabel() {
        return "Apply changes to code";
    }

    @Override
    public Runnable createRunnable(Package p, DifferenceManager differenceManager, List<GenerationResult> traceLinks, IProgressMonitor monitor) {
        Collection<Difference> differences = differenceManager.getDifferences();
        ApplyChangesCommand.ApplyChangesInput input = new ApplyChangesCommand.ApplyChangesInput(p, traceLinks, differences);
        try {
            // The operation runs synchronously here. Its status, or the status carried by a thrown
            // OperationException, is logged, and null is returned, so the caller has nothing left
            // to run.
            IStatus status = OperationExecutor.getInstance().runOperation(input, monitor, null);
            ErrorReporter.getInstance().log(status);
        } catch (OperationExecutor.OperationException e) {
            ErrorReporter.getInstance().log(e.getStatus());
        }
        return null;
    }
}
