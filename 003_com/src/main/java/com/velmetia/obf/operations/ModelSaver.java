/*
 * Decides what to save, prompt for, close and unload when a set of model resources is closed.
 * handleClose moves the call onto the UI thread and finds a workbench site and a progress context.
 * saveResourcesInContext sorts resource roots into UML packages and diagram graphs. saveModels
 * gathers saveables for those roots, for the packages they reference, and for the diagrams of
 * both. The steps then run in a fixed order: prompt for dependent saveables, save dirty ones,
 * close open diagram editors, unload every collected resource; when cancelling is allowed, a
 * cancel stops before anything is closed or unloaded.
 */
package com.velmetia.obf.operations;

import com.velmetia.obf.save.OperationRunner;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.umllab.adapters.EditorAdapter;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UnloadResourceCommand;
import com.velmetia.obf.dialogs.ConfirmCloseDialog;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.managers.impl.ResourceCloser;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISaveableFilter;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.internal.SaveablesList;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.uml2.uml.Package;

/**
 * Acts as a ResourceCloser close handler; handleClose returns false only when a prompt or save is
 * cancelled and the close state's pending flag allows cancelling.
 */
public class ModelSaver implements ResourceCloser.CloseHandler {

	/**
	 * Off the UI thread the method calls itself again through the display and returns that nested
	 * result. On the UI thread it finds the active site and a runnable context and delegates.
	 */
	public boolean handleClose(final Collection<Resource> resources,
			final ResourceCloser.CloseState closeCommand) {
		if (Display.getCurrent() == null) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			if ((display != null) && !display.isDisposed()) {
				// The one-element array carries the nested result out of the anonymous Runnable;
				// it is read as soon as runOnDisplay returns.
				final boolean[] res = new boolean[1];
				ModelUiRunner.runOnDisplay(display,
						new Runnable() {
							@Override
							public void run() {
								res[0] = handleClose(
										resources,
										closeCommand);
							}
						});
				return res[0];
			}

			// Reached only when the workbench display is null or disposed.
			if (!UmlLabPlugin.isInteractive()) {
				// no display left: save without a workbench context
				return saveResourcesInContext(
						resources, null, null, closeCommand);
			}

			// An interactive session without a usable display cannot show the save prompts, so the
			// close is refused with an exception.
			throw new IllegalStateException("Shutting down?");
		}

		IWorkbenchPage page = null;
		IWorkbenchPart part = null;
		IWorkbenchSite site = null;
		IRunnableContext context = null;

