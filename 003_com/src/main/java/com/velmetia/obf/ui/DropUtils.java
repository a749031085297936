package com.velmetia.obf.ui;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.logging.UmlLabLogger;

import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.uml2.uml.Element;

public class DropUtils {

	/**
	 * Fills the data member of the event.
	 *
	 * @param event the drop target event
	 */
	public static void fillDroppedData(DropTargetEvent event) {
		// Data already set on the event is kept. Otherwise the first transfer of the drop target
		// that converts the current type wins, so the order of the target's transfers sets the
		// priority.
		if (event.data == null) {
			TransferData type = event.currentDataType;

			for (Transfer transfer : ((DropTarget) event.getSource()).getTransfer()) {
				Object data = nativeToJavaData(type, transfer);
				if (data != null) {
					event.data = data;
					break;
				}
			}
		}
	}

	/**
	 * Converts native data to its java representation.
	 *
	 * @param type the transfer data representing the native platform type
	 * @param transfer the according transfer
	 * @return the java type or <code>null</code> if it could not be converted
	 */
	public static Object nativeToJavaData(TransferData type, Transfer transfer) {
		// Only these three transfer kinds are converted; any other transfer, or a type it does not
		// support, yields null.
		if (transfer.isSupportedType(type)) {
			if (transfer instanceof LocalTransfer) {
				LocalTransfer localTransfer = (LocalTransfer) transfer;
				return localTransfer.nativeToJava(type);
			}
			if (transfer instanceof LocalSelectionTransfer) {
				LocalSelectionTransfer localTransfer = (LocalSelectionTransfer) transfer;
				return localTransfer.nativeToJava(type);
			}
			if (transfer instanceof FileTransfer) {
				FileTransfer fileTransfer = (FileTransfer) transfer;
				return fileTransfer.nativeToJava(type);
			}
		}
		return null;
	}

	/**
	 * @param event the drop target event
	 * @return the elements of the selection object, or null if the data for
	 *         this event is absent or not of the proper type
	 */
	public static List<Element> getDroppedElements(DropTargetEvent event) {
		// Null, not an empty list, means the data is not a structured selection. Entries that are
		// not Elements are logged and skipped, so the list may be shorter than the selection.
		List<Element> droppedElements = null;

		if (event.data instanceof IStructuredSelection) {
			droppedElements = new ArrayList<Element>();
			for (Object selected : (IStructuredSelection) event.data) {
				if (selected instanceof Element) {
					droppedElements.add((Element) selected);
				} else {
					UmlLabLogger.getInstance().log(
							"Element expected, instead got a '"
									+ selected.getClass()
									+ "'.",
							new ClassCastException());
				}
			}
		}
		return droppedElements;
	}
}
