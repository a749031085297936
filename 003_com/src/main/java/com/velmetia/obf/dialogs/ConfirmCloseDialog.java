/*
 * Shows a resizable title-area dialog that lists saveables which must be closed along with the
 * selected models, and asks the user to confirm closing all of them. The caller sets the list with
 * setSaveables and can disable Cancel with setCancelEnabled before opening. setSaveables also
 * refreshes the tree if the dialog area already exists. The tree is flat: the content provider
 * reports no children, the comparator puts diagrams before other resources, and the label provider
 * shows each saveable's image and name, with an asterisk when it is unsaved.
 */
package com.velmetia.obf.dialogs;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.util.DiagramsResource2;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.problem.ResourceUtils;

import java.io.IOException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.Saveable;

public class ConfirmCloseDialog
	extends TitleAreaDialog
{
	/**
	 * Puts diagrams in category 0 and everything else in category 1, so diagrams come first.
	 * Within a category, ViewerComparator's default order by label text applies.
	 */
	private static class ResourceCategoryComparator
		extends ViewerComparator
	{
		@Override
		public int category(Object element) {
			Object eObj;
			Resource res;
			// An element that adapts to an EObject is decided by its type alone: a DiagramGraph is
			// 0 and anything else is 1, and the resource and name checks below are skipped.
			eObj = AdapterUtil.getAdapter(element, EObject.class);
			if (eObj != null) {
				return eObj instanceof DiagramGraph ? 0 : 1;
			}
			// A DiagramsResource2 counts as a diagram outright. For other resources the content
			// behind the URI is inspected, and an IOException falls through to the name check
			// below.
			res = AdapterUtil.getAdapter(element, Resource.class);
			if (res != null) {
				if (res instanceof DiagramsResource2) {
					return 0;
				}
				if (res.getURI() != null) {
					try {
						return ResourceUtils.isDefaultDiagramContent(res.getURI()) ? 0 : 1;
					}
					catch (IOException e) {
					}
				}
			}
			// Assume a diagram if name ends with .umlcd
			String resName = ((Saveable) element).getName();
			if (resName != null && resName.endsWith(".umlcd")) {
				return 0;
			}
			// Reaching this point means the element was cast to Saveable above, which holds for
			// the arrays that setSaveables stores.
			return 1;
		}
	}
	/**
	 * Lets a TreeViewer show the input array as a flat list: ArrayContentProvider supplies the
	 * top-level rows, and every element reports no parent and no children.
	 */
	private static class NoChildrenContentProvider
		extends ArrayContentProvider
		implements ITreeContentProvider
	{
		/**
		 * One shared empty array is returned for every element, so no array is allocated per call.
		 */
		private static final Object[] EMPTY_CHILDREN = new Object[0];
		public Object[] getChildren(Object parentElement) {
			return EMPTY_CHILDREN;
		}

		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return false;
		}
	}
	/**
	 * Labels each Saveable by its name, appending '*' when it is dirty, so 'model.uml' becomes
	 * 'model.uml*'. Images are built from the saveable's descriptor.
	 */
	private static class SaveableLabelProvider
		extends LabelProvider
	{
		private ResourceManager resourceManager;
		public SaveableLabelProvider()
		{
		}

		/**
		 * Lazily creates and returns the resource manager for this label provider.
		 * 
		 * @return the resource manager
		 */
		public ResourceManager getResourceManager() {
			if (resourceManager == null) {
				resourceManager = new LocalResourceManager(JFaceResources.getResources());
			}
			return resourceManager;
		}

		@Override
		public Image getImage(Object element) {
			Saveable full = (Saveable) element;
			ImageDescriptor desc = full.getImageDescriptor();
			// Images are created through the local resource manager, which owns them until this
			// provider is disposed. A null descriptor gives a row without an image.
			return desc == null ? null : getResourceManager().createImage(desc);
		}

		@Override
		public String getText(Object element) {
			Saveable full = (Saveable) element;
			String resName = full.getName();
			return full.isDirty() ? resName + "*" : resName;
			
		}

		@Override
		public void dispose() {
			if (resourceManager != null) {
				// The field is cleared before disposal, so any later getResourceManager call
				// builds a fresh manager instead of returning the disposed one.
				ResourceManager toDispose = resourceManager;

				this.resourceManager = null;
				toDispose.dispose();
			}
			super.dispose();
		}
	}
	/**
	 * Read only when the buttons are created, so it must be set before open to take effect.
	 */
	private boolean cancelEnabled = true;
	public ConfirmCloseDialog(Shell parentShell)
	{
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	public boolean isCancelEnabled()
	{
		return cancelEnabled;
	}

	public void setCancelEnabled(boolean enabled)
	{
		cancelEnabled = enabled;
	}

	/**
	 * Starts empty, so the tree has valid input even if setSaveables is never called.
	 */
	private Saveable[] saveables = new Saveable[0];

	public Saveable[] getSaveables()
	{
		return saveables;
	}

	/**
	 * Stores a copy of the array, so later changes to the caller's array do not change the listed
	 * rows.
	 */
	public void setSaveables(Saveable[] saveables)
	{
		Saveable[] savecopy;
		
		savecopy = new Saveable[saveables.length];
		System.arraycopy(saveables, 0, savecopy, 0, saveables.length);
		this.saveables = savecopy;

		// The viewer exists only after createDialogArea has run. Before that, the stored copy is
		// used as input when the area is built.
		if (treeViewer != null) {
			treeViewer.setInput(savecopy);
		}
	}

	private TreeViewer treeViewer;
	@Override
	protected Control createDialogArea(Composite parent)
	{
		setMessage("To close the selected model(s), all related resources need to be closed.");
		setTitle("Confirm closing related resources");
		// The casts below rely on the GridLayout that TitleAreaDialog gives its dialog area.
		Composite area = (Composite) super.createDialogArea(parent);

		((GridLayout) area.getLayout()).marginBottom = 5;
		((GridLayout) area.getLayout()).marginWidth = 5;
		((GridLayout) area.getLayout()).verticalSpacing = 5;
		Text info = new Text(area, SWT.READ_ONLY | SWT.WRAP);
		info.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		info.setText("The following models and diagrams depend on one or more models to be closed and need to be closed, too.");
		treeViewer = new TreeViewer(area, SWT.BORDER | SWT.V_SCROLL);
		treeViewer.setComparator(new ResourceCategoryComparator());
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		treeViewer.setContentProvider(new NoChildrenContentProvider());
		treeViewer.setLabelProvider(new SaveableLabelProvider());
		// The comparator and both providers are installed before setInput, so the first population
		// is already sorted and labelled.
		treeViewer.setInput(getSaveables());
		return area;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// OK is relabelled Close All and is the default button.
		createButton(parent, IDialogConstants.OK_ID, "Close All", true);
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		if (!isCancelEnabled()) {
			cancelButton.setEnabled(false);
		}
	}

	@Override
	protected Point getInitialSize()
	{
		// Fixed starting size in pixels. SWT.RESIZE in the constructor lets the user enlarge the
		// dialog.
		return new Point(460, 345);
	}
}
