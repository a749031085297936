/*
 * Extends the common navigator so that navigator and editor selections follow each other in both
 * directions. createCommonActionGroup installs LinkingActionGroup, which builds a LinkingAction,
 * adds it to the view's toolbar and menu, and binds it to its command. While linking is on, the
 * action listens to workbench part events, hooks a selection listener on the active editor, and
 * runs two delayed UI jobs. One job reveals the editor's input in the navigator; the other hands a
 * multi-element navigator selection to an EditorLinkHelper. Two flags, linkingInProgress and
 * revealingEditor, stop each direction from setting off the other.
 */
package com.velmetia.obf.navigator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.navigator.CommonNavigatorActionGroup;
import org.eclipse.ui.internal.navigator.CommonNavigatorMessages;
import org.eclipse.ui.internal.navigator.NavigatorPlugin;
import org.eclipse.ui.internal.navigator.NavigatorSafeRunnable;
import org.eclipse.ui.internal.navigator.actions.LinkEditorAction;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ILinkHelper;
import org.eclipse.ui.navigator.LinkHelperService;
import org.eclipse.ui.progress.UIJob;

import com.velmetia.obf.ui.IconUtils;

/**
 * A {@link CommonNavigator} with editor linking/synchronization
 * semantics.  When the user selects
 * an element in the navigator, a corresponding element
 * is opened and selected in the active editor, if there is
 * one.  And when the user activates an editor, the appropriate
 * element model is selected in the navigator.
 * 
 * @see EditorLinkHelper
 */
public class LinkingNavigator extends CommonNavigator {

    /**
     * Action group that contributes a LinkingAction to the view and disposes it together with the
     * group.
     */
    private static class LinkingActionGroup extends CommonNavigatorActionGroup {

        /**
         * Declared as IAction and assigned in initAction, which is why dispose has to cast it back
         * to LinkingAction.
         */
        private IAction synchronizeAction;
        private final CommonNavigator navigator;
        private final CommonViewer commonViewer;
        private final LinkHelperService linkHelperService;

        public LinkingActionGroup(CommonNavigator viewPart, CommonViewer commonViewer, LinkHelperService linkService) {
            super(viewPart, commonViewer, linkService);
            this.navigator = viewPart;
            this.commonViewer = commonViewer;
            this.linkHelperService = linkService;

            // Runs only after the three fields are assigned, because initAction reads all of them
            // to build the action and reach the site's handler service.
            initAction();
        }

        private void initAction() {
            // The "Link with Editor" action

            synchronizeAction = new LinkingAction(navigator, commonViewer, linkHelperService);

            // The icon is addressed through a platform plugin URL into the navigator plug-in's own
            // icons, and the same image serves for both the normal and the hover state.
            ImageDescriptor icon = IconUtils.iconFromPath(new StringBuilder()
                .append("platform:/plugin/") //$NON-NLS-1$
                .append(NavigatorPlugin.PLUGIN_ID)
                .append("/icons/full/elcl16/synced") //$NON-NLS-1$
                .toString());

            synchronizeAction.setImageDescriptor(icon);
            synchronizeAction.setHoverImageDescriptor(icon);

            IHandlerService hs = 
                navigator.getSite().getService(IHandlerService.class);

            // Registers the action as the handler of its command id, so that invoking that command
            // from the workbench runs this same action.
            hs.activateHandler(
                synchronizeAction.getActionDefinitionId(),
                new ActionHandler(synchronizeAction));
        }

        @Override
        protected void fillToolBar(IToolBarManager toolBar) {
            super.fillToolBar(toolBar);
            toolBar.add(synchronizeAction);
        }

        @Override
        protected void fillViewMenu(IMenuManager menu) {
            super.fillViewMenu(menu);
            // The action is inserted directly after the menu item whose id is additions-end.
            menu.insertAfter("additions-end", synchronizeAction);
        }

        @Override
        public void dispose() {
            ((LinkingAction) synchronizeAction).dispose();
            super.dispose();
        }
    }

