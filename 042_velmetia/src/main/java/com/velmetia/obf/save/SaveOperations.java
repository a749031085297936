/*
 * Saves and unloads the resources being closed, together with other loaded models that the closed
 * packages are tied to. handleClose moves onto the UI thread and finds a site and runnable
 * context. saveResourcesInContext splits the resources' top-level contents into UML packages and
 * diagrams. saveModels gathers saveables, dirty saveables, diagram editors and affected resources,
 * then runs in order: prompt for impacted models, save dirty ones, close diagram editors without
 * saving, and unload every affected resource. The close options decide whether the closed
 * resources' own changes are saved (getUnloadable) and whether the user may cancel (getPending).
 */
package com.velmetia.obf.save;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.managers.impl.ResourceCloser;
import com.velmetia.umllab.dialogs.CloseConfirmDialog;
import com.velmetia.umllab.adapters.EditorAdapter;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UnloadResourceCommand;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.obf.saveables.ModelUiRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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
 * Operations for saving and flushing resources and editors.
 */
public class SaveOperations implements ResourceCloser.CloseHandler {

    /**
     * Saves the specified resources and optionally closes any open editors for contents therein.
     * 
     * @param resources
     *            the resources to save and close
     * @param options
     *            options for the save operation
     * 
     * @return whether the save and close concluded successfully
     */
    public boolean handleClose(final Collection<Resource> resources, final ResourceCloser.CloseState options) {
        // No current display means this is not the UI thread; the call re-enters itself on the
        // workbench display and carries the boolean back through a one-element array, since the
        // runnable cannot assign a local.
        if (Display.getCurrent() == null) {
            Display display = ((PlatformUI.getWorkbench())).getDisplay();
            // With the display gone, headless sessions continue without site or context, while
            // interactive sessions fail.
            if (display == null || display.isDisposed()) {
                if (!UmlLabPlugin.isInteractive()) {
                    return saveResourcesInContext(resources, null, null, options);
                }

                throw new IllegalStateException("Shutting down?"); //$NON-NLS-1$
            }

            final boolean[] result = {false};
            ModelUiRunner.runOnDisplay(display, new Runnable() {

                public void run() {
                    result[0] = handleClose(resources, options);
                }
            });

            return result[0];
        }

        // Window, page and part may each be null, and each null short-circuits the rest of the
        // chain.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = (window == null ? null : window.getActivePage());
        IWorkbenchPart part = (page == null ? null : page.getActivePart());
        IWorkbenchSite site = (IWorkbenchSite) (part == null ? null : part.getSite());
        // site is null when no part is active; the window then serves as the runnable context.
        IRunnableContext londo = (IRunnableContext) (site == null ? null : site.getService(IProgressService.class));
        // The site's progress service is preferred; without one the window becomes the context,
        // which may itself be null.
        londo = londo == null ? window : londo;

        return saveResourcesInContext(resources, site, londo, options);
    }

    private static boolean saveResourcesInContext(Collection<Resource> resources, IWorkbenchSite site, IRunnableContext runnableContext, ResourceCloser.CloseState options) {

        boolean interactive = UmlLabPlugin.isInteractive();

        // Interactive sessions need both a site and a context for dialogs and progress; headless
        // callers may pass null for both.
        if (interactive && (runnableContext == null || site == null)) {
            throw new IllegalStateException();
        }

        // Linked sets keep resource order and drop an object that appears twice.
        Set<Package> packages = new LinkedHashSet<Package>();
        Set<DiagramGraph> diagrams = new LinkedHashSet<DiagramGraph>();

        // first reconstitute the packages and diagrams that we will close
        for (Resource next : resources) {
            // Only top-level contents are examined; anything that is neither a Package nor a
            // DiagramGraph is ignored.
            for (Iterator<?> iter = next.getContents().iterator(); iter.hasNext();) {
                EObject eObj = (EObject) iter.next();

                if (eObj instanceof Package) {
                    packages.add((Package) eObj);
                } else if (eObj instanceof DiagramGraph) {
                    diagrams.add((DiagramGraph) eObj);
                }
            }
        }

        return saveModels(packages, diagrams, site, runnableContext, options);
    }

