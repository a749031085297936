package com.velmetia.obf.codestyle;

import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.targetlanguage.ProjectConfigurator;
import com.velmetia.obf.resources.ResourceNames;
import com.velmetia.obf.targetlanguage.TargetLanguageRegistry;
import com.velmetia.reverse.JavaProjectSupport.PackageRootProvider;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.messages.ReverseMessage;
import com.velmetia.obf.reverse.diagram.CreateModelCommand.ReverseMode;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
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
 * Wizard page displaying a tree where the user can select
 * the items to reverse engineer.
 */
public class ContentsPage extends WizardPage 
{

	/**
	 * Inclusion state of a resource in the tree. Excluded resources
	 * are unchecked, background resources are grayed and immediate
	 * resources are checked.
	 */
	private static enum InclusionState
	{

		EXCLUDE, BACKGROUND, IMMEDIATE;

		/**
		 * Moves this state to a different value. If <code>backgroundCapable</code> is true,
		 * EXCLUDE turns into BACKGROUND, BACKGROUND turns into IMMEDIATE, and IMMEDIATE into
		 * EXCLUDE. If <code>backgroundCapable</code> is false, EXCLUDE turns into IMMEDIATE,
		 * while BACKGROUND and IMMEDIATE turn into EXCLUDE.
		 *
		 * @param backgroundCapable whether the tree has a background mode
		 * @return the changed state
		 */
		InclusionState transition(boolean backgroundCapable)
		{
			switch (this) {
				case EXCLUDE:
					return backgroundCapable ? BACKGROUND : IMMEDIATE;
				case BACKGROUND:
					return backgroundCapable ? IMMEDIATE : EXCLUDE;
				case IMMEDIATE:
					return EXCLUDE;
			}
			// This is reached for no constant and exists only to satisfy the compiler.
			return null;
		}

	}

	/**
	 * Interface isolating the resources to reverse engineer.
	 */
	public interface SelectionModel
	{

		/**
		 * Returns the retrieved resources to reverse engineer in background mode.
		 *
		 * @return list of FileModel
		 */
		List<FileModel> getBackgroundResources();

		/**
		 * Returns the retrieved resources to reverse engineer and immediately display.
		 *
		 * @return list of FileModel
		 */
		List<FileModel> getImmediateResources();

	}

	/**
	 * Enhances the default package explorer content provider so that
	 * the workspace level lists the Java projects together with the
	 * open non-Java projects, sorted by name.
	 */
	private class ExplorerContentProvider extends PackageExplorerContentProvider implements PackageRootProvider
	{
		public ExplorerContentProvider(boolean provideMembers)
		{
			super(provideMembers);
			setShowLibrariesNode(true);
		}

		public Object[] getChildren(Object parentElement)
		{
			// Only the workspace level, the Java model set as input, is replaced. Deeper levels
			// use the default explorer children.
			if (parentElement instanceof IJavaModel) {
				ArrayList<Object> result = new ArrayList<Object>();
				try {
					IJavaModel javaModel = (IJavaModel)parentElement;
					Collections.addAll(result, javaModel.getJavaProjects());
					for (Object resource : javaModel.getNonJavaResources()) {
						if (resource instanceof IProject) {
							IProject project = (IProject)resource;
							if (project.isOpen()) {
								result.add(project);
							}
						}
					}
				}
				catch (CoreException e) {
					// ignore
				}
				Collections.sort(result, new Comparator<Object>() {

					@Override
					public int compare(Object left, Object right)
					{
						String leftName = getSortName(left);
						String rightName = getSortName(right);
						// An element without a sort name orders before the other.
						return leftName != null ? leftName.compareToIgnoreCase(rightName) : -1;
					}

					private String getSortName(Object element)
					{
						if (element instanceof IJavaProject) {
							IJavaProject javaProject = (IJavaProject)element;
							return javaProject.getProject().getName();
						}
						else if (element instanceof IProject) {
							IProject project = (IProject)element;
							return project.getName();
						}
						else if (element != null) {
							return element.toString();
						}
						return null;
					}

				});
				return result.toArray();
			}
			return super.getChildren(parentElement);
		}

		@Override
		public Object[] getPackageFragmentRootContent(IPackageFragmentRoot root) throws JavaModelException
		{
			return super.getPackageFragmentRootContent(root);
		}

		@Override
		public Object[] getPackageContent(IPackageFragment fragment) throws JavaModelException
		{
			return super.getPackageContent(fragment);
		}