    /**
     * A refinement of the Common Navigator's implementation that supports
     * full on linking with the active editor.
     */
    private static class LinkingAction extends LinkEditorAction {

        /** Delay in milliseconds before a scheduled linking job runs. */
        private static final long UI_RESPONSE_DELAY = 120L;

        private IPartListener partListener;
        private ISelectionChangedListener selectionListener;

        private final CommonNavigator navigator;
        private final CommonViewer commonViewer;
        private final LinkHelperService linkHelperService;

        /**
         * Reference to the editor whose selection provider currently carries selectionListener, or
         * null when none does. It is kept as a reference rather than a part so that
         * selectionProviderOf can look up the provider without forcing the editor to be created.
         */
        private IEditorReference activeEditorReference;
        /**
         * True while the navigator pushes a multi-element selection into the editor;
         * selectionListener ignores editor selection events during that time.
         */
        private boolean linkingInProgress;
        /**
         * True while editorToSelectionJob reveals elements in the navigator; activateEditor
         * returns at once during that time.
         */
        private boolean revealingEditor;

        /**
         * Navigator-to-editor job for selections of more than one element. For example, with three
         * classes selected, it looks up the link helpers of the first class only. If the first of
         * those helpers is an EditorLinkHelper, all three elements are passed to it together with
         * the active editor.
         */
        private final UIJob selectionToEditorJob = new UIJob(
                CommonNavigatorMessages.Link_With_Editor_Job_) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                // The job runs after a delay, so by then the view may already have been closed.
                if (!commonViewer.getControl().isDisposed()) {
                    ISelection selection = commonViewer.getSelection();
                    if (selection != null && !selection.isEmpty()
                            && selection instanceof IStructuredSelection) {
                        IStructuredSelection ss = (IStructuredSelection) selection;
                        // Single-element selections never reach this point through activateEditor,
                        // which passes them to the inherited linking instead.
                        if (ss.size() != 1) {
                            IWorkbenchPage page = navigator.getSite().getPage();
                            if (page != null) {
                                IEditorPart activeEditor = page
                                        .getActiveEditor();
                                if (activeEditor != null) {
                                    ILinkHelper[] helpers = linkHelperService
                                            .getLinkHelpersFor(ss
                                                    .getFirstElement());
                                    if (helpers.length > 0) {

                                        if (helpers[0] instanceof EditorLinkHelper) {
                                            final EditorLinkHelper helper = (EditorLinkHelper) helpers[0];
                                            final IEditorPart editor = activeEditor;
                                            // The flag is set around the call. SafeRunner catches
                                            // exceptions from the runnable, so the reset below
                                            // runs even if linkEditor fails.
                                            linkingInProgress = true;
                                            SafeRunner
                                                    .run(new NavigatorSafeRunnable() {
                                                        public void run()
                                                                throws Exception {
                                                            helper.linkEditor(editor, ss);
                                                        }
                                                    });
                                            linkingInProgress = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return Status.OK_STATUS;
            }
        };

        /**
         * Editor-to-navigator job. It derives the navigator selection from the active editor's
         * input through the link helper service, not from the editor's current selection.
         */
        private final UIJob editorToSelectionJob = new UIJob(
                CommonNavigatorMessages.Link_With_Editor_Job_) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                if (!navigator.getCommonViewer().getControl().isDisposed()) {
                    SafeRunner.run(new NavigatorSafeRunnable() {
                        public void run() throws Exception {
                            IWorkbenchPage page = navigator.getSite().getPage();
                            if (page != null) {
                                IEditorPart editor = page.getActiveEditor();
                                if (editor != null) {
                                    IEditorInput input = editor.getEditorInput();
                                    IStructuredSelection structuredSelection = linkHelperService
                                            .getSelectionFor(input);

                                    // An empty result means no helper recognised the input, and
                                    // the navigator selection is then left unchanged.
                                    if (!structuredSelection.isEmpty()) {
                                        // selectReveal changes the navigator selection. The flag
                                        // makes the resulting activateEditor call return early, so
                                        // the reveal does not bounce back into the editor.
                                        revealingEditor = true;
                                        navigator
                                                .selectReveal(structuredSelection);
                                        revealingEditor = false;
                                    }
                                }
                            }
                        }
                    });
                }

                return Status.OK_STATUS;
            }
        };

        public LinkingAction(CommonNavigator viewPart, CommonViewer viewer, LinkHelperService helper) {
            super(viewPart, viewer, helper);
            this.navigator = viewPart;
            this.commonViewer = viewer;
            this.linkHelperService = helper;

            // The fields are assigned before this call because setLinking, which initListeners
            // ends with, reads navigator and linkHelperService.
            initListeners();
        }

        protected void initListeners() {
            // Activation and bringing a part to the top both go through linkToEditor, which acts
            // only on editor parts.
            partListener = new IPartListener() {
                public void partActivated(IWorkbenchPart part) {
                    linkToEditor(part);
                }

                public void partBroughtToTop(IWorkbenchPart part) {
                    linkToEditor(part);
                }

                // The listener is unhooked only when the closing part is the tracked editor. If
                // the tracked editor is no longer instantiated, the stale reference is simply
                // dropped.
                public void partClosed(IWorkbenchPart part) {
                    if (part instanceof IEditorPart) {
                        ISelectionProvider oldEditor = selectionProviderOf(activeEditorReference);
                        if (part == oldEditor) {
                            unhookSelectionListener(oldEditor);
                            activeEditorReference = null;
                        }
                        else if (oldEditor == null && activeEditorReference != null) {
                            activeEditorReference = null;
                        }
                    }
                }

                public void partDeactivated(IWorkbenchPart part) {
                    // do nothing
                }

                public void partOpened(IWorkbenchPart part) {
                    // do nothing
                }
            };

            selectionListener = new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    // Editor selection events raised while the navigator itself is driving
                    // linkEditor are ignored, so that they do not start the reverse job.
                    if (!linkingInProgress) {
                        ISelection selection = event.getSelection();
                        if (selection != null && !selection.isEmpty()
                                && selection instanceof IStructuredSelection) {
                            // The event's selection only serves as a trigger. The job recomputes
                            // what to reveal from the editor input.
                            editorToSelectionJob.schedule(UI_RESPONSE_DELAY);
                        }
                    }
                }
            };

            // This comes last because setLinking(true) registers partListener and hooks
            // selectionListener, and both must already exist; it applies the action's initial
            // checked state.
            setLinking(isChecked());
        }

        /**
         * Tracks any activated workbench part that is an IEditorPart.
         */
        void linkToEditor(IWorkbenchPart part) {
            if (part instanceof IEditorPart) { // catch both default and multi page editor
                ISelectionProvider oldEditor = selectionProviderOf(activeEditorReference);
                ISelectionProvider newSelectionProvider = asSelectionProvider(part);
                // Providers are compared by identity. Reactivating the already tracked editor
                // changes nothing, which keeps selectionListener from being added to the same
                // provider twice.
                if (newSelectionProvider != oldEditor) {

                    if (oldEditor != null)
                        unhookSelectionListener(oldEditor);

                    if (newSelectionProvider != null) {
                        hookSelectionListener(newSelectionProvider);
                        // A reference is stored only when a provider was actually hooked, so
                        // activeEditorReference always names the editor carrying the listener.
                        activeEditorReference = (IEditorReference) part.getSite().getPage().getReference(part);
                    } else if (activeEditorReference != null) {
                        activeEditorReference = null;
                    }
                }
            }
        }

        void unhookSelectionListener(ISelectionProvider selectionProvider) {
            // The listener must be removed in the same way hookSelectionListener added it: through
            // the post-selection channel when the provider offers one, and through the plain
            // channel otherwise.
            if (selectionProvider instanceof IPostSelectionProvider)
                ((IPostSelectionProvider) selectionProvider)
                    .removePostSelectionChangedListener(selectionListener);
            else
                selectionProvider.removeSelectionChangedListener(selectionListener);
        }

        void hookSelectionListener(ISelectionProvider selectionProvider) {
            if (selectionProvider instanceof IPostSelectionProvider)
                ((IPostSelectionProvider) selectionProvider)
                    .addPostSelectionChangedListener(selectionListener);
            else
                selectionProvider.addSelectionChangedListener(selectionListener);
        }

        /**
         * @param adaptable
         * @return the result of invoking
         * 	<code>((ISelectionProvider) adaptable.getAdapter(ISelectionProvider.class)</code>
         */
        private ISelectionProvider asSelectionProvider(IAdaptable adaptable) {
            if (adaptable == null)
                return null;
            // An editor that is itself a selection provider is used directly; any other part is
            // asked for an ISelectionProvider adapter, which may be null.
            return adaptable instanceof ISelectionProvider
                    ? (ISelectionProvider) adaptable
                    : adaptable
                        .getAdapter(ISelectionProvider.class);
        }

        /**
         * @param reference
         * @return the selection provider of the referenced editor, if that
         * 	editor is already instantiated
         */
        private ISelectionProvider selectionProviderOf(IEditorReference reference) {
            // getEditor(false) returns null for an editor that has not been instantiated yet,
            // instead of restoring it just to read its selection provider.
            IEditorPart editor = reference == null
                ? null
                : reference.getEditor(false);
            return editor == null
                ? null
                : asSelectionProvider(editor);
        }

        @Override
        public void propertyChanged(Object source, int propId) {
            super.propertyChanged(source, propId);
            // When the navigator's linking-enabled property changes, listeners are added or
            // removed to match the new state.
            if (propId == CommonNavigator.IS_LINKING_ENABLED_PROPERTY) {
                setLinking(((CommonNavigator) source).isLinkingEnabled());
            }
        }

        /*
         * The linking to editor's selection is triggered by
         * selection change events.
         */
        @Override
        protected void activateEditor() {
            if (revealingEditor)
                return;

            ISelection selection = commonViewer.getSelection();
            if (selection != null && !selection.isEmpty()
                    && selection instanceof IStructuredSelection) {
                // A single element uses the inherited editor linking. Two or more are deferred to
                // selectionToEditorJob, which needs an EditorLinkHelper to show several elements
                // at once.
                if (((IStructuredSelection) selection).size() == 1)
                    super.activateEditor();
                else {
                    selectionToEditorJob
                            .schedule(UI_RESPONSE_DELAY);
                }
            }
        }

        private void setLinking(boolean enabled) {
            if (enabled) {
                // Turning linking on first schedules a sync from the current editor to the
                // navigator.
                editorToSelectionJob.schedule(UI_RESPONSE_DELAY);
                IWorkbenchPage page = navigator.getSite().getPage();
                page.addPartListener(partListener);
                // The editor that is already active produces no activation event, so it is hooked
                // here directly.
                IEditorPart activeEditor = page.getActiveEditor();
                if (activeEditor != null)
                    linkToEditor(activeEditor);
            } else {
                // The provider is read before the reference is cleared, because
                // selectionProviderOf needs that reference to find it.
                ISelectionProvider selectionProvider = selectionProviderOf(activeEditorReference);
                activeEditorReference = null;
                if (selectionProvider != null)
                    unhookSelectionListener(selectionProvider);
                navigator.getSite().getPage().removePartListener(partListener);
            }
        }

        @Override
        public void dispose() {
            // Linking is switched off before the base disposal so that the page no longer calls
            // into this action's listeners.
            setLinking(false);
            super.dispose();
        }

    } // LinkingAction

    @Override
    protected ActionGroup createCommonActionGroup() {
        // Replaces the default action group with one that carries LinkingAction.
        return new LinkingActionGroup(this, getCommonViewer(), getLinkHelperService());
    }

}
