/*
 * Offers a Close choice that does no work: it returns no runnable and reports itself as not
 * undoable, unlike the default in ChangeAction.
 */
package com.velmetia.actions;

import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.DifferenceManager;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CloseAction extends ChangeAction {

    @Override
    public String getLabel() {
        return "Close";
    }

    @Override
    public Runnable createRunnable(org.eclipse.uml2.uml.Package p, DifferenceManager differenceManager, List<GenerationResult> traceLinks, IProgressMonitor monitor) {
        return null;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }
}