		@Override
		public Object[] getPackageFragmentRoots(IJavaProject project) throws JavaModelException
		{
			return super.getPackageFragmentRoots(project);
		}

	}

	private class CheckStateListener implements ICheckStateListener
	{

		public void checkStateChanged(CheckStateChangedEvent event)
		{
			ExplorerContentProvider provider = contentProvider;
			boolean backgroundCapable = isBackgroundMode();
			CheckboxTreeViewer treeViewer = (CheckboxTreeViewer)event.getSource();
			Object element = event.getElement();
			// The next state comes from the stored state, not from the check mark the viewer just
			// toggled. applyExpanded then overwrites the viewer's marks from the map.
			InclusionState next = stateOf(element).transition(backgroundCapable);
			List<Object> parents = new ArrayList<Object>();
			Object parent = element;
			// This climbs from the clicked element until the viewer input or a null parent is
			// reached. The reversed list is the root-first path.
			while (parent != null && treeViewer.getInput() != parent) {
				parents.add(parent);
				parent = provider.getParent(parent);
			}
			Collections.reverse(parents);
			// When the clicked element is the input itself no path exists, and propagate then
			// builds a single-segment one.
			TreePath path = parents.size() > 0 ? new TreePath(parents.toArray()) : null;
			try {
				propagate(element, next, path);
				applyExpanded(element, backgroundCapable);
			}
			catch (Exception e) {
				ErrorReporter.getInstance().log(ReverseMessage.CANNOT_PROPAGATE_SELECTION, e);
			}
		}

	}

	private final IStructuredSelection selection;
	private ExplorerContentProvider contentProvider;
	private CheckboxTreeViewer treeViewer2;
	private final DiagramCreationPage options;
	private final boolean populateDiagram;
	private boolean selectionApplied = false;
	/**
	 * This is strongly keyed, so entries stay even when the tree elements are no longer referenced.
	 * Missing keys read as EXCLUDE through stateOf.
	 */
	private final Map<Object, InclusionState> resourceStates = new HashMap<Object, InclusionState>();

	/*
	 * Creates a new content viewing page to select resources for
	 * the diagram to create.
	 */
	public ContentsPage(IStructuredSelection selection, boolean populate, DiagramCreationPage pageOptions)
	{
		super("contentsPage");
		this.selection = selection;
		this.options = pageOptions;
		this.populateDiagram = populate;
		setTitle("Populate model and diagram");
		StringBuilder desc = new StringBuilder();
		desc.append("Select resources to reverse engineer.");
		// Gray and checked only mean different things when populating the diagram.
		if (populate) {
			desc.append(" Checked resources are directly added to the diagram, grayed resources are processed in the ");
			desc.append("background and are not displayed initially.");
		}
		setDescription(desc.toString());
	}

	/**
	 * Returns the current tree viewer behind this page.
	 *
	 * @return CheckboxTreeViewer
	 */
	public CheckboxTreeViewer getTreeViewer()
	{
		return treeViewer2;
	}

	/**
	 * Returns the resources the user has selected.
	 *
	 * @return SelectionModel
	 */
	public SelectionModel buildSelection()
	{
		// This makes sure the initial selection is in the map even if the page was never shown.
		propagateSelection(); // ensure the initial selection is in the model
		return new SelectionModel() {

			@Override
			public List<FileModel> getBackgroundResources()
			{
				List<Object> backgroundResources = new ArrayList<Object>();
				for (Map.Entry<Object, InclusionState> state : resourceStates.entrySet()) {
					if (state.getValue() == InclusionState.BACKGROUND) {
						backgroundResources.add(state.getKey());
					}
				}
				return toAdapters(backgroundResources.toArray(), null);
			}

			@Override
			public List<FileModel> getImmediateResources()
			{
				List<Object> immediateResources = new ArrayList<Object>();
				for (Map.Entry<Object, InclusionState> state : resourceStates.entrySet()) {
					if (state.getValue() == InclusionState.IMMEDIATE) {
						immediateResources.add(state.getKey());
					}
				}
				return toAdapters(immediateResources.toArray(), null);
			}

			private List<FileModel> toAdapters(Object[] resources, Object[] resourcesToExclude)
			{
				// Both callers pass null, so nothing is excluded. Objects without a
				// FileModel are dropped.
				Set<Object> exclusions = resourcesToExclude != null ? new LinkedHashSet<Object>(Arrays.asList(resourcesToExclude)) : Collections.emptySet();
				List<FileModel> result = new ArrayList<FileModel>();
				for (Object object : resources) {
					if (!exclusions.contains(object)) {
						FileModel adapter = (FileModel)AdapterUtil.getAdapter(object, FileModel.class);
						if (adapter != null) {
							result.add(adapter);
						}
					}
				}
				return result;
			}

		};
	}

