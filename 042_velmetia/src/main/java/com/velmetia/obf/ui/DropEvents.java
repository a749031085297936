/*
 * Helpers for SWT drop handling. They decode a drop event's native transfer data into Java objects
 * through the drop target's transfers and pull UML elements out of a dropped selection.
 */
package com.velmetia.obf.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.uml2.uml.Element;

import com.velmetia.logging.UmlLabLogger;

public class DropEvents {

	/**
	 * Data already set on the event is left alone; otherwise the drop target's transfers are tried
	 * in their declared order and the first non-null result wins.
	 */
	public static void fillDropData(DropTargetEvent event) {
		if (event.data != null) {
			return;
		}
	
		TransferData currentDataType = event.currentDataType;
	
		for (Transfer transfer : ((DropTarget)event.getSource()).getTransfer()) {
			Object data = nativeData(currentDataType, transfer);
			if (data != null) {
				event.data = data;
				return;
			}
		}
	}

	/**
	 * Only local, local-selection and file transfers are decoded; any other transfer type, or one
	 * that does not support the data type, gives null.
	 */
	public static Object nativeData(TransferData transferData, Transfer transfer) {
		Object data = null;
		
		if (transfer.isSupportedType(transferData)) {
			if (transfer instanceof LocalTransfer) {
				data = ((LocalTransfer)transfer).nativeToJava(transferData);
			}
			else if (transfer instanceof LocalSelectionTransfer){
				data = ((LocalSelectionTransfer)transfer).nativeToJava(transferData);
			}
			else if (transfer instanceof FileTransfer){
				data = ((FileTransfer)transfer).nativeToJava(transferData);
			}
		}
		
		return data;
	}

	/**
	 * Returns null when the data is not a structured selection; entries that are not Elements are
	 * logged and skipped.
	 */
	public static List<Element> selectedElements(final DropTargetEvent event) {
		List<Element> selectedElements = null;
	
		if (event.data instanceof IStructuredSelection) {
			selectedElements = new ArrayList<Element>();
	
			for (Object o : (IStructuredSelection)event.data) {
				if (o instanceof Element) {
					selectedElements.add((Element)o);
				} else {
					UmlLabLogger.getInstance().log("Element expected, instead got a '" + o.getClass() + "'.", new ClassCastException(), new Object[0]);
				}
			}
		}
	
		return selectedElements;
	}
}