    public static boolean saveModels(Collection<Package> packages, Collection<DiagramGraph> diagrams, IWorkbenchSite site, IRunnableContext runnableContext, ResourceCloser.CloseState options) {
        if (UmlLabPlugin.isInteractive() && (runnableContext == null || site == null)) {
            throw new IllegalStateException();
        }

        Set<Package> dependencies = new LinkedHashSet<Package>();
        // diagrams related to packages that get closed.
        Set<DiagramGraph> diagramsToClose = new LinkedHashSet<DiagramGraph>();

        List<Saveable> toClose = new ArrayList<Saveable>();
        List<Saveable> dirty = new ArrayList<Saveable>();

        List<Saveable> impactedPackages = new ArrayList<Saveable>();
        Set<Resource> impactedResources = new LinkedHashSet<Resource>();

        if (packages != null) {
            // packages to save and close
            for (Package root : packages) {
                // Example: closing A and B, where A yields {A, C} and B yields {C, D}; after
                // removeAll, dependencies is {C, D}.
                Set<Package> dependentRoots = UmlLabUtil.getInstance().getReferencedPackages(root, true);
                dependencies.addAll(dependentRoots); // might still contain root
            }
            dependencies.removeAll(packages);

            for (Package root : packages) {
                // Dirty state of the closed packages is collected only when the options allow
                // unloading; otherwise null is passed and their saveables go only into toClose.
                collectPackage(root, diagramsToClose, toClose, (options.getUnloadable() ? dirty : null), impactedResources);
            }

            // for packages that depend on the removed packages, prompt for
            // save etc.
            for (Package pkg : dependencies) {
                // Packages tied to the closed ones always contribute dirty saveables, and the
                // diagrams they collect also become impacted.
                collectPackage(pkg, diagramsToClose, impactedPackages, dirty, impactedResources);
            }
        }

        List<IEditorReference> editorsToClose = new ArrayList<IEditorReference>();
        if (diagrams != null) {
            // Diagrams named by the caller leave the impacted set so they are collected once,
            // under the caller's unloadable rule rather than as impacted.
            diagramsToClose.removeAll(diagrams);

            for (DiagramGraph diagram : diagrams) {
                collectDiagram(diagram, toClose, (options.getUnloadable() ? dirty : null), impactedResources, editorsToClose);
            }
        }

        for (DiagramGraph diagram : diagramsToClose) {
            collectDiagram(diagram, impactedPackages, dirty, impactedResources, editorsToClose);
        }

        toClose.addAll(impactedPackages);

        // The earlier check guarantees a site in interactive mode, so the provider is non-null
        // wherever a dialog is opened below.
        IShellProvider shellProvider = (site == null ? null : PlatformUI.getWorkbench().getModalDialogShellProvider());

        boolean canCancel = options.getPending();

        // A declined prompt aborts only when cancelling is allowed; otherwise the close goes
        // ahead.
        if (!impactedPackages.isEmpty() && UmlLabPlugin.isInteractive()) {
            if (!promptToSave(shellProvider.getShell(), impactedPackages, canCancel)) {
                if (canCancel) {
                    return false;
                }
            }
        }

        if (!dirty.isEmpty()) {
            if (!saveDirtyList(shellProvider, runnableContext, dirty, canCancel)) {
                if (canCancel) {
                    return false;
                }
            }
        }

        // Editors close without save prompts because saving was handled just above.
        if (site != null && !editorsToClose.isEmpty()) {
            closeEditorsWithoutSaving(site, editorsToClose);
        }

        // Unloading comes last so all saves finish before resources are unloaded; headless runs
        // pass a null shell.
        flushResources((shellProvider == null ? null : shellProvider.getShell()), impactedResources);
        return true;
    }

    private static boolean promptToSave(Shell shell, final List<Saveable> toClose, boolean canCancel) {
        CloseConfirmDialog dialog = new CloseConfirmDialog(shell);
        dialog.setSaveables(toClose.toArray(new Saveable[toClose.size()]));
        dialog.setCancelEnabled(canCancel);
        // Only the OK button counts as consent; any other return code is false.
        if (dialog.open() == IDialogConstants.OK_ID) {
            return true;
        }

        return false;
    }

    private static void flushResources(final Shell shell, Set<Resource> resources) {
        boolean headless = (shell == null);
        try {
            // Runs the unload through OperationRunner with no logger or monitor; the set is copied
            // into a new list.
            OperationRunner.getInstance().execute(new UnloadResourceCommand.Arguments(new ArrayList<Resource>(resources), true), null, null);
        } catch (OperationExecutor.OperationException e) {
            // A failed unload is logged, not rethrown, so saveModels still reports success.
            StatusLog.getInstance().log(e.getStatus());
        }
    }

    private static void closeEditorsWithoutSaving(IWorkbenchSite site, List<IEditorReference> toClose) {
        site.getPage().closeEditors(toClose.toArray(new IEditorReference[toClose.size()]), false);
    }

