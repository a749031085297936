package com.velmetia.obf.filejob;

import com.velmetia.obf.execution.JobBase;
import com.velmetia.obf.execution.JobRunner;
import com.velmetia.codegen.jobs.TemplateLoadJob;
import com.velmetia.obf.registry.ReverseFileHandler;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class FileRunner implements ReverseFileHandler {
    /**
     * Runs a template load job for the given files. A JobRunnerException is not passed on; its
     * status is returned like a normal result.
     */
    public IStatus runOnFiles(boolean fullParse, List<IFile> readJobs, ErrorReporter logger, IProgressMonitor monitor) {
        // Get the JobRunner
        JobRunner jobRunner = JobRunner.getInstance();
        // Generate the request based on the passed data
        TemplateLoadJob.TemplateLoadRequest templateLoadRequest = new TemplateLoadJob.TemplateLoadRequest(readJobs, fullParse);
        // Create the job based on the request
        JobBase job = jobRunner.createJob(templateLoadRequest);
        IStatus status;
        try {
            // Run the job
            status = jobRunner.run(job, monitor, logger);
        } catch (JobRunner.JobRunnerException je) {
            // The exception carries the status the caller would otherwise have got from run().
            status = je.getStatus();
        }
        return status;
    }

}
