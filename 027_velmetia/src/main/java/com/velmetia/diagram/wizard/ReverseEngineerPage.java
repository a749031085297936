package com.velmetia.diagram.wizard;

import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.resources.ResourceNames;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.messages.ReverseMessage;
import com.velmetia.obf.reverse.diagram.CreateModelCommand;
import com.velmetia.obf.targetlanguage.TargetLanguageRegistry;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.reverse.JavaProjectSupport.PackageRootProvider;
import com.velmetia.obf.targetlanguage.ProjectConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerContentProvider;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Page to setup the main reverse engineering options.
 */
public class ReverseEngineerPage extends WizardPage {

    /** the backing selection underlying the initial ui state */
    private final IStructuredSelection selection;
    /** the resource content provider */
    private ModelContentProvider contentProvider;
    /** the resource tree */
    private CheckboxTreeViewer treeViewer;
    /** wizard page with the diagram options */
    private final DiagramCreationPage options;
    /** if resources are reverse-engineered in the background */
    private final boolean backgroundMode;
    /** set once the initial UI state has been established */
    private boolean initialized = false;
    /**
     * propagation state per tree element; held strongly, since the handles of the files below a
     * checked folder that is not expanded are referenced from nowhere else
     */
    private final Map<Object,PropagationState> states =
        new HashMap<Object,PropagationState>();

    /**
     * C'tor
     * @param selection backing resource selection
     * @param backgroundMode true if resources are processed in the background
     * @param options wizard page with the diagram options
     */
    public ReverseEngineerPage(
        final IStructuredSelection selection, final boolean backgroundMode,
        final DiagramCreationPage options
    ) {
        super("contentsPage");
        this.selection = selection;
        this.options = options;
        this.backgroundMode = backgroundMode;

        setTitle("Populate model and diagram");
        StringBuilder b = new StringBuilder();
        b.append("Select resources to reverse engineer.");
        if (backgroundMode) {
            b.append(" Checked resources are directly added to the diagram," +
                " grayed resources are processed in the ");
            b.append("background and are not displayed initially.");
        }
        setDescription(b.toString());
    }

    /** get the tree viewer, may return null */
    public CheckboxTreeViewer getTreeViewer() {
        return treeViewer;
    }

