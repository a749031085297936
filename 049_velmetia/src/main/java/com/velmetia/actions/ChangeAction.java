package com.velmetia.actions;

import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.DifferenceManager;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Package;

/**
 * Base class for the actions a user can choose for the differences between code and model.
 *
 * @see DifferenceManager
 */
public abstract class ChangeAction {

    public abstract String getLabel();

    /**
     * Returns the work to run for the chosen action; implementations may return null when there is
     * nothing to run.
     */
    public abstract Runnable createRunnable(Package p, DifferenceManager differenceManager, List<GenerationResult> traceLinks, IProgressMonitor monitor);

    /**
     * Defaults to true; close and rollback override it with false.
     */
    public boolean isUndoable() {
        return true;
    }
}
