/*
 * Offers the choice to keep the code as it is and record the differences as patches on the model
 * instead. It captures the package and the current differences in an ApplyPatchesInput. It then
 * returns a runnable that schedules that command as a user request of the codegen plugin.
 */
package com.velmetia.actions;

import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.patches.ApplyPatchesCommand;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Package;

public class CreatePatchesAction extends ChangeAction {

    @Override
    public String getLabel() {
        return "Create patches for differences";
    }

    @Override
    public Runnable createRunnable(Package p, DifferenceManager differenceManager, final List<GenerationResult> traceLinks, IProgressMonitor monitor) {
        // The difference collection is fetched when the runnable is built, not when it runs.
        Collection<Difference> differences = differenceManager.getDifferences();
        final ApplyPatchesCommand.ApplyPatchesInput input = new ApplyPatchesCommand.ApplyPatchesInput(p, differences);
        return new Runnable() {
            @Override
            public void run() {
                // The cast holds because ApplyPatchesInput is a UmlCommandArguments through PatchContext.
                OperationJobs.scheduleUserRequest(CodegenPlugin.getDefault(), (UmlCommand.UmlCommandArguments) input);
            }
        };
    }
}