    public SelectionProvider getSelectionProvider() {
        // ensure the initial state has been setup
        setInitialSelection();

        // provide the resources per state
        return new SelectionProvider() {
            public List<FileModel> getBackgroundResources() {
                List<Object> l = new ArrayList<Object>();
                for (Map.Entry<Object,PropagationState> e : states.entrySet())
                    if (e.getValue() == PropagationState.BACKGROUND)
                        l.add(e.getKey());
                // Every recorded element, containers and packages included, is offered to the
                // adapter. Elements that do not adapt to FileModel are dropped. The order follows
                // the map's iteration, which is unspecified.
                return collectResources(l.toArray(), null);
            }
            public List<FileModel> getImmediateResources() {
                List<Object> l = new ArrayList<Object>();
                for (Map.Entry<Object,PropagationState> e : states.entrySet())
                    if (e.getValue() == PropagationState.IMMEDIATE)
                        l.add(e.getKey());
                return collectResources(l.toArray(), null);
            }
            private List<FileModel> collectResources(
                Object[] resources, Object[] exclude
            ) {
                // A null exclude means nothing is excluded.
                Set<?> excludes = exclude != null ?
                    new LinkedHashSet<Object>(Arrays.asList(exclude)) :
                    Collections.emptySet();
                List<FileModel> all = new ArrayList<FileModel>();
                for (Object m : resources) {
                    if (excludes.contains(m)) continue;
                    // The file model's adapter factory is the reverse engine's, which may not
                    // have started yet when the wizard opens: adapt starts it.
                    FileModel adaptable = 
                        AdapterUtil.adapt(m, FileModel.class);
                    // A compilation unit adapts through its workspace file.
                    if (adaptable == null) adaptable = 
                        AdapterUtil.adapt(AdapterUtil.adapt(m, IFile.class), FileModel.class);
                    if (adaptable != null) all.add(adaptable);
                }
                return all;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void createControl(final Composite top) {
        // This value is captured once, while the expansion listener and the check handler
        // re-evaluate isBackground on every event.
        final boolean background = isBackground();

        // enlarge the dialog to fit the resource tree
        IWizardContainer c = getContainer();
        // The minimum size of 500 by 400 is applied only when the container is a WizardDialog.
        // Other containers keep their size.
        if (c instanceof WizardDialog) {
            WizardDialog d = (WizardDialog) c;

            int width = 500, height = 400;
            d.setMinimumPageSize(width, height);
            d.updateSize();
        }

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IJavaModel model = JavaCore.create(root);

        treeViewer = new CheckboxTreeViewer(top);
        contentProvider = new ModelContentProvider(false);
        treeViewer.setContentProvider(contentProvider);
        treeViewer.setLabelProvider(new PackageExplorerLabelProvider(
            contentProvider
        ));
        treeViewer.addCheckStateListener(new CheckStateHandler());
        treeViewer.addTreeListener(new ITreeViewerListener() {
            public void treeExpanded(TreeExpansionEvent ev) {
                refreshExpanded(ev.getElement(), isBackground());
            }
            public void treeCollapsed(TreeExpansionEvent ev) {}
        });
        // Hash lookup lets setChecked and setGrayed locate items by element. It relies on
        // consistent equals and hashCode of the tree elements, which are also the keys of the
        // states map.
        treeViewer.setUseHashlookup(true);

        treeViewer.setInput(model);
        setControl(treeViewer.getControl());
    }

    @Override
    public void setVisible(boolean show) {
        // on the first visibility, setup the initial state of the page
        if (show) setInitialSelection();
        super.setVisible(show);
    }

    /**
     * Apply the backing selection to the viewer, once.
     */
    void setInitialSelection() {
        // The flag is set before the try block, so a failure while propagating is reported once
        // and not retried on the next show or the next getSelectionProvider call.
        if (initialized) return;
        initialized = true;

        try {
            final boolean background = isBackground();
            PropagationState initialState = background ?
                PropagationState.BACKGROUND : PropagationState.IMMEDIATE;
            IProject project = ResourceNames.getSelectedProject(selection);
            if (project != null) {
                // The whole selected project starts in the initial state. With no project in the
                // selection, every element stays EXCLUDE.
                propagateState(project, initialState, null);

                // update the check states of the expanded nodes
                refreshExpanded(project, background);
            }

        } catch (Exception ex) {
            // only report, continue nonetheless
            ErrorReporter.getInstance().report(
                ReverseMessage.CANNOT_PROPAGATE_SELECTION, ex
            );
        }
    }

    /**
     * Propagate state to nodes descending from the passed element.
     * @param elt element to check or uncheck
     * @param state the propagation state to employ
     * @param parentPath path of the parent element, or null
     */
    void propagateState(
        final Object elt, final PropagationState state, TreePath parentPath
    ) throws Exception {
        // collect the paths in the tree view required to reach the passed
        // element, calculate if needed
        TreePath selectedPath = parentPath == null ?
            new TreePath(new Object[] {elt}) :
            parentPath.createChildPath(elt);

        // IJavaProject is unwrapped so that Java and plain projects both go through the IProject
        // branch.
        final Object examined = elt instanceof IJavaProject ?
            ((IJavaProject) elt).getProject() :
            elt;
        if (examined instanceof IProject) {
            IJavaProject jproject = toJavaProject(examined);
            if (jproject != null) {
                // The tree shows Java projects as IJavaProject at the top level, so the path is
                // reset to that single segment. The state is then recorded under the IJavaProject,
                // which is the key applyCheckState looks up.
                selectedPath = new TreePath(new Object[] {jproject});
            }

            // contributed content filters may provide the project's children
            recordState(selectedPath, state);
            Collection<TargetLanguage> contribs =
                TargetLanguageRegistry.getAllTargetLanguages().values();
            final IProject project = (IProject) examined;
            boolean contentFilters = false;
            for (TargetLanguage vc : contribs) {
                ProjectConfigurator filter = vc.getProjectConfigurator();
                if (filter != null) {
                    List<?> children =
                        filter.collectItems(project, contentProvider);
                    if (children != null) {
                        contentFilters = true;
                        for (Object child : children) {
                            // A content filter may list the project itself among its children.
                            // Recursing on it would re-enter this branch and run the same filters
                            // again without end, so the provider's own children of the project are
                            // walked instead.
                            if (child == examined) {
                                for (Object grandChild :
                                    contentProvider.getChildren(project)
                                ) {
                                    propagateState(
                                        grandChild, state, selectedPath
                                    );
                                }
                            } else {
                                propagateState(child, state, selectedPath);
                            }
                        }
                    }
                }
            }
            // The provider's children are walked only when no filter returned a list. If several
            // filters return lists, each of them is propagated.
            if (!contentFilters) {
                // if we do not have a content filter, apply to the children
                for (Object child : contentProvider.getChildren(examined)) {
                    propagateState(child, state, selectedPath);
                }
            }

        } else if (examined instanceof IPackageFragmentRoot) {
            // Archives get no state and are not descended into, so they and their contents read as
            // EXCLUDE through getState.
            if (((IPackageFragmentRoot) examined).isArchive()) return;
            recordState(selectedPath, state);
            for (Object child : contentProvider.getPackageFragmentRootContent(
                (IPackageFragmentRoot) examined
            )) {
                propagateState(child, state, selectedPath);
            }

        } else if (examined instanceof IPackageFragment) {
            IPackageFragment frag = (IPackageFragment) examined;
            recordState(selectedPath, state);
            for (Object child : contentProvider.getPackageContent(frag)) {
                propagateState(child, state, selectedPath);
            }

        } else {
            recordState(selectedPath, state);
            if (examined instanceof IContainer) {
                for (Object child : contentProvider.getChildren(
                    (IContainer) examined
                )) {
                    propagateState(child, state, selectedPath);
                }
            }
        }
    }

    private void recordState(TreePath path, PropagationState state) {
        // Only the last path segment is used as the key, so the same element reached through
        // different paths shares one state.
        states.put(path.getLastSegment(), state);
    }

    /**
     * Update the check state of the element at the passed path.
     * @param pathOrElement element or tree path coordinates
     * @param background if resources are processed in the background
     */
    private void applyCheckState(Object pathOrElement, boolean background) {
        // An IProject is swapped for its open Java project because that is the object
        // propagateState recorded the state under.
        IJavaProject jproject = toJavaProject(pathOrElement);
        if (jproject != null) pathOrElement = jproject;

        Object elt = pathOrElement instanceof TreePath ?
            ((TreePath) pathOrElement).getLastSegment() :
            pathOrElement;
        PropagationState state = getState(elt);
        boolean result = true;
        switch (state) {
        case EXCLUDE:
            result &= treeViewer.setGrayChecked(pathOrElement, false);
            break;

        case BACKGROUND:
            // The break stays inside the if so that BACKGROUND without background processing falls
            // through to the IMMEDIATE case.
            if (background) {
                result &= treeViewer.setGrayChecked(pathOrElement, true);
                break;
            }
            // without background processing, shown like IMMEDIATE
        case IMMEDIATE:
            result &= treeViewer.setChecked(pathOrElement, true);
            result &= treeViewer.setGrayed(pathOrElement, false);
            break;
        }
    }

    /**
     * Return the open Java project of the passed project, or null.
     */
    private IJavaProject toJavaProject(Object elt) {
        if (elt instanceof IProject) {
            IProject p = (IProject) elt;
            try {
                if (p.hasNature(JavaCore.NATURE_ID)) {
                    IJavaProject jproject = JavaCore.create(p);
                    return jproject != null && jproject.isOpen() ?
                        jproject : null;
                }
            } catch (CoreException ce) {
                 return null;
            }
        }
        return null;
    }

    /**
     * Update the check states that need it for the passed expanded element.
     */
    private void refreshExpanded(Object elt, boolean background) {
        if (treeViewer == null) return;

        Object[] expanded = treeViewer.getExpandedElements();
        // During treeExpanded the element being expanded may not yet be reported as expanded, so
        // it is prepended. For example, expanded [A, B] with elt C becomes [C, A, B].
        if (elt != null && !Arrays.asList(expanded).contains(elt)) {
            // just in case the passed element was not considered as expanded
            Object[] expAugmented = new Object[expanded.length+1];
            expAugmented[0] = elt;
            System.arraycopy(expanded, 0, expAugmented, 1, expanded.length);
            expanded = expAugmented;
        }

        for (Object e : expanded) {
            applyCheckState(e, background);
            // The children of an expanded node are now visible, so their check marks must reflect
            // the recorded state too.
            for (Object child : contentProvider.getChildren(e)) {
                applyCheckState(child, background);
            }
        }
    }

    /**
     * Return the propagation state for the passed object.
     */
    private PropagationState getState(Object elt) {
        PropagationState state = states.get(elt);
        // Elements with no entry count as EXCLUDE.
        return state == null ? PropagationState.EXCLUDE : state;
    }

    /**
     * If resources are processed in the background.
     */
    private boolean isBackground() {
        // Background processing needs backgroundMode. With an options page it also needs the
        // SINGLE reverse mode. Without an options page it is always on when backgroundMode is set.
        if (!backgroundMode) return false;
        return options != null ?
            options.createTarget().getMode() == CreateModelCommand.ReverseMode.SINGLE :
            true;
    }

    /**
     * Possible resource propagation states.
     */
    private static enum PropagationState {
        EXCLUDE, BACKGROUND, IMMEDIATE;

        /**
         * Advance to the next state.
         * @param enableBackground use background processing
         * @return the next state; or null for an unknown state
         */
        PropagationState transition(boolean enableBackground) {
            switch (this) {
            case EXCLUDE:    return enableBackground ?
                PropagationState.BACKGROUND : PropagationState.IMMEDIATE;
            case BACKGROUND: return enableBackground ?
                PropagationState.IMMEDIATE : PropagationState.EXCLUDE;
            case IMMEDIATE:  return PropagationState.EXCLUDE;

            default: return null;
            }
        }
    }

    /**
     * Package explorer content provider adapter to filter and extend what is
     * provided.
     */
    private class ModelContentProvider extends PackageExplorerContentProvider
        implements PackageRootProvider {

        public ModelContentProvider(boolean provideMembers) {
            super(provideMembers);
            // Keeps the libraries node visible so package fragment roots, including archives,
            // appear under projects.
            setShowLibrariesNode(true);
        }

        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof IJavaModel) {
                // list all Java projects and the open non-Java projects
                // ourselves
                ArrayList<Object> javaChildren = new ArrayList<Object>();
                try {
                    IJavaModel model = (IJavaModel) parentElement;
                    Collections.addAll(
                        javaChildren, model.getJavaProjects()
                    );
                    // also the accessible non-java resources
                    Object[] nonJava = model.getNonJavaResources();
                    // Only open non-Java projects are added. Closed ones never appear in the tree.
                    for (Object m : nonJava) {
                        if (m instanceof IProject) {
                            IProject prj = (IProject) m;
                            if (prj.isOpen()) {
                                javaChildren.add(prj);
                            }
                        }
                    }
                } catch (CoreException ce) {
                }

                // sort by the underlying project names, ignoring case
                Collections.sort(javaChildren, new Comparator<Object>() {
                    public int compare(Object a, Object b) {
                        String aName = getName(a);
                        String bName = getName(b);
                        // An element whose name is null is placed before the other element.
                        if (aName == null) return -1;
                        return aName.compareToIgnoreCase(bName);
                    }
                    private String getName(Object e) {
                        if (e instanceof IJavaProject) {
                            return ((IJavaProject) e).getProject().getName();
                        }
                        if (e instanceof IProject) return ((IProject) e).getName();
                        // Elements that are not projects are compared by their toString text.
                        return e != null ? e.toString() : null;
                    }
                });

                return javaChildren.toArray();

            } else {
                return super.getChildren(parentElement);
            }
        }

        /**
         Provide the children of the specified package fragment root element.
         @param root Package fragment root to get children for
         @return Array of child fragments or non-Java resources
         @throws JavaModelException
         */
        public Object[] getPackageFragmentRootContent(IPackageFragmentRoot root)
            throws JavaModelException {
            return super.getPackageFragmentRootContent(root);
        }

        /**
         * Provides the content of the given package fragment.
         */
        public Object[] getPackageContent(IPackageFragment fragment)
            throws JavaModelException {
            return super.getPackageContent(fragment);
        }

        /*
         * Note: this implemented for visibility reasons.
         */
        public Object[] getPackageFragmentRoots(IJavaProject project)
            throws JavaModelException {
            return super.getPackageFragmentRoots(project);
        }
    }

    /**
     * Called back by UI to content state changes.
     */
    private class CheckStateHandler implements ICheckStateListener {

        /*
         * advance the state of the changed element and propagate it to its
         * descendants
         */
        public void checkStateChanged(CheckStateChangedEvent event) {
            ModelContentProvider content = contentProvider;
            final boolean enableBackground = isBackground();

            // The viewer is taken from the event so the walk up the parents stops at that viewer's
            // input.
            CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
            Object element = event.getElement();
            PropagationState nextState =
                getState(element).transition(enableBackground);
            List<Object> elements = new ArrayList<Object>();
            Object elt = element;
            // This collects the element and its ancestors up to, but not including, the viewer
            // input. The reverse puts the topmost ancestor first.
            while (elt != null && viewer.getInput() != elt) {
                elements.add(elt);
                elt = content.getParent(elt);
            }
            // The reversal gives root-to-element order, which TreePath expects.
            Collections.reverse(elements);
            TreePath parentPath =
                elements.size() > 0 ? new TreePath(elements.toArray()) : null;
            try {
                propagateState(element, nextState, parentPath);
                // This refreshes the marks after propagation. Descendants that are not expanded
                // get their marks when they are expanded later.
                refreshExpanded(element, enableBackground);

            } catch (Exception ex) {
                // only report, continue nonetheless
                ErrorReporter.getInstance().report(
                    ReverseMessage.CANNOT_PROPAGATE_SELECTION, ex
                );
            }
        }
    }

    /**
     * Interface for the providers of selection data.
     */
    public static interface SelectionProvider {

        /** get all resources selected for background reverse engineering */
        List<FileModel> getBackgroundResources();
        /** get all resources selected for immediate reverse engineering */
        List<FileModel> getImmediateResources();
    }
}
