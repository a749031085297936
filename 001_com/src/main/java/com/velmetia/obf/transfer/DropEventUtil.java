package com.velmetia.obf.transfer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Reads the objects carried by a drop event of a local (in-process) transfer.
 */
public final class DropEventUtil {

	private DropEventUtil() {
	}

	/**
	 * While dragging, most platforms deliver no data with the event. For the local transfers the
	 * data is available in the process, so it is put on the event; other transfers are left as
	 * they are.
	 */
	public static void prepareEvent(DropTargetEvent event) {
		if (event.data != null || event.currentDataType == null) {
			return;
		}
		if (LocalTransfer.getInstance().isSupportedType(event.currentDataType)) {
			event.data = LocalTransfer.getInstance().nativeToJava(event.currentDataType);
		} else if (LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType)) {
			event.data = LocalSelectionTransfer.getTransfer().getSelection();
		}
	}

	/**
	 * The dropped objects: the elements of a selection or collection, the object itself
	 * otherwise, and none when the event carries no data.
	 */
	public static List<?> elementsOf(DropTargetEvent event) {
		prepareEvent(event);
		Object data = event.data;
		if (data instanceof IStructuredSelection) {
			return ((IStructuredSelection) data).toList();
		}
		if (data instanceof List<?>) {
			return (List<?>) data;
		}
		if (data instanceof Collection<?>) {
			return new java.util.ArrayList<Object>((Collection<?>) data);
		}
		return (data == null) ? Collections.emptyList() : Collections.singletonList(data);
	}
}
