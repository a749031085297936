/*
 * Reverse engineers dropped files into a diagram's model from a background job, so the command
 * itself finishes at once and cannot be undone. The job first runs either a reverse-files
 * operation placed at the drop point or an add-files operation on the root package, using 75 of
 * 100 progress ticks. If that did not fail, the remaining 25 ticks go to one of two paths: placing
 * model elements found for the non-source files, or opening a dialog where the user picks elements
 * to add.
 */
package com.velmetia.obf.reverse2;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.commands.ModelCommand;
import com.velmetia.obf.dropops.ReverseFilesOperation;
import com.velmetia.obf.editor.DiagramTarget;
import com.velmetia.obf.elements.AddElementsDialog;
import com.velmetia.obf.index.TypeEntry;
import com.velmetia.obf.index.TypeIndex;
import com.velmetia.obf.index.TypeIndexManager;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.modelops.AddFilesOperation;
import com.velmetia.obf.operations.ElementOperations;
import com.velmetia.obf.operations.Operation;
import com.velmetia.obf.operations.OperationService;
import com.velmetia.obf.resources.SourceSelector;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.util.ModelUtil;
import com.velmetia.emf.util.BundleJob;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.window.Window;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Command that reverse engineers the dropped files in a background job.<br>
 * 
 * Execution of this command involves up to two steps:
 * <ol>
 *   <li>reverse the source files (or add to model directly)</li>
 *   <li>place the elements found for the non-source files at the drop point, or ask the user for elements to add</li>
 * </ol>
 */
public class ReverseEngineerCommand extends ModelCommand {
	
	/**
	 * Each mode's flag decides whether the job may take the reverse-files path; a false flag
	 * always leads to the add-files path and the element dialog.
	 */
	public enum ReverseMode {
		/** default = reverse only for small number of files, otherwise add to model only */
		DEFAULT(true),
		/** never reverse, but add to model directly */
		FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY(false),
		/** like DEFAULT, but without looking up elements for non-source files */
		FORCE_REVERSE(true);
		
		private final boolean reverse;
		private ReverseMode(boolean reverse) {
			this.reverse = reverse;
		}
		
		public boolean getReverse() {
			return reverse;
		}
	}
	
	private final List<FileModel> sources;
	private final DiagramTarget target;
	private final Point dropPoint;
	private final ReverseMode mode;
	
	/**
	 * The source list is stored without copying and is read later by the job.
	 */
	public ReverseEngineerCommand (List<FileModel> sources, DiagramTarget target, Point dropPoint, ReverseMode mode) {
		super("Reverse engineer file");
		this.sources = sources;
		this.target = target;
		this.dropPoint = dropPoint;
		this.mode = mode;
	}
	
	@Override
	public Operation.Kind getKind() {
		return Operation.Kind.REVERSE_ENGINEERING;
	}
	
	@Override
	public boolean canUndo() {
		return false;
	}
	
	/**
	 * The status is set to OK as soon as the job is scheduled; the outcome of the reverse
	 * engineering is reported by the job, not by this command.
	 */
	@Override
	public void execute() {
		BundleJob job = new BundleJob(ReversePlugin.getDefault(), "Reverse Engineering: Drag and Drop") {
			@Override protected IStatus run(IProgressMonitor monitor) {
				return runReverse(monitor);
			}
		};
		
		job.setUser(true);
		job.schedule();
		setStatus(Status.OK_STATUS);
	}
	
