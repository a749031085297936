/*
 * Asks the user to confirm a deletion that would also remove the given contained elements. The
 * message states how many there are, and a scrollable table below it lists them. The constructor
 * builds the question and fixes the OK and Cancel buttons. createDialogArea adds the table, whose
 * content provider ignores its input and returns the array passed to the constructor.
 */
package com.velmetia.obf.dialogs;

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

public class DeleteConfirmDialog
	extends MessageDialog
{
	/**
	 * Kept by reference; the table rows are this array's entries.
	 */
	private final Object[] elements;
	public DeleteConfirmDialog(Shell parentShell, Object ... elements)
	{
		// The choice format picks the noun by count: 1 gives '1 element' and 3 gives '3 elements'.
		// OK at index 0 is the default button.
		super(parentShell, "Delete content", null, MessageFormat.format(
				"The element you want to delete contains {0} {0,choice,1#element|1<elements} which would also be deleted. " +
				"Do you want to proceed?", elements.length), MessageDialog.QUESTION, new String[] {
				IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
		this.elements = elements;
	}
    @Override
	protected Control createDialogArea(Composite parent)
    {
    	Composite area = (Composite) super.createDialogArea(parent);
    	
    	Label label = new Label(area, SWT.NONE);
    	label.setText("Content:");
    	label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    	
    	// The table sits in a ScrolledComposite that stretches it to fill the remaining space in
    	// both directions.
    	ScrolledComposite scroller = new ScrolledComposite(area, SWT.NONE);
    	scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	scroller.setExpandHorizontal(true);
    	scroller.setExpandVertical(true);
    	StructuredViewer viewer = new TableViewer(scroller, SWT.FULL_SELECTION | SWT.BORDER);
    	scroller.setContent(viewer.getControl());
    	viewer.setLabelProvider(new ElementLabelProvider());
    	viewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Returns the constructor's array whatever input the viewer passes in.
				return elements;
			}
		});
    	// Rows are ordered by NamedElementSorter, not in the order given.
    	viewer.setSorter(new NamedElementSorter());
    	viewer.setInput(elements);
    	

    	return area;
    }
    
    @Override
    protected Point getInitialSize() {
    	// Fixed starting size in pixels for the message and the table.
    	return new Point(450, 300);
    }
}
