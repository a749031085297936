/*
 * Asks for OK or Cancel before deleting an element that holds other elements. It shows a question
 * icon with OK as the default button. Below the message sits a bordered table of the contained
 * elements inside a scrollable area.
 */
package com.velmetia.umllab.dialogs;

import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.obf.navigator.NamedElementSorter;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to confirm the deletion of an element which contains other elements.
 * 
 */
public class DeleteContentDialog extends MessageDialog {

	/**
	 * The varargs array as passed; it is both the table input and the content provider's only
	 * result.
	 */
	private final Object[] elements;
	
	/**
	 * Creates a new delete content dialog instance.
	 * 
	 * @param parentShell the parent shell dialog
	 * @param elements the contained elements
	 */
	public DeleteContentDialog(Shell parentShell, Object... elements) {
		// The count fills both placeholders: 1 element reads "contains 1 element" and 3 read
		// "contains 3 elements". A count of 0 lies below the first choice limit, so it also takes
		// the "element" form.
		super(parentShell, "Delete content", null, 
				MessageFormat.format(
						"The element you want to delete contains {0} {0,choice,1#element|1<elements}" +
						" which would also be deleted. Do you want to proceed?", elements.length), 
						MessageDialog.QUESTION, 
						new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL },
						0);
		this.elements = elements;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Label label = new Label(area, SWT.NONE);
		label.setText("Content:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		ScrolledComposite scrollComposite = new ScrolledComposite(area, SWT.NONE);
		scrollComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollComposite.setExpandHorizontal(true);
		// Both expand flags make the table fill the scrolled area instead of keeping only its
		// preferred size.
		scrollComposite.setExpandVertical(true);
		
		StructuredViewer viewer = new TableViewer(scrollComposite, SWT.FULL_SELECTION | SWT.BORDER);
		scrollComposite.setContent(viewer.getControl());
		viewer.setLabelProvider(new ElementLabelProvider());
		viewer.setContentProvider(new IStructuredContentProvider() {
			
			public void dispose() {				
			}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			// Ignores the input argument and always returns the constructor's array.
			public Object[] getElements(Object inputElement) {
				return elements;
			}
		});
		viewer.setSorter(new NamedElementSorter());
		viewer.setInput(elements);
		
		return area;
	}
	
	@Override
	protected Point getInitialSize() {
		// Starting size in pixels.
		return new Point(450, 300);
	}
}
