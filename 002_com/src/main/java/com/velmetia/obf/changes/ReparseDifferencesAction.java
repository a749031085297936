package com.velmetia.obf.changes;

import com.velmetia.obf.actions.ChangeAction;
import com.velmetia.adapters.EclipseAdapterFactory;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.commands.CommandRunner;
import com.velmetia.obf.commands.Commands;
import com.velmetia.obf.differences.DifferenceEntry;
import com.velmetia.obf.differences.DifferenceReport;
import com.velmetia.obf.parsing.ParseTarget;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reparses every file listed in a difference report through a model round trip.
 */
public class ReparseDifferencesAction extends ChangeAction  {
	public String getActionName() {
		return "Reparse files with differences";
	}
	
	/**
	 * The file list and request are built at once, so later report changes do not affect the
	 * runnable. Each entry adds its file, so repeated files are kept.
	 */
	public Runnable createReparseRunnable(final org.eclipse.uml2.uml.Package rootPackage, DifferenceReport report, final List<ParseTarget> targets, IProgressMonitor monitor) {
		
		final List files = new ArrayList();
		
		for (Iterator iter = report.getEntries().iterator(); iter.hasNext();) {
			DifferenceEntry entry = (DifferenceEntry) iter.next();
			
			files.add(entry.getFile());
		}
		
		final List aFiles = EclipseAdapterFactory.wrapFiles(files);

		final ModelRoundTripOperation.RoundTripRequest request = new ModelRoundTripOperation.RoundTripRequest(rootPackage, aFiles);
		
		return new Runnable() {
			@Override
			public void run() {
				// Precondition: RoundTripRequest must be a Commands.Command, otherwise the cast
				// throws when run.
				CommandRunner.execute(ReversePlugin.getInstance(), (Commands.Command) request);
			}
			
		};
	}

}
