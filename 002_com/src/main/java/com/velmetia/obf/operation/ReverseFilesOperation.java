/*
 * Runs a template update for the given files synchronously. It wraps the files and verbose flag
 * into TemplateUpdateArgs, lets OperationExecutor create the command, attaches the caller's error
 * reporter, and runs it under the caller's progress monitor.
 */
package com.velmetia.obf.operation;

import com.velmetia.obf.codegen.core.TemplateUpdateProvider;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.roundtrip.TemplateUpdateJob.TemplateUpdateArgs;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ReverseFilesOperation implements TemplateUpdateProvider {

   public ReverseFilesOperation() {
   }

   public IStatus updateTemplates(boolean verbose, List<IFile> files, ErrorReporter reporter, IProgressMonitor monitor) {
      TemplateUpdateArgs args = new TemplateUpdateArgs(files, verbose);
      OperationExecutor operationManager = OperationExecutor.getInstance();
      AbstractCommand command = (AbstractCommand) operationManager.createOperation(args);
      
      IStatus status;
      try {
         command.setErrorReporter(reporter);
         status = operationManager.runOperation(command, monitor, null);
      } catch (OperationException e) {
         status = e.getStatus();
      }

      return status;
   }

}
