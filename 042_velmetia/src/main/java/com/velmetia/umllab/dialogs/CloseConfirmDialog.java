/*
 * Asks the user to confirm closing workbench saveables that depend on models being closed. They
 * are listed in a flat, bordered tree where diagram-related items sort ahead of the rest and dirty
 * items carry a trailing asterisk. Callers supply the list with setSaveables and may lock cancel
 * with setCancelEnabled before opening. createButtonsForButtonBar reads that flag only once, so
 * changing it after the buttons exist has no effect. OK is labelled "Close All" and is the default
 * button.
 */
package com.velmetia.umllab.dialogs;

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

public class CloseConfirmDialog extends TitleAreaDialog {

	/**
	 * 
	 * Fixed category comparator for close dialog items.
	 * <p>
	 * Diagrams and matching resources (category 0) are sorted before the
	 * remaining items, order is equal within the same category.
	 * 
	 */
	private static class CategoryComparator extends ViewerComparator {

		/**
		 * Returns 0 or 1, and the inherited comparator orders by this number first. The checks run
		 * in order: an EObject adapter decides on its own (a DiagramGraph gives 0). After that
		 * comes a Resource adapter, and only then the saveable's name.
		 */
		public int category(Object element) {
			Object eObject = AdapterUtil.getAdapter(element, EObject.class);
			if (eObject != null) {
				return eObject instanceof DiagramGraph ? 0 : 1; 
			} else {
				Resource resource = AdapterUtil.getAdapter(element, Resource.class);
				if (resource != null) {
					if (resource instanceof DiagramsResource2) {
						return 0;
					}
					// A resource without a URI, or one whose content check throws IOException,
					// gets no category here and falls through to the name test below.
					if (resource.getURI() != null) {
						try {							
							return ResourceUtils.isDefaultDiagramContent(resource.getURI()) ? 0 : 1;						
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
			// Elements that adapt to neither type must be Saveable instances, or this cast throws.
			// A name such as "model.umlcd" gives 0, while a null name gives 1.
			String name = ((Saveable) element).getName();
			return name != null && name.endsWith(".umlcd") ? 0 : 1;
		}
	}
	
	/**
	 * 
	 * Tree content provider for a flat list without children.
	 * 
	 */
	private static class NoChildrenTreeContentProvider extends ArrayContentProvider implements ITreeContentProvider {
	
		/**
		 * One shared zero-length array, so getChildren allocates nothing per call.
		 */
		private static final Object[] EMPTY_CHILDREN = new Object[0];
		
		public Object[] getChildren(Object element) {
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
	 * 
	 * Label provider for saveables, showing their name, image and a dirty
	 * marker.
	 * 
	 */
	private static class SaveableLabelProvider extends LabelProvider {

		private ResourceManager resourceManager;
	
		/**
		 * Created lazily on the first image request and backed by the JFace global resources, so
		 * every image it creates is released together in dispose.
		 */
		public ResourceManager getResourceManager() {
			if (resourceManager == null) {
				resourceManager = new LocalResourceManager(JFaceResources.getResources());
			}
			return resourceManager;
		}
		
		@Override
		public Image getImage(Object element) {
			ImageDescriptor descriptor = ((Saveable) element).getImageDescriptor();
			// A saveable without a descriptor shows no image. Otherwise the image belongs to the
			// resource manager, not to the caller.
			return descriptor == null ? null : getResourceManager().createImage(descriptor);
		}
		
		@Override
		public String getText(Object element) {
			Saveable saveable = (Saveable) element;
			String name = saveable.getName();
			// A dirty saveable named "Model.uml" is shown as "Model.uml*".
			return saveable.isDirty() ? name + "*" : name;
		}
		
		@Override
		public void dispose() {
			// release the images created by the resource manager
			if (resourceManager != null) {
				// The field is cleared before disposal, so a later image request builds a fresh
				// manager instead of using the disposed one.
				ResourceManager rm = resourceManager;
				resourceManager = null;
				rm.dispose();
			}
			super.dispose();
		}
	}
	
	public CloseConfirmDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	private Saveable[] saveables = new Saveable[0];
	private TreeViewer treeViewer;
	private boolean cancelEnabled = true;
	
	public boolean getCancelEnabled() {
		return cancelEnabled;
	}
	
	public void setCancelEnabled(boolean value) {
		cancelEnabled = value;
	}
	
	public Saveable[] getSaveables() {
		return saveables;
	}
	
	public void setSaveables(Saveable[] saveables) {
		// Copies the caller's array, so later changes to it do not alter the dialog's list; a null
		// argument throws. If the viewer already exists, the copy becomes its input at once.
		Saveable[] s = new Saveable[saveables.length];
		System.arraycopy(saveables, 0, s, 0, saveables.length);
		this.saveables = s;
		if (treeViewer != null) {
			treeViewer.setInput(s);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("To close the selected model(s), all related resources need to be closed.");
		setTitle("Confirm closing related resources");
		
		Composite panel = (Composite) super.createDialogArea(parent);
		// Relies on the dialog area from TitleAreaDialog using a GridLayout, since the cast fails
		// otherwise.
		GridLayout panelLayout = (GridLayout) panel.getLayout();
		panelLayout.marginBottom = 5;
		panelLayout.marginWidth = 5;
		panelLayout.verticalSpacing = 5;

		Text infoText = new Text(panel, SWT.WRAP | SWT.READ_ONLY);
		infoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		infoText.setText("The following models and diagrams depend on one or more models to be closed and need to be closed, too.");
		
		treeViewer = new TreeViewer(panel, SWT.BORDER | SWT.V_SCROLL);
		// Comparator and providers are set before setInput, so the first rendering is already
		// sorted and labelled.
		treeViewer.setComparator(new CategoryComparator());
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		treeViewer.setContentProvider(new NoChildrenTreeContentProvider());
		treeViewer.setLabelProvider(new SaveableLabelProvider());
		treeViewer.setInput(getSaveables());
		
		return panel;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Close All", true);
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The cancel button is disabled, not hidden, so the user sees it but can only choose Close
		// All.
		if (!getCancelEnabled()) {
			cancelButton.setEnabled(false);
		}
	}
	
	@Override
	protected Point getInitialSize() {
		// Starting size in pixels; the RESIZE style lets the user change it.
		return new Point(460, 345);
	}
}