	/**
	 * Creates the content of this wizard page, namely the resource
	 * tree plus the explorer content provider for project resources.
	 */
	public void createControl(Composite parent)
	{
		// This value is captured once, while the expansion and check listeners ask
		// isBackgroundMode on every event.
		final boolean background = isBackgroundMode();
		IWizardContainer container = getContainer();
		if (container instanceof WizardDialog) {
			WizardDialog dialog = (WizardDialog)container;
			dialog.setMinimumPageSize(500, 400);
			dialog.updateSize();
		}
		IJavaModel root = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		treeViewer2 = new CheckboxTreeViewer(parent);
		contentProvider = new ExplorerContentProvider(false);
		treeViewer2.setContentProvider(contentProvider);
		treeViewer2.setLabelProvider(new PackageExplorerLabelProvider(contentProvider));
		treeViewer2.addCheckStateListener(new CheckStateListener());
		treeViewer2.addTreeListener(new ITreeViewerListener() {

			public void treeExpanded(TreeExpansionEvent event)
			{
				applyExpanded(event.getElement(), isBackgroundMode());
			}

			public void treeCollapsed(TreeExpansionEvent event)
			{
				// nothing to do on collapse
			}

		});
		treeViewer2.setUseHashlookup(true);
		treeViewer2.setInput(root);
		setControl(treeViewer2.getControl());
	}

