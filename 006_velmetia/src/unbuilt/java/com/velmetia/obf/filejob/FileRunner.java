package com.velmetia.obf.filejob;

import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.codegen.jobs.TemplateLoadJob;
import com.velmetia.obf.registry.ReverseFileHandler;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class FileRunner implements ReverseFileHandler {
    /**
     * Runs a template load job for the given files. An OperationException is not passed on; its
     * status is returned like a normal result.
     */
    public IStatus runOnFiles(boolean fullParse, List<IFile> readJobs, ErrorReporter logger, IProgressMonitor monitor) {
        // Get the OperationExecutor
        OperationExecutor jobRunner = OperationExecutor.getInstance();
        // Generate the request based on the passed data
        TemplateLoadJob.TemplateLoadRequest templateLoadRequest = new TemplateLoadJob.TemplateLoadRequest(readJobs, fullParse);
        // Create the job based on the request
        AbstractCommand<TemplateLoadJob.TemplateLoadRequest> job = jobRunner.createOperation(templateLoadRequest);
        IStatus status;
        try {
            // Run the job
            job.setErrorReporter(logger);
            status = jobRunner.runOperation(job, monitor, null);
        } catch (OperationExecutor.OperationException je) {
            // The exception carries the status the caller would otherwise have got from runOperation().
            status = je.getStatus();
        }
        return status;
    }

}