		// Any step of this window, page, part, site lookup may come back null, leaving the later
		// values null as well.
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window != null) {
			page = window.getActivePage();
		}

		if (page != null) {
			part = page.getActivePart();
		}

		if (part != null) {
			site = part.getSite();
		}

		// The site's progress service is preferred as the runnable context; without one the
		// workbench window is used, which may itself be null.
		context = (site == null) ? null : (IRunnableContext) site
				.getService(IProgressService.class);
		if (context == null) {
			context = window;
		}

		return saveResourcesInContext(resources,
				site, context, closeCommand);
	}

	private static boolean saveResourcesInContext(
			Collection<Resource> resources, IWorkbenchSite site,
			IRunnableContext context, ResourceCloser.CloseState closeCommand) {

		// In interactive mode both site and context must exist, because the later prompts need the
		// site's modal shell; headless callers may pass nulls.
		if (UmlLabPlugin.isInteractive()) {
			if ((context == null) || (site == null)) {
				throw new IllegalStateException();
			}
		}

		// Only Package and DiagramGraph roots are gathered; other roots are ignored. Linked sets drop
		// duplicates and keep encounter order.
		Set<Package> models = new LinkedHashSet<Package>();
		Set<DiagramGraph> diagrams = new LinkedHashSet<DiagramGraph>();

		// Only the top-level contents of each resource are examined, so packages nested deeper are
		// not gathered on their own.
		for (Resource next : resources) {
			for (EObject root : next.getContents()) {
				if (root instanceof Package) {
					models.add((Package) root);
				} else if (root instanceof DiagramGraph) {
					diagrams.add((DiagramGraph) root);
				}
			}
		}

		return saveModels(models, diagrams, site, context, closeCommand);
	}

	/**
	 * Either collection may be null, and the same site and context rule as above applies to direct
	 * callers.
	 */
	public static boolean saveModels(Collection<Package> packages,
			Collection<DiagramGraph> diagrams, IWorkbenchSite site,
			IRunnableContext context, ResourceCloser.CloseState closeCommand) {

		if (UmlLabPlugin.isInteractive()) {
			if ((context == null) || (site == null)) {
				throw new IllegalStateException();
			}
		}

		// dependents will hold packages referenced by the given ones. dependentDiagrams will hold
		// the diagrams of both the given and the referenced packages. Insertion-ordered sets
		// collapse duplicates.
		Set<Package> dependents = new LinkedHashSet<Package>();
		Set<DiagramGraph> dependentDiagrams = new LinkedHashSet<DiagramGraph>();
		List<Saveable> allSaveables = new ArrayList<Saveable>();
		List<Saveable> dirtySaveables = new ArrayList<Saveable>();
		List<Saveable> dependentSaveables = new ArrayList<Saveable>();
		// allResources is filled only through ResourceCloser.getLoadedResource inside the collect
		// helpers, and it is unloaded as a whole at the end.
		Set<Resource> allResources = new LinkedHashSet<Resource>();

		if (packages != null) {
			for (Package next : packages) {
				dependents
						.addAll(UmlLabUtil
								.getInstance().getReferencedPackages(
										next, true));
			}
			// do not prompt twice to save a dependent package
			dependents.removeAll(packages);

			// collect saveables and diagrams for packages' primary
			// resources
			for (Package next : packages) {
				// For the given packages, dirty saveables are queued for saving only when the
				// close state is unloadable; passing null keeps them out of dirtySaveables.
				collectPackage(next, dependentDiagrams, allSaveables,
						closeCommand.getUnloadable() ? dirtySaveables : null,
						allResources);
			}

			// collect saveables for dependent packages and their diagrams
			for (Package next : dependents) {
				// Referenced packages always contribute their dirty saveables, and all their
				// saveables also go to dependentSaveables for the confirmation dialog.
				collectPackage(next, dependentDiagrams,
						dependentSaveables, dirtySaveables, allResources);
			}
		}

		List<IEditorReference> editorRefs = new ArrayList<IEditorReference>();
		if (diagrams != null) {
			// Explicitly given diagrams follow their own rule below, so they are taken out of the
			// dependent set.
			dependentDiagrams.removeAll(diagrams);

			// collect dirty ones for saving and all for later unloading
			for (DiagramGraph next : diagrams) {
				// For given diagrams, open editors are recorded for closing, and dirty state
				// counts only when unloadable, matching the package rule.
				collectDiagram(next, allSaveables,
						closeCommand.getUnloadable() ? dirtySaveables : null,
						allResources, editorRefs);
			}
		}

		// likewise for diagrams of dependent packages
		for (DiagramGraph next : dependentDiagrams) {
			// Every remaining diagram of a given or referenced package is treated as dependent: it
			// is listed for the prompt, queued if dirty, and its open editor is recorded.
			collectDiagram(next, dependentSaveables,
					dirtySaveables, allResources, editorRefs);
		}

		allSaveables.addAll(dependentSaveables);

		// No site means no shell provider; this is the headless path through saveDirty and
		// unloadResources.
		IShellProvider shellProvider = (site == null) ? null
				: PlatformUI.getWorkbench()
						.getModalDialogShellProvider();
		// The pending flag decides both whether the dialogs offer Cancel and whether a cancel
		// aborts the close.
		boolean canSaveOrCancel = closeCommand.getPending();

		// prompt for saving dependent resources first
		if (!dependentSaveables.isEmpty() && UmlLabPlugin.isInteractive()) {
			// shellProvider is non-null here because interactive mode required a site above. If
			// the dialog is dismissed without OK while cancelling is not allowed, the close
			// continues.
			if (!promptSaveables(shellProvider.getShell(),
					dependentSaveables, canSaveOrCancel)) {
				if (canSaveOrCancel) {
					// cancelled -> abort
					return false;
				}
			}
		}

		// save dirty resources
		if (!dirtySaveables.isEmpty()) {
			// Saving comes before closing editors and unloading, so dirty content is written while
			// its resources are still loaded.
			if (!saveDirty(shellProvider, context, dirtySaveables,
					canSaveOrCancel)) {
				if (canSaveOrCancel) {
					// cancelled -> abort
					return false;
				}
			}
		}

		// close the editors
		if ((site != null) && !editorRefs.isEmpty()) {
			// The false flag closes the editors without their own save prompt, since saving was
			// handled above.
			closeEditors(site, editorRefs);
		}

		// unload resources
		Shell shell = (shellProvider == null) ? null
				: shellProvider.getShell();
		// Unloading runs even when nothing was saved or closed; with no shell provider,
		// unloadResources receives a null shell.
		unloadResources(shell, allResources);

		return true;
	}

	/**
	 * Returns true only for the OK button; any other dialog result returns false.
	 */
	private static boolean promptSaveables(Shell shell,
			List<Saveable> dependentSaveables, boolean canSaveOrCancel) {
		ConfirmCloseDialog dialog = new ConfirmCloseDialog(shell);
		dialog.setSaveables(dependentSaveables
				.toArray(new Saveable[dependentSaveables
						.size()]));
		dialog.setCancelEnabled(canSaveOrCancel);

		if (dialog.open() == IDialogConstants.OK_ID) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs a single UnloadResourceCommand over a list copy of the collected set, in its insertion
	 * order, with no log and no monitor.
	 */
	private static void unloadResources(final Shell shell,
			final Set<Resource> allResources) {
		// no dialog when running headless
		boolean suppressDialogs = (shell == null);

		try {
			OperationRunner
					.getInstance().execute(
							new UnloadResourceCommand.Arguments(new ArrayList<Resource>(
									allResources),
									true),
							null,
							null);
		} catch (OperationExecutor.OperationException ex) {
			// A failing unload is logged and not rethrown, so saveModels still returns true.
			StatusLog.getInstance().log(ex.getStatus());
		}
	}

	private static void closeEditors(IWorkbenchSite site,
			List<IEditorReference> editorRefs) {
		site.getPage().closeEditors(
				editorRefs.toArray(new IEditorReference[editorRefs
						.size()]), false);
	}

	/**
	 * The filter limits the workbench's saveables to members of dirtySaveables, so only those are
	 * prompted for or saved.
	 */
	private static boolean saveDirty(final IShellProvider shellProvider,
			final IRunnableContext context,
			final List<Saveable> dirtySaveables, boolean canSaveOrCancel) {

		boolean interactive = UmlLabPlugin.isInteractive();

		// Headless with no shell, nothing is saved and true is returned, so the close proceeds.
		if (!interactive && (shellProvider == null)) {
			// don't save in background if we have no UI context
			return true;
		}

		ISaveableFilter filter = new ISaveableFilter() {
			public boolean select(Saveable saveable,
					IWorkbenchPart[] containingParts) {
				return dirtySaveables.contains(saveable);
			}
		};

		// save this saveable without prompting unless we're interactive
		return promptForSaving(shellProvider, context, filter,
				interactive, canSaveOrCancel);
	}

	/**
	 * The diagram's open editor is recorded even when no loaded resource is found for it.
	 */
	private static void collectDiagram(DiagramGraph diagram, List<Saveable> allSaveables, List<Saveable> dirtySaveables, Set<Resource> allResources,
			List<IEditorReference> editorRefs) {

		addEditorReference(diagram, editorRefs);

		Resource primaryResource = ResourceCloser.getLoadedResource(diagram, allResources);
		if(primaryResource != null) {
			addSaveable(primaryResource, allSaveables, dirtySaveables);
		}
	}

	/**
	 * The package's diagrams are added to the given set even when its resource is not loaded.
	 */
	private static void collectPackage(Package next, Set<DiagramGraph> diagrams, List<Saveable> allSaveables, List<Saveable> dirtySaveables,
			Set<Resource> allResources) {

		Resource primaryResource = ResourceCloser.getLoadedResource(next, allResources);

		if(primaryResource != null) {
			addSaveable(primaryResource, allSaveables, dirtySaveables);
		}

		// add this package's diagrams to the given collection
		diagrams.addAll(UmlLabUtil.getInstance()
				.getDiagrams(next));
	}

	private static void addEditorReference(DiagramGraph diagram,
			List<IEditorReference> editorRefs) {

		// also collect editors open for this diagram
		EditorAdapter adapter = AdapterUtil
				.getAdapter(
						diagram,
						EditorAdapter.class);
		if (adapter != null) {
			IEditorPart editor = adapter.findEditorPart();
			if (editor != null) {
				// The editor's page supplies the workbench reference, which is cast to
				// IEditorReference for IWorkbenchPage.closeEditors.
				editorRefs
						.add((IEditorReference) editor.getSite()
								.getPage()
								.getReference(
										editor));
			}
		}
	}

	private static void addSaveable(Resource next, List<Saveable> allSaveables, List<Saveable> dirtySaveables) {

		Saveable saveable = AdapterUtil
				.getAdapter(
						next,
						Saveable.class);
		if (saveable != null) {
			// A null dirtySaveables means the caller ignores dirty state; the saveable is still
			// added to allSaveables.
			if ((dirtySaveables != null) && saveable.isDirty()) {
				dirtySaveables.add(saveable);
			}

			// collect all saveables, dirty or not
			allSaveables.add(saveable);
		}
	}

	/**
	 * Gathers the dirty saveables that the filter accepts, from the workbench's open models and
	 * from non-part sources, then prompts for or saves them. A result of true means the close may
	 * continue.
	 */
	private static boolean promptForSaving(IShellProvider shellProvider,
			IRunnableContext context, ISaveableFilter filter,
			boolean interactive, boolean canSaveOrCancel) {

		// The saveables lifecycle service is cast to the internal SaveablesList to reach its
		// prompting and saving methods.
		SaveablesList saveablesList = (SaveablesList) PlatformUI
				.getWorkbench().getService(ISaveablesLifecycleListener.class);

		List<Saveable> saveables = filterSaveables(saveablesList, filter, saveablesList.getOpenModels());

		ISaveablesSource[] nonPartSources = saveablesList
				.getNonPartSources();
		for (ISaveablesSource nonPartSource : nonPartSources) {
			// Non-part sources are filtered without a SaveablesList, so the filter sees an empty
			// parts array; saveables already taken from open models are skipped.
			List<Saveable> filteredObjects = filterSaveables(null, filter,
					nonPartSource.getSaveables());
			for (Saveable filteredObject : filteredObjects) {
				if (!saveables.contains(filteredObject)) {
					saveables.add(filteredObject);
				}
			}
		}

		// With nothing dirty and selected, there is no dialog and no save, and the close goes on.
		if (saveables.isEmpty()) {
			return true;
		}

		if (interactive) {
			// Interactive mode shows the workbench save prompt, offering Cancel only when
			// canSaveOrCancel; the result is negated so that a cancel becomes false here.
			return !saveablesList
					.promptForSaving(saveables,
							shellProvider,
							context,
							canSaveOrCancel,
							false);
		}

		// Headless mode saves without prompting; a cancel reported by saveModels again becomes
		// false.
		return !saveablesList.saveModels(saveables,
				shellProvider, context);
	}

	/**
	 * Returns the dirty saveables in array order; with a filter, each one must also pass
	 * filter.select given the parts that show it.
	 */
	private static List<Saveable> filterSaveables(SaveablesList saveablesList,
			ISaveableFilter filter, Saveable[] saveables) {

		List<Saveable> result = new ArrayList<Saveable>();

		// when there is no filter take only those that are dirty
		if (filter== null) {
			for (int i = 0; i < saveables.length; i++) {
				Saveable saveable = saveables[i];
				if (!saveable.isDirty()) {
					continue;
				}
				result.add(saveable);
			}
			return result;
		}

		for (int i = 0; i < saveables.length; i++) {
			Saveable saveable = saveables[i];
			if (!saveable.isDirty()) {
				continue;
			}

			// Without a SaveablesList the parts are an empty array rather than null.
			IWorkbenchPart[] parts = saveablesList == null ? new IWorkbenchPart[0] : saveablesList.getPartsForSaveable(saveable);
			if (filter.select(saveable, parts)) {
				result.add(saveable);
			}
		}

		return result;
	}
}