	/**
	 * Implemented to propagate selections after constructing and
	 * initializing this control with its initial state.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (visible) {
			// The initial state is applied before the page becomes visible.
			propagateSelection();
		}
		super.setVisible(visible);
	}

	void propagateSelection()
	{
		if (selectionApplied) {
			return;
		}
		// The flag is set before the work, so a failure is logged once and never retried. Later
		// calls from setVisible or buildSelection do nothing.
		selectionApplied = true; // the initial selection is propagated only once
		try {
			boolean background = isBackgroundMode();
			// The initial selection starts grayed in background mode and checked otherwise.
			InclusionState state = background ? InclusionState.BACKGROUND : InclusionState.IMMEDIATE;
			IProject project = ResourceNames.getSelectedProject(selection);
			if (project != null) {
				propagate(project, state, null);
				applyExpanded(project, background);
			}
		}
		catch (Exception e) {
			ErrorReporter.getInstance().log(ReverseMessage.CANNOT_PROPAGATE_SELECTION, e);
		}
	}

	void propagate(Object element, InclusionState state, TreePath parent) throws Exception
	{
		TreePath path = null;
		if (parent == null) {
			path = new TreePath(new Object[] { element });
		}
		else {
			path = parent.createChildPath(element);
		}
		if (element instanceof IJavaProject) {
			// continue with the underlying project
			element = ((IJavaProject)element).getProject();
		}
		if (element instanceof IProject) {
			IJavaProject javaProject = toJavaProject((IProject)element);
			if (javaProject != null) {
				// a project with the Java nature is stored under its Java project
				path = new TreePath(new Object[] { javaProject });
			}
			setState(path, state);
			Collection<TargetLanguage> contributions = TargetLanguageRegistry.getAllTargetLanguages().values();
			IProject project = (IProject)element;
			boolean contributed = false;
			for (TargetLanguage contribution : contributions) {
				ProjectConfigurator childContributor = contribution.getProjectConfigurator();
				if (childContributor == null) {
					continue;
				}
				List<?> children = childContributor.collectItems(project, contentProvider);
				if (children == null) {
					continue;
				}
				contributed = true;
				for (Object child : children) {
					// A contributor may return the project itself among its children. Recursing on
					// it would loop, so its ordinary children are propagated instead.
					if (child == element) // direct contribution of the input itself
					{
						for (Object grandChild : contentProvider.getChildren(project)) {
							propagate(grandChild, state, path);
						}
					}
					else {
						propagate(child, state, path);
					}
				}
			}
			// Default children are walked only when no contributor returned a list. An empty list
			// still counts as a contribution and suppresses them.
			if (!contributed) {
				// propagate contents of the project
				for (Object object : contentProvider.getChildren(project)) {
					propagate(object, state, path);
				}
			}
		}
		else if (element instanceof IPackageFragmentRoot) {
			IPackageFragmentRoot fragment = (IPackageFragmentRoot)element;
			// Archive roots get no state at all, so they stay EXCLUDE and their contents are never
			// walked.
			if (!fragment.isArchive()) {
				// we don't propagate archives such as JDK JAR files.
				setState(path, state);
				for (Object child : contentProvider.getPackageFragmentRootContent(fragment)) {
					propagate(child, state, path);
				}
			}
		}
		else if (element instanceof IPackageFragment) {
			IPackageFragment packageFragment = (IPackageFragment)element;
			setState(path, state);
			for (Object object : contentProvider.getPackageContent(packageFragment)) {
				propagate(object, state, path);
			}
		}
		else {
			setState(path, state);
			if (element instanceof IContainer) {
				IContainer container = (IContainer)element;
				for (Object child : contentProvider.getChildren(container)) {
					propagate(child, state, path);
				}
			}
		}
	}

	private void setState(TreePath path, InclusionState state)
	{
		resourceStates.put(path.getLastSegment(), state);
	}

	private void applyCheckState(Object element, boolean backgroundCapable)
	{
		// Plain projects are swapped for their Java project so the viewer call targets the item it
		// actually shows.
		IJavaProject javaProject = toJavaProject(element);
		if (javaProject != null) {
			element = javaProject;
		}
		boolean success = true;
		// Expanded entries may be tree paths, and their state is stored under the last segment.
		switch (stateOf((element instanceof TreePath) ? ((TreePath)element).getLastSegment() : element)) {
			case EXCLUDE:
				success = success & treeViewer2.setGrayChecked(element, false);
				break;
			// This falls through on purpose. Without background capability a BACKGROUND element is
			// drawn as plainly checked, and transition turns it into EXCLUDE on the next click, as
			// it would a checked one.
			case BACKGROUND:
				if (backgroundCapable) {
					success = success & treeViewer2.setGrayChecked(element, true);
					break;
				}
			case IMMEDIATE:
				success = success & treeViewer2.setChecked(element, true) & treeViewer2.setGrayed(element, false);
				break;
		}
	}

	private IJavaProject toJavaProject(Object resource)
	{
		if (!(resource instanceof IProject)) {
			return null;
		}
		IProject project = (IProject)resource;
		try {
			boolean javanature = project.hasNature(JavaCore.NATURE_ID);
			if (!javanature) {
				return null;
			}
			IJavaProject javaProject = JavaCore.create(project);
			// A closed Java project yields null, so the element is handled as a plain project.
			return javaProject != null && javaProject.isOpen() ? javaProject : null;
		}
		catch (CoreException e) {
			return null;
		}
	}

	private void applyExpanded(Object element, boolean backgroundCapable)
	{
		// Without a viewer only the map is updated. The marks are applied later when elements are
		// expanded.
		if (treeViewer2 == null) {
			return;
		}
		Object[] expandedElements = treeViewer2.getExpandedElements();
		// The changed element is put first in the list so that it and its direct children are
		// refreshed even when it is collapsed. For example, expanded [A, B] and element C give [C,
		// A, B].
		if (element != null && !Arrays.asList(expandedElements).contains(element)) {
			Object[] newElements = new Object[expandedElements.length + 1];
			newElements[0] = element;
			System.arraycopy(expandedElements, 0, newElements, 1, expandedElements.length);
			expandedElements = newElements;
		}
		// reapply internal states by querying our (fast) map.
		for (Object expanded : expandedElements) {
			applyCheckState(expanded, backgroundCapable);
			for (Object child : contentProvider.getChildren(expanded)) {
				applyCheckState(child, backgroundCapable);
			}
		}
	}

	private InclusionState stateOf(Object element)
	{
		InclusionState state = resourceStates.get(element);
		return state != null ? state : InclusionState.EXCLUDE;
	}

	private boolean isBackgroundMode()
	{
		if (!populateDiagram) {
			return false;
		}
		else if (options != null) {
			ReverseMode mode = options.createDiagramTarget().getMode();
			// Background mode exists only when populating the diagram. With options it requires
			// SINGLE mode, and without options it is always on.
			return mode == ReverseMode.SINGLE ? true : false;
		}
		else {
			return true;
		}
	}

}