	private IStatus runReverse(IProgressMonitor monitor) {
		SubMonitor mon = SubMonitor.convert(monitor, 100);
		org.eclipse.uml2.uml.Package rootElement = ModelUtil.getRootPackage(target.getModel());
		
		Collection<FileModel> nonSource;
		if (mode == ReverseMode.DEFAULT) {
			// only the default mode looks up elements for non-source files
			nonSource = SourceSelector.selectNonSources(sources, rootElement);
		} else {
			nonSource = Collections.emptyList();
		}
		
		IStatus status = Status.OK_STATUS;
		ErrorReporter log = ErrorReporter.create();
		// True only for a mode whose flag is set and at most 75 sources. DEFAULT with 10 files
		// takes the reverse-files path, while DEFAULT with 100 files, or any count in
		// FORCE_REVERSE_BUT_ADD_TO_MODEL_ONLY, takes the add-files path.
		boolean largeSelection = mode.getReverse() && isLargeSelection();

		OperationService service = OperationService.getInstance();
		// With no sources no operation runs and the status stays OK, so the second step still
		// happens.
		if (!sources.isEmpty()) {
			Operation initialCommand;
			if (largeSelection) {
				initialCommand = service.createOperation(new ReverseFilesOperation.Request(sources, target, dropPoint));
			} else {
				initialCommand = service.createOperation(new AddFilesOperation.Request(rootElement, sources));
			}
			try {
				status = service.execute(initialCommand, mon.newChild(75), log);
			} catch (OperationService.OperationException ex) {
				status = ex.getStatus();
			}
		}
		
		// OK, INFO and WARNING continue; ERROR and CANCEL, whose severities are not below ERROR,
		// skip the second step.
		if (status.getSeverity() < IStatus.ERROR) {
			reverseElements(rootElement, nonSource, largeSelection, mon.newChild(25));
		}
		mon.done();
		
		return status;
	}
	
	/**
	 * With largeSelection set, it places elements for the non-source files without asking.
	 * Otherwise it asks the user through a dialog and applies the chosen changes in a further job.
	 * Both paths log into the one reporter created here.
	 */
	protected void reverseElements(org.eclipse.uml2.uml.Package rootElement, Collection<FileModel> nonSources, boolean largeSelection, SubMonitor monitor) {
		ErrorReporter errorLog = ErrorReporter.create();
		if (largeSelection) {
			if (!nonSources.isEmpty()) {
				// look up model elements for the non-source files
				Resource resource = rootElement.eResource();
				Collection<NamedElement> elements = new LinkedHashSet<NamedElement>();
				TypeIndex cache = TypeIndexManager.getInstance().getIndex();
				for (FileModel adapter : nonSources) {
					// Only index entries of kind TYPE are matched, by name, against the named
					// elements in the root package's resource; the set removes elements found for
					// more than one file.
					List<TypeEntry> type = cache.getEntries(cache.getKey(adapter));
					for (TypeEntry info : type) {
						if (com.velmetia.obf.index.TypeKind.TYPE == info.getKind()) {
							Collection<NamedElement> clsts = UMLUtil.findNamedElements(resource, info.getName());
							elements.addAll(clsts);
						}
					}
				}
				com.velmetia.obf.placement.ElementPlacer.place(com.velmetia.obf.selection.ElementFilter.filter(elements, false), target, dropPoint, errorLog, monitor);
			}
		} else {
			com.velmetia.obf.ui.UiUtil.runInUi(new com.velmetia.obf.ui.ShellRunnable() {
				@Override public void run() {
					final com.velmetia.obf.dialogs.ElementSelectionDialog dialog = new AddElementsDialog(getShell(), target, dropPoint);
					dialog.setBlockOnOpen(true);
					// Only an OK answer schedules the job, which applies the changes as one
					// add/remove operation and returns its failure as the job status.
					if (dialog.open() == Window.OK) {
		
						Job job = new BundleJob(ReversePlugin.getDefault(), "label") {
							@Override protected IStatus run(IProgressMonitor monitor) {
								List ops = dialog.getChanges();
		
								try {
									ElementOperations.AddRemoveOperation command = new ElementOperations.AddRemoveOperation("Add/Remove elements", ops);
									return OperationService.getInstance().execute(command, monitor, errorLog);
								} catch (OperationService.OperationException ex) {
									return ex.getStatus();
								}
							}
						};
						job.schedule();
					}
				}
			});
		}
	}

	/**
	 * Counts up to and including 75 return true, e.g. 75 gives true and 76 gives false.
	 */
	private boolean isLargeSelection() {
		if (sources.size() <= 75) return true;
		return false;
	}
}
