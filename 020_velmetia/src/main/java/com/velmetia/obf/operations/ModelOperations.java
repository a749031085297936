package com.velmetia.obf.operations;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.importer.jobs.ModelImportTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;

/**
 * Runs model tasks in the background, in jobs of the plug-in that starts them.
 */
public class ModelOperations {

    /**
     * The task runs in a user job, which the progress view shows; the call returns at once.
     */
    public static void schedule(Plugin plugin, final ModelImportTask task) {
        BundleJob job = new BundleJob(plugin, task.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return task.run(monitor);
            }
        };
        job.setUser(true);
        job.schedule();
    }
}
