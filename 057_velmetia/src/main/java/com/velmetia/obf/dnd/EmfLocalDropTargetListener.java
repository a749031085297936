package com.velmetia.obf.dnd;

import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.gef.EditPartViewer;

import com.velmetia.obf.transfer.DropEventUtil;

/**
 * A drop target listener class which handles request initialization using EMF {@link LocalTransfer}.
 */
public class EmfLocalDropTargetListener extends AbstractDropTargetListener {

	/**
	 * Handles only EMF LocalTransfer data.
	 */
	public EmfLocalDropTargetListener(EditPartViewer viewer) {
		super(viewer, LocalTransfer.getInstance());
	}

	@Override
	protected void updateTargetRequest() {
		super.updateTargetRequest();
		// The objects come from the EMF local transfer and replace any earlier ones on the shared
		// request.
		getRequest().setObjects(DropEventUtil.elementsOf(getCurrentEvent()));
	}
}
