/*
 * Offers a rollback choice whose runnable does no work and only throws Eclipse's
 * OperationCanceledException, signalling cancellation to whatever code runs it. The action reports
 * itself as not undoable.
 */
package com.velmetia.actions;

import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.DifferenceManager;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.uml2.uml.Package;

public class RollbackAction extends ChangeAction {

    @Override
    public String getLabel() {
        return "Rollback changes";
    }

    @Override
    public Runnable createRunnable(Package p, DifferenceManager differenceManager, List<GenerationResult> traceLinks, IProgressMonitor monitor) {
        return new Runnable() {
            @Override
            public void run() {
                throw new OperationCanceledException();
            }
        };
    }

    @Override
    public boolean isUndoable() {
        return false;
    }
}
