package com.velmetia.codegen.ui.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.util.AdapterUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Package;

/**
   This class contains utility methods that are used in implementations of commands.
 */
public class SelectionUtil {
	/**
	 This method determines which file is currently selected.
	 * 
	 * @param event The execution event for this event.
	 * @return The <code>IFile</code> currently selected.
	 */
	public static IFile getSelectedFile(ExecutionEvent event) {
		// Returns null for a non-structured or empty selection, or when the first element is not
		// itself an IFile. Unlike getSelectedFiles, no adaptation is tried and later elements are
		// ignored.
		IFile file = null;
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			Object selectedElement = ((IStructuredSelection) selection).getFirstElement();
			if (selectedElement instanceof IFile) {
				file = (IFile) selectedElement;
			} 
		}		
		return file;
	}

	
	/**
	 This method adapts the selection to files.
	 * 
	 * @param event The current execution event.
	 * @return A list of <code>IFile</code> objects that are selected.
	 */
	public static List<IFile> getSelectedFiles(ExecutionEvent event) {
		
		// Every selected element is adapted to IFile. Elements that do not adapt are skipped
		// silently, so the list can be shorter than the selection, or empty.
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {

			List<IFile> files = new ArrayList<IFile>();
			Iterator<?> selectionIterator = ((IStructuredSelection) selection).iterator();
			while (selectionIterator.hasNext()) {
				Object next = selectionIterator.next();
				IFile file = AdapterUtil.getAdapter(next, IFile.class);
				if (file != null) {
					files.add(file);
				}
			}		
			
			return files;
		}		
		
		// A non-structured selection yields the immutable empty list, while a structured one
		// yields a new mutable list. Callers should not add to the result.
		return Collections.emptyList();
	}
	
	/**
	 This method loads a model from a specific file.
	 * 
	 * @param file The file to load.
	 * @param monitor An instance of <code>IProgressMonitor</code> for this task.
	 * @return The UML model root element in the file.
	 */
	public static Package loadModel(IFile file, IProgressMonitor monitor)
	{
		// The model is looked up by the file's workspace-relative full path, not by a file system
		// location; file must be non-null.
		return UmlLabPlugin.getInstance().getManagerService().loadPackage(file.getFullPath().toString(), monitor);
	}
	

}