    private static boolean saveDirtyList(IShellProvider shellProvider, IRunnableContext runnableContext, final List<Saveable> dirtySaveables, boolean canCancel) {
        boolean interactive = UmlLabPlugin.isInteractive();
        // Headless with no shell provider, saving is skipped and reported as success.
        if (!interactive && (shellProvider == null)) {
            return true;
        }

        // The filter limits the workbench's dirty models to those collected in dirtySaveables.
        ISaveableFilter saveableFilter = new ISaveableFilter() {

            public boolean select(Saveable saveable, IWorkbenchPart[] containingParts) {
                return dirtySaveables.contains(saveable);
            }
        };

        return promptOrSave(shellProvider, runnableContext, saveableFilter, interactive, canCancel);
    }

    private static void collectDiagram(DiagramGraph diagram, List<Saveable> toClose, List<Saveable> dirty, Set<Resource> affected, List<IEditorReference> editorsToClose) {
        // The editor reference is recorded before the resource lookup, so the editor closes even
        // when no loaded resource is found.
        closeDiagramEditor(diagram, editorsToClose);
        Resource res = ResourceCloser.getLoadedResource(diagram, affected);
        if (res != null) {
            collectResource(res, toClose, dirty);
        }
    }

    private static void collectPackage(Package root, Set<DiagramGraph> diagrams, List<Saveable> toClose, List<Saveable> dirty, Set<Resource> affected) {
        Resource res = ResourceCloser.getLoadedResource(root, affected);
        if (res != null) {
            collectResource(res, toClose, dirty);
        }

        diagrams.addAll(UmlLabUtil.getInstance().getDiagrams(root));
    }

    private static void closeDiagramEditor(DiagramGraph diagram, List<IEditorReference> editorsToClose) {
        EditorAdapter adapter = AdapterUtil.getAdapter(diagram, EditorAdapter.class);
        if (adapter != null) {
            IEditorPart editor = adapter.findEditorPart();
            if (editor != null) {
                // The page's reference for an editor part is cast to IEditorReference for the bulk
                // close.
                IEditorReference ref = (IEditorReference) editor.getSite().getPage().getReference(editor);
                editorsToClose.add(ref);
            }
        }
    }

    private static void collectResource(Resource resource, List<Saveable> toClose, List<Saveable> dirty) {
        Saveable saveable = AdapterUtil.getAdapter(resource, Saveable.class);
        if (saveable != null) {
            // Every saveable found goes into toClose; it joins dirty only when a dirty list is
            // given and it has unsaved changes.
            if (dirty != null && saveable.isDirty()) {
                dirty.add(saveable);
            }
            toClose.add(saveable);
        }
    }

    private static boolean promptOrSave(IShellProvider shellProvider, IRunnableContext runnableContext, ISaveableFilter saveableFilter, boolean prompt, boolean canCancel) {
        SaveablesList modelManager = (SaveablesList) PlatformUI.getWorkbench().getService(ISaveablesLifecycleListener.class);
        // Starts from dirty open models that pass the filter, then adds dirty models from sources
        // not tied to parts, skipping duplicates.
        List<Saveable> modelsToSave = filterDirty(modelManager, saveableFilter, modelManager.getOpenModels());

        // add any models not associated with parts
        ISaveablesSource[] nonPartSources = modelManager.getNonPartSources();
        for (int i = 0; i < nonPartSources.length; i++) {
            ISaveablesSource nonPartSource = nonPartSources[i];
            // Non-part sources have no containing parts, so a null manager makes the filter
            // receive an empty parts array.
            for (Saveable saveable : filterDirty(null, saveableFilter, nonPartSource.getSaveables())) {
                if (!modelsToSave.contains(saveable)) {
                    modelsToSave.add(saveable);
                }
            }
        }

        // Nothing selected to save counts as success.
        if (modelsToSave.isEmpty()) {
            return true;
        }

        if (!prompt) {
            // SaveablesList returns true when the save was cancelled, so the result is negated to
            // mean success.
            return !modelManager.saveModels(modelsToSave, shellProvider, runnableContext);
        }

        return !modelManager.promptForSaving(modelsToSave, shellProvider, runnableContext, canCancel, false);
    }

    private static List<Saveable> filterDirty(SaveablesList modelManager, ISaveableFilter filter, Saveable[] models) {
        List<Saveable> result = new ArrayList<Saveable>();
        // Without a filter every dirty model is kept; with one the model's containing parts are
        // also passed to select.
        if (filter == null) {
            for (int i = 0; i < models.length; i++) {
                Saveable model = models[i];
                if (model.isDirty()) {
                    result.add(model);
                }
            }
            return result;
        }
        for (int i = 0; i < models.length; i++) {
            Saveable model = models[i];
            if (model.isDirty() && filter.select(model, (modelManager == null ? new IWorkbenchPart[0] : modelManager.getPartsForSaveable(model)))) {
                result.add(model);
            }
        }
        return result;
    }
}
