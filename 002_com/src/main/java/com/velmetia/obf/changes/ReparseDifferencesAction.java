/*
 * Turns a difference report into a deferred job that reloads the differing source files into the
 * UML model. The files are gathered and wrapped, and the round-trip request is built, as soon as
 * createRunnable is called. The returned Runnable only schedules that request under the
 * ReversePlugin instance when it is run.
 */
package com.velmetia.obf.changes;

import com.velmetia.actions.ChangeAction;
import com.velmetia.adapters.EclipseAdapterFactory;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.umllab.operation.OperationJobs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReparseDifferencesAction extends ChangeAction  {
	public String getLabel() {
		return "Reparse files with differences";
	}
	
	public Runnable createRunnable(final org.eclipse.uml2.uml.Package rootPackage, DifferenceManager report, final List<GenerationResult> targets, IProgressMonitor monitor) {
		
		final List files = new ArrayList();
		
		// Each difference adds one entry, so a file with several differences is listed more than
		// once.
		for (Iterator iter = report.getDifferences().iterator(); iter.hasNext();) {
			Difference entry = (Difference) iter.next();
			
			files.add(entry.getFile());
		}
		
		final List aFiles = EclipseAdapterFactory.wrapFiles(files);

		final ModelRoundTripOperation.RoundTripRequest request = new ModelRoundTripOperation.RoundTripRequest(rootPackage, aFiles);
		
		return new Runnable() {
			@Override
			public void run() {
				OperationJobs.scheduleUserRequest(ReversePlugin.getInstance(), request);
			}
			
		};
	}

}
